/*
 * Static slot for the shared class service, read by ExportClassUtils; that class checks it only
 * once when loaded, so setInstance must come first to enable export.
 */
package com.taobao.pandora.framework.core.util;

import com.taobao.pandora.api.service.sharedclass.SharedClassService;

public class SharedClassServiceHolder {
    private static SharedClassService instance;

    public static SharedClassService getInstance() {
        return instance;
    }

    public static void setInstance(SharedClassService instance) {
        SharedClassServiceHolder.instance = instance;
    }

    public static void clear() {
        instance = null;
    }
}
