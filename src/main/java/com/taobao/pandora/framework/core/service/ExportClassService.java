/*
 * Contract for putting a deployed bundle's exported classes into a cache.
 */
package com.taobao.pandora.framework.core.service;

import com.taobao.pandora.framework.api.FrameworkException;

public interface ExportClassService {

    int exportClassToCache(String deployId) throws FrameworkException;
}
