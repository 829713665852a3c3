/*
 * Records each event as its type and its bundle's id, such as "START pandora-framework", with
 * Recorder's loader flag appended.
 */
package testbundle;

import com.taobao.pandora.framework.api.BundleEvent;
import com.taobao.pandora.framework.api.BundleListener;

public class RecordingListener implements BundleListener {
    public void bundleChanged(BundleEvent event) {
        Recorder.record(this, event.getType() + " " + event.getBundle().getId());
    }
}
