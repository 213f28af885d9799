/*
 * Tests RenameMojo by building a small jar at target/app.jar in a temporary folder, setting a
 * MavenProject and a config path into the mojo's private fields by reflection, and calling
 * execute. One test checks that a mapped nested jar under BOOT-INF/lib is renamed, stays stored
 * and keeps its bytes, that other entries survive, and that a byte-identical .bak copy of the jar
 * appears. The other checks that a missing or empty config changes nothing and that a project
 * without a target directory gets none created.
 */
package cn.prirolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RenameMojoTest
{
    private static final byte[] MAPPED = "mapped jar".getBytes(StandardCharsets.UTF_8);
    private static final byte[] KEPT = "kept jar".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CLASS = "class".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void renamesMappedEntriesAndKeepsBackup() throws Exception {
        File basedir = temp.getRoot();
        File jar = writeJar(basedir);
        // A sibling file next to app.jar, so the test can show that only the built jar gets a .bak
        // copy.
        File other = new File(jar.getParentFile(), "app.jar.original");
        Files.write(other.toPath(), CLASS);
        byte[] original = Files.readAllBytes(jar.toPath());
        Files.write(new File(basedir, "rename.conf").toPath(),
            "a.jar=renamed/b.jar\n".getBytes(StandardCharsets.UTF_8));

        // The config path is passed as a plain string, here absolute, built from the temporary
        // root.
        execute(basedir, basedir + "/rename.conf");

        assertArrayEquals(original, Files.readAllBytes(new File(jar.getPath() + ".bak").toPath()));
        assertFalse(new File(other.getPath() + ".bak").exists());
        try (JarFile jarFile = new JarFile(jar)) {
            assertNull(jarFile.getEntry("BOOT-INF/lib/a.jar"));
            JarEntry renamed = jarFile.getJarEntry("BOOT-INF/lib/renamed/b.jar");
            // a.jar was written stored, so this asserts the renamed entry keeps that method
            // instead of being recompressed.
            assertEquals(JarEntry.STORED, renamed.getMethod());
            assertArrayEquals(MAPPED, read(jarFile, renamed));
            assertArrayEquals(KEPT, read(jarFile, jarFile.getJarEntry("BOOT-INF/lib/c.jar")));
            assertArrayEquals(CLASS, read(jarFile, jarFile.getJarEntry("BOOT-INF/classes/App.class")));
        }
    }

    @Test
    public void warnsAndChangesNothingWithoutConfigOrTarget() throws Exception {
        File basedir = temp.getRoot();
        File jar = writeJar(basedir);
        byte[] original = Files.readAllBytes(jar.toPath());
        File empty = temp.newFile("empty.conf");

        // First run: rename.conf was never written, so the config is missing; second run: the
        // config exists but is empty.
        execute(basedir, basedir + "/rename.conf");
        execute(basedir, empty.getPath());

        assertArrayEquals(original, Files.readAllBytes(jar.toPath()));
        assertFalse(new File(jar.getPath() + ".bak").exists());
        File noTarget = temp.newFolder("no-target");
        Files.write(new File(noTarget, "rename.conf").toPath(), "a.jar=b.jar".getBytes(StandardCharsets.UTF_8));
        // Here the config maps an entry but no target/app.jar exists, so the mojo must leave the
        // folder untouched.
        execute(noTarget, noTarget + "/rename.conf");
        assertFalse(new File(noTarget, "target").exists());
    }

    private static void execute(File basedir, String configFile) throws Exception {
        MavenProject project = new MavenProject();
        // Only the pom location is set; no pom.xml is written.
        project.setFile(new File(basedir, "pom.xml"));
        RenameMojo mojo = new RenameMojo();
        set(mojo, "project", project);
        set(mojo, "configFile", configFile);
        mojo.execute();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField throws NoSuchFieldException if RenameMojo's field names change, so
        // tests fail loudly rather than running unconfigured.
        Field field = RenameMojo.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    // target/app.jar: a stored nested jar that the tests map, one they don't, a class outside lib/.
    private static File writeJar(File basedir) throws Exception {
        File jar = new File(basedir, "target/app.jar");
        jar.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(jar.toPath());
             JarOutputStream jarOut = new JarOutputStream(out)) {
            JarEntry stored = new JarEntry("BOOT-INF/lib/a.jar");
            // A stored entry needs its size and CRC set before putNextEntry, otherwise
            // JarOutputStream throws a ZipException.
            stored.setMethod(JarEntry.STORED);
            stored.setSize(MAPPED.length);
            CRC32 crc = new CRC32();
            crc.update(MAPPED);
            stored.setCrc(crc.getValue());
            add(jarOut, stored, MAPPED);
            // These entries use the default deflated method, unlike a.jar.
            add(jarOut, new JarEntry("BOOT-INF/lib/c.jar"), KEPT);
            add(jarOut, new JarEntry("BOOT-INF/classes/App.class"), CLASS);
        }
        return jar;
    }

    private static void add(JarOutputStream jarOut, JarEntry entry, byte[] data) throws Exception {
        jarOut.putNextEntry(entry);
        jarOut.write(data);
        jarOut.closeEntry();
    }

    private static byte[] read(JarFile jarFile, JarEntry entry) throws Exception {
        // The size comes from the jar's central directory; readFully throws EOFException if the
        // entry yields fewer bytes.
        byte[] data = new byte[(int) entry.getSize()];
        try (DataInputStream in = new DataInputStream(jarFile.getInputStream(entry))) {
            in.readFully(data);
        }
        return data;
    }
}
