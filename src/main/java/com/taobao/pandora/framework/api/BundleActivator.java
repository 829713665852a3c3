package com.taobao.pandora.framework.api;

/**
 * Lifecycle callbacks of one bundle, each run with the bundle's class loader as the context class
 * loader.
 */
public interface BundleActivator {

    void afterInstalled(FrameworkContext context) throws FrameworkException;

    void beforeResovling(FrameworkContext context) throws FrameworkException;

    void afterResolved(FrameworkContext context) throws FrameworkException;

    void beforeStarting(FrameworkContext context) throws FrameworkException;

    void afterStarted(FrameworkContext context) throws FrameworkException;

    void beforeStopping(FrameworkContext context) throws FrameworkException;

    void afterStopped(FrameworkContext context) throws FrameworkException;
}
