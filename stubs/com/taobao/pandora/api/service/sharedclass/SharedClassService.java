/*
 * Stand-in for the host's shared class service API, which can't be had here. The framework's
 * caller implements it and hands it in through SharedClassServiceHolder.setInstance.
 */
package com.taobao.pandora.api.service.sharedclass;

public interface SharedClassService {

    /**
     * Shares the class under its name unless one is shared already; gives the class already
     * shared under that name, or null.
     */
    Class<?> putIfAbsent(String moduleName, Class<?> clazz);
}
