/*
 * Contract for registering bundle listeners, sending an event to them, and removing the listeners
 * of one deploy id.
 */
package com.taobao.pandora.framework.core.service;

import com.taobao.pandora.framework.api.BundleEvent;
import com.taobao.pandora.framework.api.BundleListener;

public interface EventDispatcherService {

    boolean addBundleListener(BundleListener listener);

    int notifyEvent(BundleEvent event);

    int removeBundleListeners(String deployId);
}
