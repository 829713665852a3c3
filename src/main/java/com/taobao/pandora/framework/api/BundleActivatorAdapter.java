/*
 * Gives every callback an empty body, so a subclass overrides only the stages it needs.
 * beforeResovling keeps the interface's spelling, so an override must use that exact name. Since
 * no body throws, these callbacks never cause an install or uninstall to fail.
 */
package com.taobao.pandora.framework.api;

/**
 * Does nothing; the activator of a bundle that names none.
 */
public class BundleActivatorAdapter implements BundleActivator {

    public void afterInstalled(FrameworkContext context) throws FrameworkException {
    }

    public void beforeResovling(FrameworkContext context) throws FrameworkException {
    }

    public void afterResolved(FrameworkContext context) throws FrameworkException {
    }

    public void beforeStarting(FrameworkContext context) throws FrameworkException {
    }

    public void afterStarted(FrameworkContext context) throws FrameworkException {
    }

    public void beforeStopping(FrameworkContext context) throws FrameworkException {
    }

    public void afterStopped(FrameworkContext context) throws FrameworkException {
    }
}
