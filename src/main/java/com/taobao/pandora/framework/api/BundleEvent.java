/*
 * Immutable pair of what changed and which bundle changed; the bundle can be the framework itself.
 */
package com.taobao.pandora.framework.api;

public class BundleEvent {

    private final BundleEventType type;
    private final Bundle          bundle;

    public BundleEvent(BundleEventType type, Bundle bundle) {
        this.type = type;
        this.bundle = bundle;
    }

    public BundleEventType getType() {
        return type;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
