/*
 * Checks how the config service turns a bundle directory's conf property files into a ConfigInfo,
 * covering comma lists, the biz class loader flag, the activator class name and required files.
 * Each test first lays out a bundle in the JUnit temp folder with BundleDirs.bundle. The config
 * helper then deploys that folder, generates and reads its config, and in a finally block removes
 * the config and undeploys. The cleanup therefore also runs when generation throws.
 */
package com.taobao.pandora.framework.core.service.impl;

import static com.taobao.pandora.framework.core.BundleDirs.bundle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taobao.pandora.framework.api.BundleActivatorAdapter;
import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.domain.ConfigInfo;
import com.taobao.pandora.framework.core.service.ConfigInfoService;
import com.taobao.pandora.framework.core.service.DeployInfoService;
import com.taobao.pandora.framework.core.util.ServiceFactory;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigInfoServiceImplTest {

    @TempDir
    File                      tmp;
    private DeployInfoService deployInfoService = ServiceFactory.getService(DeployInfoService.class);
    private ConfigInfoService configInfoService = ServiceFactory.getService(ConfigInfoService.class);

    /** Deploys the bundle, generates its config and releases both again. */
    private ConfigInfo config(File dir) throws FrameworkException {
        // The deploy id returned here is the key for every later call on both services.
        String id = deployInfoService.deployBundle(dir.toURI());
        try {
            configInfoService.generateConfigInfo(id);
            return configInfoService.findConfigInfo(id);
        } finally {
            configInfoService.removeConfigInfo(id);
            deployInfoService.undeployBundle(id);
        }
    }

    @Test
    void commaListsAreTrimmedAndBlanksDropped() throws Exception {
        // Worked case: "classes= a.B , ,c.D," splits into " a.B ", " ", "c.D" and an empty tail,
        // and after trimming and dropping blanks only a.B and c.D remain. "p.q ,, r" likewise
        // gives p.q and r.
        ConfigInfo ci = config(bundle(tmp, "config-lists", "conf/export.properties",
            "classes= a.B , ,c.D,\noptional.packages=x.y", "conf/import.properties", "import.packages=p.q ,, r"));
        assertEquals(Arrays.asList("a.B", "c.D"), ci.getExportClasses());
        assertEquals(Arrays.asList("x.y"), ci.getOptionalPackages());
        assertEquals(Arrays.asList("p.q", "r"), ci.getImportPackages());
        // Keys that no file names come back as empty lists, not null.
        assertTrue(ci.getExportJars().isEmpty());
        assertTrue(ci.getImportClasses().isEmpty());
    }

    @Test
    void importUseBizClassLoaderOverridesExport() throws Exception {
        // Export alone sets the flag. With both files, import's false beats export's true. Import
        // alone with TRUE in capitals shows the value is read without regard to case.
        assertTrue(config(bundle(tmp, "config-export-biz", "conf/export.properties", "usebizclassloader=true"))
            .isUseBizClassLoader());
        assertFalse(config(bundle(tmp, "config-import-biz", "conf/export.properties", "usebizclassloader=true",
            "conf/import.properties", "usebizclassloader=false")).isUseBizClassLoader());
        assertTrue(config(bundle(tmp, "config-import-only", "conf/import.properties", "usebizclassloader=TRUE"))
            .isUseBizClassLoader());
    }

    @Test
    void activatorDefaultsToTheAdapter() throws Exception {
        String adapter = BundleActivatorAdapter.class.getName();
        // Without activator.properties, or with one holding only blanks, the name falls back to
        // BundleActivatorAdapter. Otherwise the content is trimmed, so " a.Activator\n" gives
        // a.Activator.
        assertEquals(adapter, config(bundle(tmp, "config-no-activator")).getActivatorClassName());
        assertEquals(adapter, config(bundle(tmp, "config-blank-activator", "conf/activator.properties", " \n"))
            .getActivatorClassName());
        assertEquals("a.Activator", config(bundle(tmp, "config-activator", "conf/activator.properties", " a.Activator\n"))
            .getActivatorClassName());
    }

    @Test
    void requiredFilesAreMissing() throws Exception {
        // Each case deletes one file the generated bundle holds by default; config must then throw
        // FrameworkException.
        File noVersion = bundle(tmp, "config-no-version");
        new File(noVersion, "version.properties").delete();
        assertThrows(FrameworkException.class, () -> config(noVersion));
        File noPriority = bundle(tmp, "config-no-priority");
        new File(noPriority, "conf/priority.properties").delete();
        assertThrows(FrameworkException.class, () -> config(noPriority));
    }
}
