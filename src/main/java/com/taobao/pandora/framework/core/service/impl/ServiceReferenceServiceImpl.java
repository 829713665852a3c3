/*
 * Registers service instances under string keys and also indexes them by the deploy id of the
 * bundle the instance comes from, so a bundle's services can be withdrawn in one call.
 * registerServiceReference wraps an instance and its metadata in a new ServiceReference and
 * appends it to the key's list. When bundleClassLoaderService locates the instance's deploy id, it
 * appends the same reference to that id's list as well. getServiceReferenceList returns a typed
 * copy of a key's list, and rejectBundleServiceReferences takes an id's list out and removes each
 * of its references from the key lists. All three public methods and both get-or-create helpers
 * synchronize on the instance.
 */
package com.taobao.pandora.framework.core.service.impl;

import com.taobao.middleware.logger.Logger;
import com.taobao.pandora.framework.api.ServiceMetadata;
import com.taobao.pandora.framework.api.ServiceReference;
import com.taobao.pandora.framework.core.service.BundleClassLoaderService;
import com.taobao.pandora.framework.core.service.ServiceReferenceService;
import com.taobao.pandora.framework.core.util.LoggerInit;
import com.taobao.pandora.framework.core.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceReferenceServiceImpl implements ServiceReferenceService {

    private static final Logger log = LoggerInit.getLogger();
    private static final String LOGGER_CONTEXT = "ServiceReferenceService";

    /**
     * Deploy id to the references registered from that bundle's instances; each entry is the same
     * object also held in a key list.
     */
    private Map<String, List<ServiceReference<?>>> bundleServiceReferenceCacheModel = new HashMap<String, List<ServiceReference<?>>>();
    /**
     * Key to references in registration order; several instances can share a key.
     */
    private Map<String, List<ServiceReference<?>>> keyServiceReferenceCacheModel = new HashMap<String, List<ServiceReference<?>>>();
    private BundleClassLoaderService bundleClassLoaderService = ServiceFactory
        .getService(BundleClassLoaderService.class);

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> ServiceReference<T> registerServiceReference(String key, T serviceInstance, ServiceMetadata metadata) {
        ServiceReference<T> serviceRef = null;
        // A null key registers nothing and returns null.
        if (key != null) {
            log.info(LOGGER_CONTEXT, "register service {} to {} with metadata {}", serviceInstance, key, metadata);
            List<ServiceReference<?>> serviceRefList = fetchServiceReferenceListByKeyName(key);
            // A new reference is made on every call, so registering the same instance twice yields
            // two entries, counted separately on removal.
            serviceRef = new ServiceReference<T>();
            serviceRef.setMetadata(metadata);
            serviceRef.setService(serviceInstance);
            serviceRefList.add(serviceRef);
            // An instance whose id cannot be located is indexed only by key, so
            // rejectBundleServiceReferences never removes it.
            String deployId = bundleClassLoaderService.locateDeployId(serviceInstance);
            if (deployId != null) {
                log.debug(LOGGER_CONTEXT, "register service from bundle {}", deployId);
                List<ServiceReference<?>> bundleServiceRefList = fetchServiceReferenceListByDeployId(deployId);
                bundleServiceRefList.add(serviceRef);
            }
            log.info(LOGGER_CONTEXT, "registered service {} to {} ", serviceInstance, key);
        }
        return serviceRef;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> List<ServiceReference<T>> getServiceReferenceList(String key) {
        if (key != null) {
            // The lookup goes through the get-or-create helper, so asking for an unknown key
            // stores an empty list under it and the caller gets the empty list below.
            List<ServiceReference<?>> serviceRefList = fetchServiceReferenceListByKeyName(key);
            if (serviceRefList != null && !serviceRefList.isEmpty()) {
                // Callers get a new list, so adding or removing on it leaves the registry
                // unchanged; the cast is unchecked and relies on the caller naming the type
                // registered under the key.
                List<ServiceReference<T>> resultList = new ArrayList<ServiceReference<T>>();
                for (ServiceReference<?> serviceReference : serviceRefList) {
                    resultList.add((ServiceReference<T>) serviceReference);
                }
                return resultList;
            }
        }
        return Collections.emptyList();
    }

    @Override
    public synchronized int rejectBundleServiceReferences(String deployId) {
        int count = 0;
        if (deployId != null) {
            log.info(LOGGER_CONTEXT, "remove bundle {} ServiceReference.", deployId);
            // Taking the id's list out first makes a repeat call for the same id return 0.
            List<ServiceReference<?>> bundleServiceRefList = bundleServiceReferenceCacheModel.remove(deployId);
            if (bundleServiceRefList != null) {
                for (ServiceReference<?> serviceReference : bundleServiceRefList) {
                    String removedKey = null;// 标示是否需要删除key
                    // A reference does not record its key, so every key list is scanned for each
                    // one; the count grows only when List.remove actually dropped an equal entry.
                    for (Map.Entry<String, List<ServiceReference<?>>> entry : keyServiceReferenceCacheModel.entrySet()) {
                        if (entry.getValue() != null) {
                            if (entry.getValue().remove(serviceReference)) {
                                count++;
                                log.debug(LOGGER_CONTEXT, "remove key {} service reference {} with metadata {}",
                                    entry.getKey(), serviceReference.getService(), serviceReference.getMetadata());
                            }
                            if (entry.getValue().isEmpty()) {
                                removedKey = entry.getKey();
                            }
                        }
                    }
                    // The map is changed only after the entrySet loop ends, since removing from a
                    // HashMap while iterating it with a for-each loop throws
                    // ConcurrentModificationException.
                    if (removedKey != null) {
                        keyServiceReferenceCacheModel.remove(removedKey);
                        log.debug(LOGGER_CONTEXT, "remove key {}", removedKey);
                    }
                }
                log.info(LOGGER_CONTEXT, "removed bundle {}'s {} ServiceReferences.", deployId, count);
            }
        }
        return count;
    }

    /**
     * The get-or-create runs under the instance lock, so concurrent callers for a new deployId
     * share one list. The public methods hold the same lock while they use the returned list.
     */
    private synchronized List<ServiceReference<?>> fetchServiceReferenceListByDeployId(String deployId) {
        List<ServiceReference<?>> bundleServiceRefList = bundleServiceReferenceCacheModel.get(deployId);
        if (bundleServiceRefList == null) {
            bundleServiceRefList = new ArrayList<ServiceReference<?>>();
            bundleServiceReferenceCacheModel.put(deployId, bundleServiceRefList);
        }
        return bundleServiceRefList;
    }

    /**
     * Same get-or-create as the deploy-id helper, keyed by service key; it never returns null,
     * which registerServiceReference relies on when it appends.
     */
    private synchronized List<ServiceReference<?>> fetchServiceReferenceListByKeyName(String key) {
        List<ServiceReference<?>> serviceRefList = keyServiceReferenceCacheModel.get(key);
        if (serviceRefList == null) {
            serviceRefList = new ArrayList<ServiceReference<?>>();
            keyServiceReferenceCacheModel.put(key, serviceRefList);
        }
        return serviceRefList;
    }

}
