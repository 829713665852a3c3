/*
 * Kinds of change sent to listeners; uninstalling a bundle fires STOP.
 */
package com.taobao.pandora.framework.api;

public enum BundleEventType {
    INSTALL, RESOLVE, START, STOP
}
