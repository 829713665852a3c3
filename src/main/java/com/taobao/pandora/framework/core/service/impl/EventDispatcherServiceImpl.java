/*
 * Keeps every added bundle listener in one ordered list for dispatch, and also groups listeners by
 * deploy id so they can be dropped together. addBundleListener appends to the list and, when
 * bundleClassLoaderService locates an id for the listener, also to that id's group. notifyEvent
 * walks the flat list in add order. removeBundleListeners takes an id's group out of the map and
 * removes each member from the flat list. A listener whose id is null when added stays in the flat
 * list and is never reached by removeBundleListeners.
 */
package com.taobao.pandora.framework.core.service.impl;

import com.taobao.middleware.logger.Logger;
import com.taobao.pandora.framework.api.BundleEvent;
import com.taobao.pandora.framework.api.BundleListener;
import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.service.BundleClassLoaderService;
import com.taobao.pandora.framework.core.service.EventDispatcherService;
import com.taobao.pandora.framework.core.util.ErrorCode;
import com.taobao.pandora.framework.core.util.LoggerInit;
import com.taobao.pandora.framework.core.util.ServiceFactory;
import com.taobao.pandora.framework.core.util.TcclAction;
import com.taobao.pandora.framework.core.util.TcclExecuteTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventDispatcherServiceImpl implements EventDispatcherService {

    private static final Logger log = LoggerInit.getLogger();
    private static final String LOGGER_CONTEXT = "EventDispatcherService";

    /**
     * Every accepted listener, in add order; this is the list notifyEvent iterates. A listener
     * added twice appears twice and is notified twice.
     */
    private List<BundleListener> bundleListenerList = new ArrayList<BundleListener>();
    /**
     * Deploy id to the listeners added under it; a subset of bundleListenerList, used only by
     * removeBundleListeners.
     */
    private Map<String, List<BundleListener>> bundleCacheModel = new HashMap<String, List<BundleListener>>();
    private BundleClassLoaderService bundleClassLoaderService = ServiceFactory
        .getService(BundleClassLoaderService.class);

    @Override
    public boolean addBundleListener(BundleListener listener) {
        boolean result = false;
        if (listener != null) {
            result = bundleListenerList.add(listener);
            // A null id does not undo the add: the listener is still notified, but no id group
            // holds it.
            String deployId = bundleClassLoaderService.locateDeployId(listener);
            if (result) {
                if (deployId != null) {
                    log.info(LOGGER_CONTEXT, "add bundle {}'s listener {}", deployId, listener.getClass().getName());
                    // Get-or-create, so the first listener of a bundle starts its group and later
                    // ones append to it.
                    List<BundleListener> list = bundleCacheModel.get(deployId);
                    if (list == null) {
                        list = new ArrayList<BundleListener>();
                        bundleCacheModel.put(deployId, list);
                    }
                    list.add(listener);
                } else {
                    log.warn(LOGGER_CONTEXT, "can not locate listener {}'s bundle.", listener.getClass().getName());
                }
            }
        }
        return result;
    }

    @Override
    public int notifyEvent(final BundleEvent event) {
        log.debug(LOGGER_CONTEXT, "notify event: {}", event);
        int count = 0;
        if (!bundleListenerList.isEmpty()) {
            for (final BundleListener bl : bundleListenerList) {
                // The id is resolved again for each listener on each event, and is used only in
                // the debug log below.
                String deployId = bundleClassLoaderService.locateDeployId(bl);
                // The listener's own class loader is handed to TcclExecuteTemplate for the
                // duration of the callback.
                ClassLoader tccl = bl.getClass().getClassLoader();
                try {
                    TcclExecuteTemplate.execute(tccl, new TcclAction<Void>() {
                        @Override
                        public Void run() throws FrameworkException {
                            // Any Throwable from the listener, Errors included, is wrapped so the
                            // outer catch can log it and the loop can continue; a failing listener
                            // does not stop the later ones.
                            try {
                                bl.bundleChanged(event);
                                return null;
                            } catch (Throwable ex) {
                                throw new FrameworkException(ex);
                            }
                        }
                    });
                    // Only listeners that returned normally are counted, e.g. three listeners with
                    // one throwing gives 2.
                    count++;
                    log.debug(LOGGER_CONTEXT, "notify bundle {}\'s listener {}.", deployId, bl.getClass().getName());
                } catch (FrameworkException ex) {
                    log.error(LOGGER_CONTEXT, ErrorCode.FAILED_EXECUTE_BUNDLE_LISTENER.getCode(),
                        "notify listener " + bl.getClass().getName() + " got exception", ex);
                }
            }
            log.info(LOGGER_CONTEXT, "notify event to {} listeners.", count);
        }
        return count;
    }

    @Override
    public int removeBundleListeners(String deployId) {
        int count = 0;
        if (deployId != null) {
            log.info("[EventDispatcherService] remove bundle {}'s listeners.", deployId);
            // The group leaves the map first, so a second call for the same id finds nothing and
            // returns 0.
            List<BundleListener> bundleListeners = bundleCacheModel.remove(deployId);
            if (bundleListeners != null) {
                for (BundleListener bl : bundleListeners) {
                    // List.remove drops the first equal entry, so the count reflects listeners
                    // that were actually still in the flat list.
                    if (bundleListenerList.remove(bl)) {
                        count++;
                        log.debug("[EventDispatcherService] remove bundle {} listener: {}", deployId, bl.getClass()
                            .getName());
                    }
                }
                log.info("[EventDispatcherService] removed bundle {}'s {} listeners.", deployId, count);
            }
        }
        return count;
    }

}
