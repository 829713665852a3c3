/*
 * Keeps a registry of installed bundles keyed by the id that deploying a location returns, and
 * moves each bundle through its lifecycle by calling core services obtained from ServiceFactory.
 * Installing deploys the location, generates config, builds a class loader from the captured
 * context class loader and caches a BundleImpl. It then runs activator events and notifies
 * listeners for the INSTALLED and RESOLVED steps. Uninstalling runs the stop events, then releases
 * the bundle's activator, service references, listeners, class loader, config and deployment
 * before dropping it from the cache. Service registration and lookup only delegate to
 * ServiceReferenceService.
 */
package com.taobao.pandora.framework.core.domain;

import com.taobao.pandora.framework.api.Bundle;
import com.taobao.pandora.framework.api.BundleEvent;
import com.taobao.pandora.framework.api.BundleEventType;
import com.taobao.pandora.framework.api.BundleListener;
import com.taobao.pandora.framework.api.BundleState;
import com.taobao.pandora.framework.api.FrameworkContext;
import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.api.ServiceMetadata;
import com.taobao.pandora.framework.api.ServiceReference;
import com.taobao.pandora.framework.core.service.ActivatorEventEnum;
import com.taobao.pandora.framework.core.service.ActivatorService;
import com.taobao.pandora.framework.core.service.BundleClassLoaderService;
import com.taobao.pandora.framework.core.service.ConfigInfoService;
import com.taobao.pandora.framework.core.service.DeployInfoService;
import com.taobao.pandora.framework.core.service.EventDispatcherService;
import com.taobao.pandora.framework.core.service.ExportClassService;
import com.taobao.pandora.framework.core.service.ServiceReferenceService;
import com.taobao.pandora.framework.core.util.ServiceFactory;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
public class FrameworkContextImpl implements FrameworkContext {

  /**
   * Bundles keyed by deploy id; an entry exists from the point install caches it until uninstall
   * finishes, and its presence makes a repeat install of the same id return the cached bundle
   * without rerunning any later phase.
   */
  private ConcurrentHashMap<String, BundleImpl> cachedModel           = new ConcurrentHashMap<String, BundleImpl>();
  private DeployInfoService                     deployInfoService     = ServiceFactory
                                                                          .getService(DeployInfoService.class);
  private ConfigInfoService                     configInfoService     = ServiceFactory
                                                                          .getService(ConfigInfoService.class);
  private BundleClassLoaderService              bundleClassLoaderService = ServiceFactory
                                                                             .getService(BundleClassLoaderService.class);
  private ActivatorService                      activatorService      = ServiceFactory
                                                                         .getService(ActivatorService.class);
  private EventDispatcherService                eventDispatcherService = ServiceFactory
                                                                           .getService(EventDispatcherService.class);
  private ExportClassService                    exportClassService    = ServiceFactory
                                                                          .getService(ExportClassService.class);
  private ServiceReferenceService               serviceReferenceService = ServiceFactory
                                                                            .getService(ServiceReferenceService.class);
  /**
   * Captured once, when this context is created, so every bundle class loader is built from the
   * constructing thread's context loader rather than that of the thread calling install.
   */
  private ClassLoader                           bizClassLoader        = Thread.currentThread()
                                                                          .getContextClassLoader();

  public <T> ServiceReference<T> registerService(String key, T service, ServiceMetadata metadata) {
    return serviceReferenceService.registerServiceReference(key, service, metadata);
  }

  public <T> List<ServiceReference<T>> getService(String key) {
    return serviceReferenceService.getServiceReferenceList(key);
  }

  @Override
  public Bundle installBundle(String location) throws FrameworkException {
    // Only an existing directory is accepted; it is then handed to the URI overload through
    // File.toURI.
    File file = new File(location);
    if (!file.exists()) {
      throw new FrameworkException("bundle location not exist.");
    }
    if (!file.isDirectory()) {
      throw new FrameworkException("bundle location must be directory.");
    }
    return installBundle(file.toURI());
  }

