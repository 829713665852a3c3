/*
 * Runs a TcclAction with the thread context class loader set to a target loader for the length of
 * the call.
 */
package com.taobao.pandora.framework.core.util;

import com.taobao.pandora.framework.api.FrameworkException;

public class TcclExecuteTemplate {
    public static final <Type> Type execute(ClassLoader targetTccl, TcclAction<Type> action) throws FrameworkException {
        // A null loader or action skips the action entirely and returns null.
        if (targetTccl != null && action != null) {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

            try {
                Thread.currentThread().setContextClassLoader(targetTccl);
                return action.run();
            } finally {
                // Restoring in finally puts the caller's loader back even when run() throws.
                Thread.currentThread().setContextClassLoader(classLoader);
            }
        } else {
            return null;
        }
    }
}
