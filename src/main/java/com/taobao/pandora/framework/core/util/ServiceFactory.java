/*
 * Caches one ServiceLoader provider per type, found via this class's loader; synchronization stops
 * concurrent first calls from loading twice.
 */
package com.taobao.pandora.framework.core.util;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public class ServiceFactory {
    private static Map<Class<?>, Object> map = new HashMap<>();

    public static final synchronized <T> T getService(Class<T> clazz) {
        Object instance = map.get(clazz);
        if (instance == null) {
            ServiceLoader<T> loader = ServiceLoader.load(clazz, ServiceFactory.class.getClassLoader());
            // Takes the first provider found; with none, next() throws NoSuchElementException and
            // nothing is cached.
            map.put(clazz, loader.iterator().next());
        }

        return (T) map.get(clazz);
    }
}
