/*
 * Tests BundleClassLoader on its own and, for the import switch, through FrameworkImpl. Each
 * loader() call builds a fresh loader over one classes directory that holds copies of Exported and
 * BundleEvent. Which loader defined the returned class shows where lookup went: the bundle loader
 * for its own copy, otherwise the application loader, the framework loader or a class cache. The
 * resource test shows that the caller's loader is added to resource lookups.
 */
package com.taobao.pandora.framework.core.loader;

import static com.taobao.pandora.framework.core.BundleDirs.bundle;
import static com.taobao.pandora.framework.core.BundleDirs.copyClasses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taobao.pandora.framework.api.Bundle;
import com.taobao.pandora.framework.api.BundleEvent;
import com.taobao.pandora.framework.core.BundleDirs;
import com.taobao.pandora.framework.core.domain.FrameworkImpl;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testbundle.Exported;

class BundleClassLoaderTest {

    @TempDir
    File                     tmp;
    /**
     * The loader that defined this test class; it plays the caller's loader.
     */
    private final ClassLoader app = getClass().getClassLoader();

    /** A loader over classes/ holding its own copies of Exported and the framework's BundleEvent. */
    private BundleClassLoader loader() throws Exception {
        File classes = new File(tmp, "classes");
        // Each call rewrites the same files, so every loader within one test reads one directory.
        copyClasses(classes, Exported.class, BundleEvent.class);
        BundleDirs.write(new File(classes, "loader-res.txt"), "own");
        BundleClassLoader loader = new BundleClassLoader(new URL[] { classes.toURI().toURL() });
        loader.setDeployId("loader-test");
        return loader;
    }

    @Test
    void chainOrder() throws Exception {
        BundleClassLoader own = loader();
        // With nothing else set, the loader defines its own copy.
        assertSame(own, own.loadClass(Exported.class.getName()).getClassLoader());

        BundleClassLoader importClass = loader();
        importClass.setBizClassLoader(app);
        importClass.setImportClassList(Collections.singletonList(Exported.class.getName()));
        // An imported class name resolves in the caller's loader, not the bundle's copy.
        assertSame(Exported.class, importClass.loadClass(Exported.class.getName()));
        BundleClassLoader importPackage = loader();
        importPackage.setBizClassLoader(app);
        // A package import covers every class in that package, so Exported comes from the caller's
        // loader too.
        importPackage.setImportPackageList(Collections.singletonList("testbundle"));
        assertSame(Exported.class, importPackage.loadClass(Exported.class.getName()));

        BundleClassLoader framework = loader();
        framework.setFrameworkClassLoader(FrameworkImpl.class.getClassLoader());
        // With a framework loader set, the framework's BundleEvent wins over the bundle's copy.
        assertSame(BundleEvent.class, framework.loadClass(BundleEvent.class.getName()));

        BundleClassLoader shared = loader();
        // The cache maps Exported's name to Integer.class, which no real lookup would return for
        // that name; getting Integer back proves the cache is checked before the import.
        shared.setClassCache(Collections.<String, Class<?>> singletonMap(Exported.class.getName(), Integer.class));
        shared.setBizClassLoader(app);
        shared.setImportClassList(Collections.singletonList(Exported.class.getName()));
        assertSame(Integer.class, shared.loadClass(Exported.class.getName()));
    }

    @Test
    void importsNeedUseBizClassLoader() throws Exception {
        // Uses its own framework, stopped in finally, because this class has no setup or teardown.
        FrameworkImpl framework = new FrameworkImpl();
        try {
            for (String biz : new String[] { "false", "true" }) {
                File dir = bundle(tmp, "loader-import-" + biz, "conf/import.properties",
                    "import.classes=testbundle.Exported\nusebizclassloader=" + biz);
                copyClasses(new File(dir, "classes"), Exported.class);
                Bundle bundle = framework.getContext().installBundle(dir.getPath());
                // When usebizclassloader is false, the bundle's own copy is loaded despite the
                // import.
                ClassLoader expected = Boolean.parseBoolean(biz) ? app : bundle.getClassLoader();
                assertSame(expected, bundle.loadClass(Exported.class.getName()).getClassLoader());
            }
        } finally {
            framework.stop();
        }
    }

    @Test
    void resourcesAddTheCallersLoader() throws Exception {
        File bizDir = new File(tmp, "biz");
        BundleDirs.write(new File(bizDir, "loader-res.txt"), "biz");
        BundleDirs.write(new File(bizDir, "biz-only.txt"), "biz");
        BundleClassLoader without = loader();
        assertEquals(1, Collections.list(without.getResources("loader-res.txt")).size());
        assertNull(without.getResource("biz-only.txt"));

        BundleClassLoader with = loader();
        // The null parent means this loader sees only bizDir, not the application's resources.
        with.setBizClassLoader(new URLClassLoader(new URL[] { bizDir.toURI().toURL() }, null));
        // One match from the bundle's classes and one from the caller's loader.
        assertEquals(2, Collections.list(with.getResources("loader-res.txt")).size());
        // getResource returns the bundle's own copy first and falls back to the caller's loader
        // only for a name the bundle lacks.
        assertTrue(with.getResource("loader-res.txt").getPath().endsWith("classes/loader-res.txt"));
        assertTrue(with.getResource("biz-only.txt").getPath().endsWith("biz/biz-only.txt"));
    }
}
