/*
 * Contract for a registry of service references: register one under a key with its metadata, list
 * them by service name, and drop all of a bundle's references.
 */
package com.taobao.pandora.framework.core.service;

import com.taobao.pandora.framework.api.ServiceMetadata;
import com.taobao.pandora.framework.api.ServiceReference;

import java.util.List;

public interface ServiceReferenceService {

    <T> ServiceReference<T> registerServiceReference(String key, T service, ServiceMetadata metadata);

    <T> List<ServiceReference<T>> getServiceReferenceList(String serviceName);

    int rejectBundleServiceReferences(String deployId);

}
