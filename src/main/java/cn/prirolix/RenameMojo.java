/*
 * Rewrites each jar found directly in the project's target folder during the package phase,
 * renaming nested libraries under BOOT-INF/lib/ by a properties file. execute checks the config,
 * loads it as a map from old name to new name, and passes each jar to handleRename. handleRename
 * moves the jar aside to a .bak file, then streams every entry of that backup into a new jar at
 * the original path, changing the entry name when the map has a key for it. writeDataToFile copies
 * each entry's bytes between the two.
 */
package cn.prirolix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * 重命名 Maven 插件
 */
@Mojo(
    name = "rename",
    defaultPhase = LifecyclePhase.PACKAGE
)
public class RenameMojo extends AbstractMojo
{
    /**
     * Only entries under this folder can be renamed, and mapping keys are names relative to it.
     */
    private static final String JAR_FILE_PATH_PREFIX = "BOOT-INF/lib/";

    /**
     * Properties file whose keys are current nested jar names and whose values are their new
     * names.
     */
    @Parameter( defaultValue = "${basedir}/rename.conf" )
    private String configFile;

    @Parameter( defaultValue = "${project}", required = true, readonly = true )
    private MavenProject project;

    @Override
    public void execute()
    {
        getLog().info("");
        getLog().info("------------------------------------------------");
        getLog().info("rename-maven-plugin loaded successfully");
        getLog().info("Copyright (C) 2024 https://author.example");
        getLog().info("Version: 2024.3.9");
        getLog().info("------------------------------------------------");
        getLog().info("");
        // Lets a path written with forward slashes resolve on Windows as well.
        configFile = configFile.replace('/', File.separatorChar);
        getLog().info("Config file path: " + configFile);
        File configFilePath = new File(configFile);
        if (!configFilePath.isFile() || !configFilePath.exists()) {
            getLog().warn("Config file does not exist");
            return;
        }
        Properties fileNameMappings = readConfigFileContent(configFilePath);
        // With no mappings, no jar is backed up or rewritten.
        if (fileNameMappings.isEmpty()) {
            getLog().warn("Config file content is empty");
            return;
        }
        String targetFileDir = project.getBasedir() + File.separator + "target";
        getLog().info("Find jar file in path: " + targetFileDir);
        File jarFileDir = new File(targetFileDir);
        // listFiles returns null when the folder is missing or cannot be read.
        File[] files = jarFileDir.listFiles();
        if (files == null || files.length == 0) {
            getLog().warn("Not found jar file");
            return;
        }
        for (File file : files) {
            // matches must fit the whole name, so "app.jar" is handled while a leftover
            // "app.jar.bak" is skipped.
            if (!file.isFile() || !file.getName().matches(".*\\.jar")) {
                continue;
            }
            getLog().info("Found jar file: " + file.getAbsolutePath());
            handleRename(file, fileNameMappings);
        }
    }

    /**
     * 处理重命名
     *
     * @param originalJarFile   原始 jar 文件
     * @param fileNameMappings 文件名映射
     */
    private void handleRename(File originalJarFile, Properties fileNameMappings) {
        File bakJarfile = new File(originalJarFile.getPath() + ".bak");
        // The backup becomes the read source; if the move fails, this jar is left as it was.
        boolean success = originalJarFile.renameTo(bakJarfile);
        if (success) {
            getLog().info(String.format("Backup jar file '%s' to '%s'", originalJarFile, bakJarfile));
        } else {
            getLog().error("Jar file backup failed");
            return;
        }
        try (JarFile jarFile = new JarFile(bakJarfile);
             JarOutputStream jarOutputStream = new JarOutputStream(Files.newOutputStream(originalJarFile.toPath()))) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                String entryName = jarEntry.getName();
                if (entryName.startsWith(JAR_FILE_PATH_PREFIX)) {
                    String originalFileName = entryName.substring(JAR_FILE_PATH_PREFIX.length());
                    if (fileNameMappings.containsKey(originalFileName)) {
                        // With the mapping a.jar=b.jar, "BOOT-INF/lib/a.jar" is written as
                        // "BOOT-INF/lib/b.jar"; the value is appended as given, so it may hold
                        // subfolders.
                        String destFileName = JAR_FILE_PATH_PREFIX + fileNameMappings.getProperty(originalFileName);
                        // The new entry keeps the source entry's compression method, with the
                        // size and CRC that a stored entry needs: Spring Boot loads nested jars
                        // only when they are stored.
                        JarEntry destJarEntry = new JarEntry(destFileName);
                        destJarEntry.setMethod(jarEntry.getMethod());
                        destJarEntry.setSize(jarEntry.getSize());
                        destJarEntry.setCrc(jarEntry.getCrc());
                        jarOutputStream.putNextEntry(destJarEntry);
                        getLog().info(String.format("Rename file '%s' to '%s'", entryName, destFileName));
                    } else {
                        // Unmapped entries reuse the source entry object, so their name and
                        // metadata carry over.
                        jarOutputStream.putNextEntry(jarEntry);
                    }
                } else {
                    jarOutputStream.putNextEntry(jarEntry);
                }
                // getInputStream yields uncompressed bytes, and the output stream compresses them
                // again by the entry's method, so content is unchanged whatever the name.
                writeDataToFile(jarFile, jarEntry, jarOutputStream);
                jarOutputStream.closeEntry();
            }
        } catch (IOException e) {
            // The build fails, and the .bak copy is left in place.
            throw new RuntimeException(e);
        }
    }

    /**
     * 写入数据到文件
     *
     * @param jarFile          jar文件
     * @param jarEntry         jar文件中的条目
     * @param jarOutputStream  jar输出流
     * @throws IOException 读写失败时抛出
     */
    private void writeDataToFile(JarFile jarFile, JarEntry jarEntry, JarOutputStream jarOutputStream) throws IOException {
        byte[] buffer = new byte[4096];
        // The input is closed after each entry, while the shared output stays open for closeEntry.
        try (InputStream inputStream = jarFile.getInputStream(jarEntry)) {
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                jarOutputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * 读取配置文件内容
     *
     * @param configFilePath 配置文件路径
     * @return properties 配置文件内容
     */
    private Properties readConfigFileContent(File configFilePath) {
        Properties properties = new Properties();
        try (InputStream inputStream = Files.newInputStream(configFilePath.toPath())) {
            // Since '=', ':' and whitespace end a key, such characters in a jar name need a
            // backslash escape.
            properties.load(inputStream);
        } catch (Exception e) {
            // Any read failure stops the build with an unchecked exception.
            throw new RuntimeException(e);
        }
        return properties;
    }
}
