/*
 * Contract for a per-deploy-id registry of bundle class loaders, with a way to map an object back
 * to its loader's deploy id and to supply a shared class cache.
 */
package com.taobao.pandora.framework.core.service;

import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.loader.BundleClassLoader;

import java.util.Map;

public interface BundleClassLoaderService {

    void createBundleClassLoader(String deployId, ClassLoader bizClassLoader) throws FrameworkException;

    BundleClassLoader findBundleClassLoader(String deployId);

    BundleClassLoader removeBundleClassLoader(String deployId);

    String locateDeployId(Object object);

	void setClassCache(Map<String, Class<?>> classCache);
}
