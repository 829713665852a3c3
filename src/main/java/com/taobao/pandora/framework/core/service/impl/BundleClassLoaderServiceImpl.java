/*
 * Builds and stores one BundleClassLoader per deploy id. createBundleClassLoader reads the
 * bundle's DeployInfo and ConfigInfo and turns its classes directory and lib jars into the
 * loader's URLs. It then wires in the import lists, the optional business loader, the framework's
 * own loader, the JVM's top loader and the shared class cache. The deploy and config entries for
 * the id must exist before creation, and setClassCache must be called first if new loaders are to
 * receive the cache. locateDeployId works backwards from an object to the deploy id stored on the
 * loader that defined its class.
 */
package com.taobao.pandora.framework.core.service.impl;

import com.taobao.middleware.logger.Logger;
import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.domain.ConfigInfo;
import com.taobao.pandora.framework.core.domain.DeployInfo;
import com.taobao.pandora.framework.core.loader.BundleClassLoader;
import com.taobao.pandora.framework.core.service.BundleClassLoaderService;
import com.taobao.pandora.framework.core.service.ConfigInfoService;
import com.taobao.pandora.framework.core.service.DeployInfoService;
import com.taobao.pandora.framework.core.util.LoggerInit;
import com.taobao.pandora.framework.core.util.ServiceFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BundleClassLoaderServiceImpl implements BundleClassLoaderService {

    private static final Logger                           log                      = LoggerInit.getLogger();

    private static final String                           LOGGER_CONTEXT           = "BundleClassLoaderService";

    /**
     * Maps each deploy id to its loader; creating a loader again for the same id replaces the
     * earlier one.
     */
    private ConcurrentHashMap<String, BundleClassLoader> cachedModel             = new ConcurrentHashMap<String, BundleClassLoader>();

    /**
     * The topmost JVM loader found in the constructor, handed to every bundle loader.
     */
    private ClassLoader                                   j2seClassLoader;

    private ClassLoader                                   frameworkClassLoader;

    private DeployInfoService                             deployInfoService        = ServiceFactory
                                                                                       .getService(DeployInfoService.class);

    private ConfigInfoService                             configInfoService        = ServiceFactory
                                                                                       .getService(ConfigInfoService.class);

   
    /**
     * Shared map handed by reference to each loader when it is created; setting a new map later
     * does not change loaders already built.
     */
    private Map<String, Class<?>> classCache;

    public BundleClassLoaderServiceImpl() {
        // Core classes such as String report a null loader when the bootstrap loader defines them;
        // in that case the walk climbs from the system loader to its topmost ancestor.
        ClassLoader loader = String.class.getClassLoader();
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
            while (loader.getParent() != null) {
                loader = loader.getParent();
            }
        }
        this.j2seClassLoader = loader;
        // The loader that defined this framework class, given to every bundle loader.
        this.frameworkClassLoader = BundleClassLoaderServiceImpl.class.getClassLoader();
    }

    public void createBundleClassLoader(String deployId, ClassLoader bizClassLoader) throws FrameworkException {
        log.info(LOGGER_CONTEXT, "[create {}'s BundleClassLoader", deployId);
        // Both entries must already be cached for this id; neither result is checked for null.
        DeployInfo deployInfo = deployInfoService.findDeployInfo(deployId);
        ConfigInfo configInfo = configInfoService.findConfigInfo(deployId);

        List<URL> urlList = new ArrayList<URL>();
        // The classes directory, when present, goes into the URL list first, ahead of the jars.
        if (deployInfo.getClassesDir() != null) {
            try {
                urlList.add(deployInfo.getClassesDir().toURI().toURL());
            } catch (MalformedURLException ex) {
                // A failed URL conversion aborts creation, and no loader is cached.
                throw new FrameworkException("file to jar url error.", ex);
            }
        }

        File[] jars = deployInfo.getLibFiles("jar");
        // A null result is tolerated, so the loader may get only the classes directory, or no URLs
        // at all.
        if (jars != null) {
            for (File jar : jars) {
                try {
                    urlList.add(jar.toURI().toURL());
                } catch (MalformedURLException ex) {
                    throw new FrameworkException("file to jar url error.", ex);
                }
            }
        }

        BundleClassLoader loader = new BundleClassLoader(urlList.toArray(new URL[urlList.size()]));
        loader.setDeployId(deployId);
        // The caller's business loader is attached only when the bundle's config asks for it;
        // otherwise it is ignored.
        if (configInfo.isUseBizClassLoader()) {
            loader.setBizClassLoader(bizClassLoader);
        }
        loader.setFrameworkClassLoader(this.frameworkClassLoader);
        loader.setImportClassList(configInfo.getImportClasses());
        loader.setImportPackageList(configInfo.getImportPackages());
        loader.setJ2seClassLoader(this.j2seClassLoader);
        loader.setClassCache(this.classCache);
        // Replaces any loader stored earlier for the same id.
        cachedModel.put(deployId, loader);
    }

    /**
     * A null id returns null instead of reaching ConcurrentHashMap, which rejects null keys.
     */
    public BundleClassLoader findBundleClassLoader(String deployId) {
        if (deployId != null) {
            return cachedModel.get(deployId);
        }
        return null;
    }

    /**
     * Returns the removed loader, or null for a null or unknown id.
     */
    public BundleClassLoader removeBundleClassLoader(String deployId) {
        if (deployId != null) {
            log.info(LOGGER_CONTEXT, "remove bundle {}'s BundleClassLoader.", deployId);
            return cachedModel.remove(deployId);
        }
        return null;
    }

    /**
     * Returns null for a null instance, or when the class came from any loader other than a
     * BundleClassLoader. One example is a class the bundle imports from the framework loader.
     */
    @Override
    public String locateDeployId(Object instance) {
        if (instance != null) {
            ClassLoader classLoader = instance.getClass().getClassLoader();
            if (classLoader instanceof BundleClassLoader) {
                BundleClassLoader bundleClassLoader = (BundleClassLoader) classLoader;
                return bundleClassLoader.getDeployId();
            }
        }
        return null;
    }

	/**
	 * Must be called before createBundleClassLoader for new loaders to receive the map.
	 */
	@Override
	public void setClassCache(Map<String, Class<?>> classCache) {
		this.classCache = classCache;
	}

    
}