  @Override
  public Bundle installBundle(URI location) throws FrameworkException {
    // A null location yields null instead of an exception.
    if (location == null) {
      return null;
    }
    // 部署阶段
    String id = deployInfoService.deployBundle(location);
    // 如果已经缓存好了,则直接返回
    if (cachedModel.get(id) != null) {
      return cachedModel.get(id);
    }

    // 配置准备阶段
    configInfoService.generateConfigInfo(id);
    // 类加载器准备
    bundleClassLoaderService.createBundleClassLoader(id, bizClassLoader);
    // 缓存Bundle
    BundleImpl bundle = new BundleImpl();
    // These lookups depend on generateConfigInfo and createBundleClassLoader having already run
    // for this id just above.
    bundle.setDeployInfo(deployInfoService.findDeployInfo(id));
    bundle.setConfigInfo(configInfoService.findConfigInfo(id));
    bundle.setBundleClassLoader(bundleClassLoaderService.findBundleClassLoader(id));
    bundle.setFrameworkContext(this);
    // The bundle is cached before activators are registered and events fire, so
    // cachedModel.get(id) below and getBundles calls made during the callbacks can see it.
    cachedModel.put(id, bundle);
    // 注册
    activatorService.registerBundleActivator(id);
    /******** 安装阶段 **********/
    bundle.setState(BundleState.INSTALLED);
    // The activator registered just above gets its AFTER_INSTALLED callback once the state is
    // INSTALLED.
    activatorService.executeActivatorEvent(id, ActivatorEventEnum.AFTER_INSTALLED,
      this);
    // 通知安装事件
    eventDispatcherService.notifyEvent(new BundleEvent(BundleEventType.INSTALL, cachedModel
      .get(id)));

    /****** 决策阶段 *************/
    activatorService.executeActivatorEvent(id, ActivatorEventEnum.BEFORE_RESOLVING,
        this);
    // 导出类到缓存
    exportClassService.exportClassToCache(id);
    // Classes are exported before the state becomes RESOLVED, so AFTER_RESOLVED handlers and
    // RESOLVE listeners run with the export already done.
    bundle.setState(BundleState.RESOLVED);
    activatorService.executeActivatorEvent(id, ActivatorEventEnum.AFTER_RESOLVED,
        this);
    // 通知解决事件
    eventDispatcherService.notifyEvent(new BundleEvent(BundleEventType.RESOLVE, cachedModel
      .get(id)));
    // The bundle is returned in RESOLVED; nothing here moves it to STARTED.
    return bundle;
  }

  @Override
  public void unInstallBundle(Bundle bundle) throws FrameworkException {
    // Bundles already STOPPED are skipped, as are ids no longer cached, so a second uninstall of
    // the same bundle does nothing.
    if (bundle == null || bundle.getState() == BundleState.STOPPED) {
      return;
    }
    String id = bundle.getId();
    if (!cachedModel.containsKey(id)) {
      return;
    }
    BundleImpl bundleImpl = cachedModel.get(id);
    /**** 停止阶段 ******************/
    activatorService.executeActivatorEvent(id, ActivatorEventEnum.BEFORE_STOPPING, this);
    // Stop callbacks bracket the state change: BEFORE_STOPPING still sees the old state,
    // AFTER_STOPPED sees STOPPED.
    bundleImpl.setState(BundleState.STOPPED);
    activatorService.executeActivatorEvent(id, ActivatorEventEnum.AFTER_STOPPED, this);
    // 通知停止事件
    eventDispatcherService.notifyEvent(new BundleEvent(BundleEventType.STOP, bundleImpl));

    // 卸载
    activatorService.rejectBundleActivator(id);
    // Teardown runs in the reverse of install order, ending with the deployment. If any step
    // throws, the entry stays cached as STOPPED and later uninstall calls return early at the
    // state check.
    serviceReferenceService.rejectBundleServiceReferences(id);
    eventDispatcherService.removeBundleListeners(id);
    bundleClassLoaderService.removeBundleClassLoader(id);
    configInfoService.removeConfigInfo(id);
    deployInfoService.undeployBundle(id);
    cachedModel.remove(id);
  }

  @Override
  public Bundle[] getBundles() {
    // Returns a snapshot array; bundles installed or removed afterwards do not change it.
    return cachedModel.values().toArray(new Bundle[0]);
  }

  @Override
  public void addBundleListener(BundleListener listener) {
    // A null listener is silently ignored.
    if (listener != null) {
      eventDispatcherService.addBundleListener(listener);
    }
  }

}
