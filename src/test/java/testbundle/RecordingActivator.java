/*
 * Each callback appends its own name to Recorder.CALLS along with whether the context class loader
 * was this class's defining loader. A test can thus check both the order of lifecycle calls and
 * the loader set around each one. afterResolved records before it registers, so its entry comes
 * first.
 */
package testbundle;

import com.taobao.pandora.framework.api.BundleActivator;
import com.taobao.pandora.framework.api.FrameworkContext;
import com.taobao.pandora.framework.api.ServiceMetadata;

/** Records each callback, and registers itself as the service "recording" once resolved. */
public class RecordingActivator implements BundleActivator {
    public void afterInstalled(FrameworkContext context) { Recorder.record(this, "afterInstalled"); }
    public void beforeResovling(FrameworkContext context) { Recorder.record(this, "beforeResovling"); }
    public void afterResolved(FrameworkContext context) {
        Recorder.record(this, "afterResolved");
        context.registerService("recording", this, new ServiceMetadata());
    }
    public void beforeStarting(FrameworkContext context) { Recorder.record(this, "beforeStarting"); }
    public void afterStarted(FrameworkContext context) { Recorder.record(this, "afterStarted"); }
    public void beforeStopping(FrameworkContext context) { Recorder.record(this, "beforeStopping"); }
    public void afterStopped(FrameworkContext context) { Recorder.record(this, "afterStopped"); }
}
