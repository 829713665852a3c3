/*
 * Contract for building, looking up and removing a bundle's parsed configuration, keyed by deploy
 * id; the constants name the properties files inside a bundle and the keys read from each.
 */
package com.taobao.pandora.framework.core.service;

import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.domain.ConfigInfo;

public interface ConfigInfoService {

    String VERSION_PROP_VERSION_KEY                = "version";

    String ACTIVATOR_PROPERTIES_FILE               = "activator.properties";

    String IMPORT_PROP_IMPORTCLASSES_KEY           = "import.classes";

    String IMPORT_PROP_IMPORTPACKAGES_KEY          = "import.packages";

    String IMPORT_PROPERTIES_FILE                  = "import.properties";

    /**
     * Same key text as EXPORT_PROP_USEBIZCLASSLOADER_KEY; the implementation reads this one
     * second, so a value here wins over the export file's.
     */
    String IMPORT_PROP_USEBIZCLASSLOADER_KEY       = "usebizclassloader";

    String EXPORT_PROP_OPTIONALCLASSES_KEY         = "optional.classes";

    String EXPORT_PROP_OPTIONALPACKAGE_KEY         = "optional.packages";

    String EXPORT_PROP_USEBIZCLASSLOADER_KEY       = "usebizclassloader";

    /**
     * The list-valued export and import keys hold comma-separated items, and blank items are
     * dropped.
     */
    String EXPORT_PROP_CLASSES_KEY                 = "classes";

    String EXPORT_PROP_PACKAGE_KEY                 = "package";

    String EXPORT_PROP_JAR_KEY                     = "jar";

    String EXPORT_PROPERTIES_FILE                  = "export.properties";

    String PRIORITY_PROP_PRIORITY_KEY              = "priority";

    /**
     * The value under PRIORITY_PROP_PRIORITY_KEY must parse as an int.
     */
    String PRIORITY_PROPERTIES_FILE                = "priority.properties";

    void generateConfigInfo(String deployId) throws FrameworkException;

    ConfigInfo findConfigInfo(String deployId);

    ConfigInfo removeConfigInfo(String deployId);

}
