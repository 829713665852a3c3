/*
 * Checks that the event dispatcher and the service registry drop exactly the listeners and
 * services whose classes a given bundle's loader defined, matched by that loader's deploy id.
 * bundleObject copies RecordingListener's class file into a folder named after the deploy id. It
 * then loads the class through a new BundleClassLoader tagged with that id. The last test runs
 * registrations and removals on several threads at once and checks by count that no reference is
 * lost.
 */
package com.taobao.pandora.framework.core.service.impl;

import static com.taobao.pandora.framework.core.BundleDirs.copyClasses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taobao.middleware.logger.Level;
import com.taobao.pandora.framework.api.BundleEvent;
import com.taobao.pandora.framework.api.BundleEventType;
import com.taobao.pandora.framework.api.BundleListener;
import com.taobao.pandora.framework.api.ServiceReference;
import com.taobao.pandora.framework.core.config.JavaArgumentsConfig;
import com.taobao.pandora.framework.core.domain.FrameworkImpl;
import com.taobao.pandora.framework.core.loader.BundleClassLoader;
import com.taobao.pandora.framework.core.util.LoggerInit;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testbundle.Recorder;
import testbundle.RecordingListener;

/** The event dispatcher and the service registry drop what a bundle's loader defined. */
class RemovalByBundleTest {

    @TempDir
    File tmp;

    /** A RecordingListener defined by a bundle loader of that deploy id. */
    private Object bundleObject(String deployId) throws Exception {
        // Each deploy id gets its own folder and loader, so objects of two ids never share a
        // defining loader.
        copyClasses(new File(tmp, deployId), RecordingListener.class);
        BundleClassLoader loader = new BundleClassLoader(new URL[] { new File(tmp, deployId).toURI().toURL() });
        // The id set here is the one later passed to removeBundleListeners and
        // rejectBundleServiceReferences.
        loader.setDeployId(deployId);
        return loader.loadClass(RecordingListener.class.getName()).newInstance();
    }

    @Test
    void dispatcherSkipsAThrowingListenerAndDropsABundlesListeners() throws Exception {
        // CALLS is static and outlives tests, so it is emptied before anything is recorded.
        Recorder.CALLS.clear();
        EventDispatcherServiceImpl dispatcher = new EventDispatcherServiceImpl();
        // A listener from the test class path that throws; the dispatcher has to go on to the next
        // listener despite it.
        dispatcher.addBundleListener(event -> {
            throw new IllegalStateException("listener fails");
        });
        dispatcher.addBundleListener((BundleListener) bundleObject("dispatch"));
        BundleEvent event = new BundleEvent(BundleEventType.START, new FrameworkImpl());
        // 1, not 2: only the bundle listener that ran without throwing is counted.
        assertEquals(1, dispatcher.notifyEvent(event));
        assertEquals(1, dispatcher.removeBundleListeners("dispatch"));
        // Only the bundle's listener was removed; the lambda stays but still throws, so this
        // notification counts 0.
        assertEquals(0, dispatcher.notifyEvent(event));
        // One record from the first notification only. "pandora-framework" is the id a new
        // FrameworkImpl reports, and true means the context class loader during the call was the
        // listener's own bundle loader.
        assertEquals(Arrays.asList("START pandora-framework:true"), Recorder.CALLS);
    }

    @Test
    void registryDropsABundlesServices() throws Exception {
        ServiceReferenceServiceImpl registry = new ServiceReferenceServiceImpl();
        Object service = bundleObject("refs");
        // "both" gets the bundle service and a plain String, "bundle-only" gets only the bundle
        // service, and a null name is refused with null.
        registry.registerServiceReference("both", service, null);
        registry.registerServiceReference("both", "plain", null);
        registry.registerServiceReference("bundle-only", service, null);
        assertNull(registry.registerServiceReference(null, service, null));
        // 2 counts the bundle service under "both" and under "bundle-only"; the String is not of a
        // bundle loader's class and stays.
        assertEquals(2, registry.rejectBundleServiceReferences("refs"));
        List<ServiceReference<String>> left = registry.getServiceReferenceList("both");
        assertEquals(1, left.size());
        assertEquals("plain", left.get(0).getService());
        // A name whose references were all dropped reads as an empty list.
        assertTrue(registry.getServiceReferenceList("bundle-only").isEmpty());
    }

    @Test
    void registryKeepsEveryReferenceWhileBundlesComeAndGo() throws Exception {
        ServiceReferenceServiceImpl registry = new ServiceReferenceServiceImpl();
        Object busy = bundleObject("busy");
        // Without the log's writes between them, the threads meet in the registry far more often.
        LoggerInit.getLogger().setLevel(Level.ERROR);
        // Six threads for six tasks: four register the busy service under one shared name, and two
        // keep adding and removing services of their own bundles.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        List<Future<?>> tasks = new ArrayList<Future<?>>();
        for (int t = 0; t < 4; t++) {
            tasks.add(pool.submit(() -> {
                for (int i = 0; i < 20000; i++) {
                    registry.registerServiceReference("shared", busy, null);
                }
            }));
        }
        for (String deployId : new String[] { "other", "third" }) {
            Object service = bundleObject(deployId);
            tasks.add(pool.submit(() -> {
                for (int i = 0; i < 20000; i++) {
                    registry.registerServiceReference(deployId + i, service, null);
                    // Each round adds one reference for this bundle and removes it at once, so
                    // exactly 1 must be rejected every time while other threads write.
                    assertEquals(1, registry.rejectBundleServiceReferences(deployId));
                }
            }));
        }
        try {
            for (Future<?> task : tasks) {
                // get rethrows a task's failed assertion or exception wrapped in
                // ExecutionException, which fails the test.
                task.get();
            }
        } finally {
            pool.shutdown();
            // Restores the level named by the JavaArgumentsConfig.LOGGING_LEVEL system property,
            // even when a task failed.
            LoggerInit.getLogger().setLevel(Level.codeOf(System.getProperty(JavaArgumentsConfig.LOGGING_LEVEL)));
        }
        // 4 threads times 20000 registrations give 80000; a smaller count would mean concurrent
        // registrations were lost.
        assertEquals(80000, registry.rejectBundleServiceReferences("busy"));
    }
}
