package com.taobao.pandora.framework.core.util;

public class ExportClassUtils {
    private static boolean exportEnabled = false;

    static {
        // Fixed once at class load, so a holder instance set later does not enable export.
        // Catching Throwable keeps export off if the service cannot load.
        try {
            if (SharedClassServiceHolder.getInstance() != null) {
                exportEnabled = true;
            }
        } catch (Throwable e) {
            // shared class service unavailable; export stays disabled
        }

    }

    /**
     * Returns null while export is disabled.
     */
    public static final Class<?> export2Cache(String moduleName, Class<?> clazz) {
        return exportEnabled ? SharedClassServiceHolder.getInstance().putIfAbsent(moduleName, clazz) : null;
    }
}
