/*
 * Throws IllegalStateException on every event, so it never completes a notification.
 */
package testbundle;

import com.taobao.pandora.framework.api.BundleEvent;
import com.taobao.pandora.framework.api.BundleListener;

public class ThrowingListener implements BundleListener {
    public void bundleChanged(BundleEvent event) {
        throw new IllegalStateException("listener fails");
    }
}
