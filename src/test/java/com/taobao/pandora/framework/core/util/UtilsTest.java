/*
 * Checks two helpers. DeployModelUtils.checkUri gives 0 for an http URI, 1 for a file URI, and
 * throws FrameworkException for anything else. JarFileUtils.listClass names the classes inside a
 * jar file and gives an empty list for any file it cannot read as one.
 */
package com.taobao.pandora.framework.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.BundleDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @TempDir
    File tmp;

    @Test
    void checkUriTakesHttpAndFileOnly() throws Exception {
        assertEquals(0, DeployModelUtils.checkUri(URI.create("http://localhost/b")));
        assertEquals(1, DeployModelUtils.checkUri(URI.create("file:/tmp/b")));
        // Scheme matching is case sensitive, so HTTP fails as ftp does; a relative URI without a
        // scheme and null fail too.
        for (String uri : new String[] { "HTTP://localhost/b", "ftp://localhost/b", "relative/b" }) {
            assertThrows(FrameworkException.class, () -> DeployModelUtils.checkUri(URI.create(uri)));
        }
        assertThrows(FrameworkException.class, () -> DeployModelUtils.checkUri(null));
    }

    @Test
    void listClassNamesTheClassesOfAJar() throws Exception {
        File jar = new File(tmp, "a.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // Directory and resource entries are skipped. a/b/C$D.class becomes a.b.C$D: slashes
            // turn into dots, .class is cut off and the dollar sign of a nested class stays.
            for (String entry : new String[] { "a/", "a/b/C.class", "a/b/C$D.class", "a/b/res.txt" }) {
                out.putNextEntry(new ZipEntry(entry));
            }
        }
        assertEquals(Arrays.asList("a.b.C", "a.b.C$D"), JarFileUtils.listClass(jar));
        File zip = new File(tmp, "a.zip");
        // The same content under a .zip name lists nothing, so the .jar ending is required.
        jar.renameTo(zip);
        assertTrue(JarFileUtils.listClass(zip).isEmpty());
        File broken = new File(tmp, "broken.jar");
        // A file that is not a jar, a file that does not exist and null each yield an empty list
        // rather than an exception.
        BundleDirs.write(broken, "not a jar");
        assertTrue(JarFileUtils.listClass(broken).isEmpty());
        assertTrue(JarFileUtils.listClass(new File(tmp, "none.jar")).isEmpty());
        assertTrue(JarFileUtils.listClass(null).isEmpty());
    }
}
