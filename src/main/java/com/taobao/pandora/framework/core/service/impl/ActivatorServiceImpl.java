/*
 * Creates, stores and drives one BundleActivator per deploy id. registerBundleActivator loads the
 * class named in the bundle's ConfigInfo through the bundle's own class loader and caches the
 * instance. executeActivatorEvent later fetches that instance and calls the callback that matches
 * the event, again through TcclExecuteTemplate with the bundle's loader. Because of this, the
 * config and the class loader for an id must exist before registration, and registration must come
 * before any event. rejectBundleActivator removes the cached instance.
 */
package com.taobao.pandora.framework.core.service.impl;

import com.taobao.middleware.logger.Logger;
import com.taobao.pandora.framework.api.BundleActivator;
import com.taobao.pandora.framework.api.BundleActivatorAdapter;
import com.taobao.pandora.framework.api.FrameworkContext;
import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.domain.ConfigInfo;
import com.taobao.pandora.framework.core.loader.BundleClassLoader;
import com.taobao.pandora.framework.core.service.ActivatorEventEnum;
import com.taobao.pandora.framework.core.service.ActivatorService;
import com.taobao.pandora.framework.core.service.BundleClassLoaderService;
import com.taobao.pandora.framework.core.service.ConfigInfoService;
import com.taobao.pandora.framework.core.util.ErrorCode;
import com.taobao.pandora.framework.core.util.LoggerInit;
import com.taobao.pandora.framework.core.util.ServiceFactory;
import com.taobao.pandora.framework.core.util.TcclAction;
import com.taobao.pandora.framework.core.util.TcclExecuteTemplate;

import java.util.concurrent.ConcurrentHashMap;

public class ActivatorServiceImpl implements ActivatorService {

    private static final Logger                   log                    = LoggerInit.getLogger();

    private static final String                   LOGGER_CONTEXT         = "ActivatorService";

    /**
     * Maps each deploy id to its activator instance; registering the same id again replaces the
     * earlier instance.
     */
    private ConcurrentHashMap<String, BundleActivator> cachedModel            = new ConcurrentHashMap<String, BundleActivator>();

    /**
     * Collaborators are fetched from ServiceFactory when this object is constructed, so those
     * services must be available by then.
     */
    private ConfigInfoService                     configInfoService      = ServiceFactory.getService(ConfigInfoService.class);

    private BundleClassLoaderService              bundleClassLoaderService = ServiceFactory
                                                                             .getService(BundleClassLoaderService.class);

    @Override
    public void registerBundleActivator(final String deployId) throws FrameworkException {
        log.info(LOGGER_CONTEXT, "register bundle {} BundleActivator.", deployId);

        // Both lookups assume generateConfigInfo and createBundleClassLoader have already run for
        // this id.
        final ConfigInfo configInfo = configInfoService.findConfigInfo(deployId);

        final BundleClassLoader bundleClassLoader = bundleClassLoaderService.findBundleClassLoader(deployId);
        // The action runs through TcclExecuteTemplate with the bundle's loader. A
        // FrameworkException thrown inside propagates, and nothing is cached.
        BundleActivator bundleActivator = TcclExecuteTemplate.execute(bundleClassLoader,
                new TcclAction<BundleActivator>() {
                    public BundleActivator run() throws FrameworkException {
                        // When no class name is configured, a plain BundleActivatorAdapter is used
                        // instead of loading a class.
                        if (configInfo.getActivatorClassName() == null) {
                            return new BundleActivatorAdapter();
                        }
                        try {
                            // Loads the class by name from the bundle's loader and calls its
                            // no-arg constructor; the cast fails when the class does not implement
                            // BundleActivator.
                            return (BundleActivator) bundleClassLoader.loadClass(configInfo.getActivatorClassName())
                                    .newInstance();
                        } catch (Throwable ex) {
                            // Any Throwable, such as a missing class, no usable constructor or a
                            // failed cast, is logged and rethrown as FrameworkException with the
                            // cause attached.
                            log.error(LOGGER_CONTEXT, ErrorCode.FAILED_INITIAL_ACTIVATOR.getCode(),
                                    "bundle {} failed initial Activator {}", deployId,
                                    configInfo.getActivatorClassName());
                            throw new FrameworkException(deployId + " failed initial Activator "
                                                         + configInfo.getActivatorClassName(), ex);
                        }
                    }
                });
        // Reached only when the activator was created.
        cachedModel.put(deployId, bundleActivator);
    }

    /**
     * Returns the removed activator, or null when none was stored; the null check matters because
     * ConcurrentHashMap rejects null keys.
     */
    @Override
    public BundleActivator rejectBundleActivator(String deployId) {
        if (deployId != null) {
            log.info(LOGGER_CONTEXT, "reject bundle {}'s BundleActivator.", deployId);
            return cachedModel.remove(deployId);
        }
        return null;
    }

    /**
     * A null id or null event makes this call do nothing.
     */
    @Override
    public void executeActivatorEvent(final String deployId, final ActivatorEventEnum eventType,
                                      final FrameworkContext frameworkContext) throws FrameworkException {
        if (deployId != null && eventType != null) {
            log.info(LOGGER_CONTEXT, "executeActivatorEvent {} to {}.", eventType, deployId);

            // Both are looked up once, outside the action; the activator must already be
            // registered for the id.
            final BundleClassLoader bundleClassLoader = bundleClassLoaderService.findBundleClassLoader(deployId);

            final BundleActivator bundleActivator = cachedModel.get(deployId);
            TcclExecuteTemplate.execute(bundleClassLoader, new TcclAction<Void>() {

                public Void run() throws FrameworkException {
                    // Each of the seven constants has its own case and there is no default, so a
                    // new constant without a case would silently call nothing.
                    switch (eventType) {
                        case AFTER_INSTALLED:
                            bundleActivator.afterInstalled(frameworkContext);
                            break;
                        case BEFORE_RESOLVING:
                            bundleActivator.beforeResovling(frameworkContext);
                            break;
                        case AFTER_RESOLVED:
                            bundleActivator.afterResolved(frameworkContext);
                            break;
                        case BEFORE_STARTING:
                            bundleActivator.beforeStarting(frameworkContext);
                            break;
                        case AFTER_STARTED:
                            bundleActivator.afterStarted(frameworkContext);
                            break;
                        case BEFORE_STOPPING:
                            bundleActivator.beforeStopping(frameworkContext);
                            break;
                        case AFTER_STOPPED:
                            bundleActivator.afterStopped(frameworkContext);
                            break;
                    }
                    // The action's type is Void, so null is its only result.
                    return null;
                }
            });
        }
    }
}
