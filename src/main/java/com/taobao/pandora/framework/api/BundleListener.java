/*
 * Called by the context with each bundle event, including the framework's own.
 */
package com.taobao.pandora.framework.api;

public interface BundleListener {

    void bundleChanged(BundleEvent event);
}
