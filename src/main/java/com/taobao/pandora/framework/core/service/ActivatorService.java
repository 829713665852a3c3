/*
 * Contract for keeping one activator per deploy id: register creates and stores it, reject drops
 * it, and executeActivatorEvent calls the callback that matches a lifecycle event.
 */
package com.taobao.pandora.framework.core.service;

import com.taobao.pandora.framework.api.BundleActivator;
import com.taobao.pandora.framework.api.FrameworkContext;
import com.taobao.pandora.framework.api.FrameworkException;

public interface ActivatorService {

    void registerBundleActivator(String deployId) throws FrameworkException;

    BundleActivator rejectBundleActivator(String deployId);

    void executeActivatorEvent(String deployId, ActivatorEventEnum eventType, FrameworkContext frameworkContext) throws FrameworkException;

}
