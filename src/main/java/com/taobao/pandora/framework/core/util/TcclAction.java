/*
 * Callback run by TcclExecuteTemplate under a swapped context class loader.
 */
package com.taobao.pandora.framework.core.util;

import com.taobao.pandora.framework.api.FrameworkException;

public interface TcclAction<Type> {
    Type run() throws FrameworkException;
}
