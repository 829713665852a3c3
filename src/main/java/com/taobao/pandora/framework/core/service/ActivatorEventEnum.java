/*
 * Lifecycle points at which a bundle's activator callbacks get called.
 */
package com.taobao.pandora.framework.core.service;

public enum ActivatorEventEnum {
    AFTER_INSTALLED, BEFORE_RESOLVING, AFTER_RESOLVED, BEFORE_STARTING, AFTER_STARTED, BEFORE_STOPPING, AFTER_STOPPED
}
