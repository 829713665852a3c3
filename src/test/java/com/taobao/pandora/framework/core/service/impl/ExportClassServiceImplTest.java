/*
 * Checks the export rules in conf/export.properties on bundles installed through a new
 * FrameworkImpl. A listed jar that is absent fails the install, and a listed class that cannot be
 * loaded fails unless optional.classes or optional.packages covers it. install lays out the
 * bundle, writes a jar holding testbundle.Jarred to lib/present.jar and installs the folder
 * through the framework context. After each test the framework is stopped and BundleDirs.SHARED is
 * cleared, so counts start from zero.
 */
package com.taobao.pandora.framework.core.service.impl;

import static com.taobao.pandora.framework.core.BundleDirs.bundle;
import static com.taobao.pandora.framework.core.BundleDirs.jar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.BundleDirs;
import com.taobao.pandora.framework.core.domain.FrameworkImpl;
import com.taobao.pandora.framework.core.service.ExportClassService;
import com.taobao.pandora.framework.core.util.ServiceFactory;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testbundle.Jarred;

/** Export rules, on bundles installed through the framework. */
class ExportClassServiceImplTest {

    @TempDir
    File                  tmp;
    private FrameworkImpl framework = new FrameworkImpl();

    @AfterEach
    void stop() throws FrameworkException {
        framework.stop();
        BundleDirs.SHARED.clear();
    }

    private void install(String name, String exportProperties) throws Exception {
        File dir = bundle(tmp, name, "conf/export.properties", exportProperties);
        // Only present.jar exists under lib, so a jar list that also names absent.jar has one
        // missing entry.
        jar(new File(dir, "lib/present.jar"), Jarred.class);
        framework.getContext().installBundle(dir.getPath());
    }

    @Test
    void missingExportJarFails() {
        assertThrows(FrameworkException.class, () -> install("export-missing-jar", "jar=present.jar,absent.jar"));
    }

    @Test
    void optionalClassesAndPackagesAreSkipped() throws Exception {
        // a.Missing is excused as an optional class and b.c.Missing as a member of optional
        // package b.c. That leaves testbundle.Jarred as the one class shared and the one class
        // exported to the cache.
        install("export-optional", "classes=a.Missing,b.c.Missing,testbundle.Jarred\noptional.classes=a.Missing\n"
                                   + "optional.packages=b.c");
        assertEquals(1, BundleDirs.SHARED.size());
        assertEquals(1, ServiceFactory.getService(ExportClassService.class).exportClassToCache("export-optional"));
    }

    @Test
    void requiredClassThatFailsToLoadFails() {
        FrameworkException ex = assertThrows(FrameworkException.class,
            () -> install("export-required", "classes=a.Missing\noptional.classes=a.Missing.Not\noptional.packages=b"));
        assertTrue(ex.getMessage().contains("a.Missing"));
    }
}
