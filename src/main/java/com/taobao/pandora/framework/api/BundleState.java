/*
 * In the tests, install leaves a bundle RESOLVED and uninstall leaves it STOPPED.
 */
package com.taobao.pandora.framework.api;

public enum BundleState {
    UNINSTALLED, INSTALLED, RESOLVED, STARTED, STOPPED
}
