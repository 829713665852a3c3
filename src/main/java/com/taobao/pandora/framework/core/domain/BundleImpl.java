/*
 * Holds the parts of an installed bundle, all set through setters, and answers the Bundle methods
 * by delegating to those parts. No constructor fills anything in, so getId, getVersion and
 * loadClass throw NullPointerException until the matching part is set; every part must be set
 * before the object reaches callers.
 */
package com.taobao.pandora.framework.core.domain;

import com.taobao.pandora.framework.api.Bundle;
import com.taobao.pandora.framework.api.BundleState;
import com.taobao.pandora.framework.api.FrameworkContext;
import com.taobao.pandora.framework.core.loader.BundleClassLoader;

/**
 * An installed bundle: its id comes from its DeployInfo, its version from its ConfigInfo, and its
 * classes from its own BundleClassLoader.
 */
public class BundleImpl implements Bundle {

  private DeployInfo        deployInfo;
  private ConfigInfo        configInfo;
  private BundleClassLoader bundleClassLoader;
  private FrameworkContext  frameworkContext;
  /**
   * Read live through getState, so a held Bundle reference always reports the most recent state
   * that was set.
   */
  private BundleState       state;

  @Override
  public String getId() {
    return deployInfo.getId();
  }

  @Override
  public String getVersion() {
    return configInfo.getVersion();
  }

  @Override
  public BundleState getState() {
    return state;
  }

  @Override
  public ClassLoader getClassLoader() {
    // Returns the BundleClassLoader itself, so classes loaded through loadClass report this same
    // object as their loader.
    return bundleClassLoader;
  }

  @Override
  public Class<?> loadClass(String name) throws ClassNotFoundException {
    // The loader decides whether a name comes from the shared cache, an import, the framework or
    // the bundle's own classes.
    return bundleClassLoader.loadClass(name);
  }

  @Override
  public FrameworkContext getContext() {
    return frameworkContext;
  }

  public void setDeployInfo(DeployInfo deployInfo) {
    this.deployInfo = deployInfo;
  }

  public void setConfigInfo(ConfigInfo configInfo) {
    this.configInfo = configInfo;
  }

  public void setBundleClassLoader(BundleClassLoader bundleClassLoader) {
    this.bundleClassLoader = bundleClassLoader;
  }

  public void setFrameworkContext(FrameworkContext frameworkContext) {
    this.frameworkContext = frameworkContext;
  }

  /**
   * No transition check: any state can replace any other.
   */
  public void setState(BundleState state) {
    this.state = state;
  }
}
