/*
 * Reads a deployed bundle's properties files into a ConfigInfo and caches it by deploy id.
 * generateConfigInfo fetches the bundle's DeployInfo and requires the version file and the
 * priority file. The export, import and activator files are optional; when they are absent, empty
 * lists and defaults are used. List-valued keys are comma-separated and split by
 * extractPropFillList. The deploy info must be registered before generation, and other services
 * read the cached result through findConfigInfo.
 */
package com.taobao.pandora.framework.core.service.impl;

import com.taobao.middleware.logger.Logger;
import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.domain.ConfigInfo;
import com.taobao.pandora.framework.core.domain.DeployInfo;
import com.taobao.pandora.framework.core.service.ConfigInfoService;
import com.taobao.pandora.framework.core.service.DeployInfoService;
import com.taobao.pandora.framework.core.util.ErrorCode;
import com.taobao.pandora.framework.core.util.LoggerInit;
import com.taobao.pandora.framework.core.util.PropertiesUtils;
import com.taobao.pandora.framework.core.util.ServiceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class ConfigInfoServiceImpl implements ConfigInfoService {

    private static final Logger                  log                = LoggerInit.getLogger();

    private static final String                  LOGGER_CONTEXT     = "ConfigInfoService";

    /**
     * Maps each deploy id to its parsed config; generating again for the same id replaces the
     * earlier entry.
     */
    private ConcurrentHashMap<String, ConfigInfo> cachedModel        = new ConcurrentHashMap<String, ConfigInfo>();

    private DeployInfoService                    deployInfoService  = ServiceFactory
                                                                            .getService(DeployInfoService.class);

    public ConfigInfoServiceImpl() {
    }

    @Override
    public void generateConfigInfo(String id) throws FrameworkException {
        log.info(LOGGER_CONTEXT, "generate bundle {}'s config info", id);
        ConfigInfo ci = null;

        // For an unknown id the method returns with nothing cached and no error, so later
        // findConfigInfo calls return null.
        DeployInfo di = deployInfoService.findDeployInfo(id);
        if (di != null) {
            ci = new ConfigInfo();
            ci.setId(id);

            // A missing version file or priority file aborts with FrameworkException before
            // anything is cached.
            File versionFile = di.getVersionFile();
            if (versionFile == null) {
                log.error(LOGGER_CONTEXT, ErrorCode.CONFIG_FILE_NOT_FOUND.getCode(),
                        "config {} not found version.properties.", id);
                throw new FrameworkException("dir not cotains version.properties.");
            }
            ci.setVersion(PropertiesUtils.readValue(versionFile, VERSION_PROP_VERSION_KEY));

            File priorityFile = di.getConfigFile(PRIORITY_PROPERTIES_FILE);
            if (priorityFile == null) {
                log.error(LOGGER_CONTEXT, ErrorCode.CONFIG_FILE_NOT_FOUND.getCode(),
                        "config {} not found conf/priority.properties.", id);
                throw new FrameworkException("dir not cotains conf/priority.properties.");
            }
            // The priority goes through Integer.parseInt, so a non-numeric value throws
            // NumberFormatException rather than FrameworkException.
            ci.setPriority(Integer.parseInt(PropertiesUtils.readValue(priorityFile, PRIORITY_PROP_PRIORITY_KEY)));

            File exportFile = di.getConfigFile(EXPORT_PROPERTIES_FILE);
            // The lists start empty, so the ConfigInfo gets empty lists rather than null when
            // there is no export file.
            List<String> exportJarList = new ArrayList<String>();
            List<String> exportPackageList = new ArrayList<String>();
            List<String> exportClassList = new ArrayList<String>();
            boolean useBizClassLoader = false;
            List<String> optionalPackageList = new ArrayList<String>();
            List<String> optionalClassList = new ArrayList<String>();
            if (exportFile != null) {
                extractPropFillList(exportFile, EXPORT_PROP_JAR_KEY, exportJarList);
                extractPropFillList(exportFile, EXPORT_PROP_PACKAGE_KEY, exportPackageList);
                extractPropFillList(exportFile, EXPORT_PROP_CLASSES_KEY, exportClassList);
                String useBizClassLoaderValue = PropertiesUtils.readValue(exportFile,
                        EXPORT_PROP_USEBIZCLASSLOADER_KEY);
                if (useBizClassLoaderValue != null) {
                    // Boolean.valueOf is true only for "true", ignoring case; any other text gives
                    // false.
                    useBizClassLoader = Boolean.valueOf(useBizClassLoaderValue).booleanValue();
                }
                extractPropFillList(exportFile, EXPORT_PROP_OPTIONALPACKAGE_KEY, optionalPackageList);
                extractPropFillList(exportFile, EXPORT_PROP_OPTIONALCLASSES_KEY, optionalClassList);
            }
            ci.setExportJars(exportJarList);
            ci.setExportPackages(exportPackageList);
            ci.setExportClasses(exportClassList);
            ci.setUseBizClassLoader(useBizClassLoader);
            ci.setOptionalPackages(optionalPackageList);
            ci.setOptionalClasses(optionalClassList);

            File importFile = di.getConfigFile(IMPORT_PROPERTIES_FILE);
            List<String> importPackageList = new ArrayList<String>();
            List<String> importClassList = new ArrayList<String>();
            if (importFile != null) {
                extractPropFillList(importFile, IMPORT_PROP_IMPORTPACKAGES_KEY, importPackageList);
                extractPropFillList(importFile, IMPORT_PROP_IMPORTCLASSES_KEY, importClassList);
                // This is read after the export file, so a value here overrides the export file's.
                // For example, export true and import false ends as false.
                String useBizClassLoaderValue = PropertiesUtils.readValue(importFile,
                        IMPORT_PROP_USEBIZCLASSLOADER_KEY);
                if (useBizClassLoaderValue != null)
                    ci.setUseBizClassLoader(Boolean.valueOf(useBizClassLoaderValue).booleanValue());
            }
            ci.setImportPackages(importPackageList);
            ci.setImportClasses(importClassList);

            File activatorFile = di.getConfigFile(ACTIVATOR_PROPERTIES_FILE);
            // Default used when the activator file is missing or blank, so the stored class name
            // is not null.
            String activatorClassName = "com.taobao.pandora.framework.api.BundleActivatorAdapter";
            if (activatorFile != null) {
                // The whole file content, trimmed, is taken as the class name; it is not read as a
                // key/value entry.
                String activator = PropertiesUtils.readContent(activatorFile);
                if (StringUtils.isNotBlank(activator)) {
                    activatorClassName = activator.trim();
                }
            }
            ci.setActivatorClassName(activatorClassName);
            // Replaces any config cached earlier for the same id.
            cachedModel.put(id, ci);
            log.debug(LOGGER_CONTEXT, "generated bundle {}'s config info\n {}", id, ci);
        }
    }

    /**
     * A null id returns null instead of reaching ConcurrentHashMap, which rejects null keys.
     */
    @Override
    public ConfigInfo findConfigInfo(String id) {
        if (id != null) {
            return cachedModel.get(id);
        }
        return null;
    }

    @Override
    public ConfigInfo removeConfigInfo(String id) {
        if (id != null) {
            log.info(LOGGER_CONTEXT, "remove bundle {}'s ConfigInfo.", id);
            return cachedModel.remove(id);
        }
        return null;
    }

    /**
     * Reads one key and appends each comma-separated item, trimmed, skipping blank items. For
     * example, " a, ,b " adds "a" and "b". A null value leaves the list unchanged.
     */
    private void extractPropFillList(File propertiesFile, String key, List<String> list) {
        String valueStr = PropertiesUtils.readValue(propertiesFile, key);
        if (valueStr != null) {
            String[] values = valueStr.split(",");
            if (values != null) {
                for (String value : values) {
                    if (StringUtils.isNotBlank(value)) {
                        list.add(value.trim());
                    }
                }
            }
        }
    }
}
