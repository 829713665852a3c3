/*
 * Mutable pair of a service and its metadata, returned by registerService and listed by
 * getService; either field stays null until set.
 */
package com.taobao.pandora.framework.api;

public class ServiceReference<T> {

    private T               service;
    private ServiceMetadata metadata;

    public T getService() {
        return service;
    }

    public void setService(T service) {
        this.service = service;
    }

    public ServiceMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(ServiceMetadata metadata) {
        this.metadata = metadata;
    }
}
