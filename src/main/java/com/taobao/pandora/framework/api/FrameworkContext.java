/*
 * Shared by callers and bundles: install from a path or URI, uninstall, list, listen, and register
 * or look up services by key. The tests show a null URI returns null instead of throwing.
 */
package com.taobao.pandora.framework.api;

import java.net.URI;
import java.util.List;

public interface FrameworkContext {

    Bundle installBundle(String location) throws FrameworkException;

    Bundle installBundle(URI location) throws FrameworkException;

    void unInstallBundle(Bundle bundle) throws FrameworkException;

    Bundle[] getBundles();

    void addBundleListener(BundleListener listener);

    <T> ServiceReference<T> registerService(String key, T service, ServiceMetadata metadata);

    <T> List<ServiceReference<T>> getService(String key);
}
