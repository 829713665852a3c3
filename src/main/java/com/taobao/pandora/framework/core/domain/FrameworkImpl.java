/*
 * Represents the framework itself as a bundle-like object whose init, start and stop bodies each
 * run at most once, guarded by separate AtomicBoolean flags. init sets up logging from a system
 * property and publishes INSTALL. start calls init and then publishes START. stop publishes STOP
 * and then uninstalls every bundle the context holds, ignoring per-bundle failures. All events use
 * the framework itself as their source and go through the EventDispatcherService taken from
 * ServiceFactory.
 */
package com.taobao.pandora.framework.core.domain;

import com.taobao.pandora.framework.api.Bundle;
import com.taobao.pandora.framework.api.BundleEvent;
import com.taobao.pandora.framework.api.BundleEventType;
import com.taobao.pandora.framework.api.BundleState;
import com.taobao.pandora.framework.api.FrameworkContext;
import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.api.launch.Framework;
import com.taobao.pandora.framework.api.launch.FrameworkConfig;
import com.taobao.pandora.framework.core.config.JavaArgumentsConfig;
import com.taobao.pandora.framework.core.service.EventDispatcherService;
import com.taobao.pandora.framework.core.util.LoggerInit;
import com.taobao.pandora.framework.core.util.ServiceFactory;

import java.util.concurrent.atomic.AtomicBoolean;

public class FrameworkImpl implements Framework {

  private static final String              VERSION = "2.0.7";
  /**
   * Moves UNINSTALLED, INSTALLED, STARTED, STOPPED as the lifecycle methods run. stop does not
   * call init, so it can go straight from UNINSTALLED to STOPPED.
   */
  private BundleState                      state   = BundleState.UNINSTALLED;
  private FrameworkContext                 frameworkContext;
  private EventDispatcherService           eventDispatcherService;
  private FrameworkConfig                  config;
  /**
   * Each flag is flipped by compareAndSet, so only the first call of its method does work. None is
   * ever reset, so once started the framework cannot be initialised or started again.
   */
  private AtomicBoolean                    init    = new AtomicBoolean();
  private AtomicBoolean                    start   = new AtomicBoolean();
  private AtomicBoolean                    stop    = new AtomicBoolean();

  public FrameworkImpl() {
    // Leaves config null; only the other constructor sets it.
    this.frameworkContext = new FrameworkContextImpl();
    this.eventDispatcherService = ServiceFactory.getService(EventDispatcherService.class);
  }

  public FrameworkImpl(FrameworkConfig config) {
    this.frameworkContext = new FrameworkContextImpl();
    this.eventDispatcherService = ServiceFactory.getService(EventDispatcherService.class);
    this.config = config;
  }

  @Override
  public FrameworkContext getContext() {
    return frameworkContext;
  }

  @Override
  public BundleState getState() {
    return state;
  }

  @Override
  public Class<?> loadClass(String name) throws ClassNotFoundException {
    // Classes load through the loader that defined the framework's own class, never through a
    // bundle loader.
    return this.getClassLoader().loadClass(name);
  }

  @Override
  public ClassLoader getClassLoader() {
    return FrameworkImpl.class.getClassLoader();
  }

  @Override
  public String getId() {
    return "pandora-framework";
  }

  @Override
  public String getVersion() {
    return VERSION;
  }

  @Override
  public void init() throws FrameworkException {
    if (init.compareAndSet(false, true)) {
      // When the property is unset, System.getProperty returns null and that null is passed on as
      // is.
      LoggerInit.initLogger(System.getProperty(JavaArgumentsConfig.LOGGING_LEVEL));
      // 发送框架安装事件
      state = BundleState.INSTALLED;
      this.eventDispatcherService.notifyEvent(new BundleEvent(BundleEventType.INSTALL, this));
    }
  }

  @Override
  public void start() throws FrameworkException {
    // Calling init first guarantees logging setup and the INSTALL event always come before START.
    init();
    if (start.compareAndSet(false, true)) {
      // 发送框架启动事件
      state = BundleState.STARTED;
      this.eventDispatcherService.notifyEvent(new BundleEvent(BundleEventType.START, this));
    }
  }

  @Override
  public void stop() throws FrameworkException {
    if (stop.compareAndSet(false, true)) {
      // 发送框架停止事件
      state = BundleState.STOPPED;
      this.eventDispatcherService.notifyEvent(new BundleEvent(BundleEventType.STOP, this));
      // Bundles are fetched after STOP is published, so listeners see the framework stop before
      // any per-bundle STOP event.
      Bundle[] bundles = this.frameworkContext.getBundles();
      if (bundles != null && bundles.length > 0) {
        for (int i = 0; i < bundles.length; i++) {
          try {
            // Each failure is swallowed so one bundle that cannot uninstall does not keep the rest
            // installed.
            this.frameworkContext.unInstallBundle(bundles[i]);
          } catch (Exception ignoreException) {
          }
        }
      }
    }
  }

}
