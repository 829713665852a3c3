/*
 * The view a caller gets of an installed bundle, or of the framework itself, which extends it.
 */
package com.taobao.pandora.framework.api;

public interface Bundle {

    String getId();

    String getVersion();

    BundleState getState();

    ClassLoader getClassLoader();

    Class<?> loadClass(String name) throws ClassNotFoundException;

    FrameworkContext getContext();
}
