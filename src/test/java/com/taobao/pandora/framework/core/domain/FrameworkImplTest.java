/*
 * Each test gets a fresh, started FrameworkImpl whose context logs each event as "TYPE id" into
 * events. Setup clears that list after start so the framework's own start events are not counted,
 * and it also clears Recorder.CALLS, which the activator and listener assertions read. Teardown
 * stops the framework and empties the JVM-wide shared class map. Bundle directories are built
 * under a JUnit temporary directory with BundleDirs.
 */
package com.taobao.pandora.framework.core.domain;

import static com.taobao.pandora.framework.core.BundleDirs.bundle;
import static com.taobao.pandora.framework.core.BundleDirs.copyClasses;
import static com.taobao.pandora.framework.core.BundleDirs.jar;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taobao.pandora.framework.api.Bundle;
import com.taobao.pandora.framework.api.BundleEvent;
import com.taobao.pandora.framework.api.BundleListener;
import com.taobao.pandora.framework.api.BundleState;
import com.taobao.pandora.framework.api.FrameworkContext;
import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.api.ServiceReference;
import com.taobao.pandora.framework.core.BundleDirs;
import com.taobao.pandora.framework.core.config.JavaArgumentsConfig;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testbundle.Exported;
import testbundle.Jarred;
import testbundle.Recorder;
import testbundle.RecordingActivator;
import testbundle.RecordingListener;
import testbundle.ThrowingListener;
import testbundle.pkg.Packaged;

/** One test for each use of the framework, through FrameworkImpl and its context as a caller uses them. */
class FrameworkImplTest {

    @TempDir
    File                       tmp;
    /**
     * JUnit makes a new instance of the class for each test, so every test has its own framework;
     * the context is taken from it before start.
     */
    private FrameworkImpl      framework = new FrameworkImpl();
    private FrameworkContext   context   = framework.getContext();
    private final List<String> events    = new ArrayList<String>();

    @BeforeEach
    void start() throws FrameworkException {
        Recorder.CALLS.clear();
        // Added before start, so this listener is in place for every event the test causes.
        context.addBundleListener(event -> events.add(event.getType() + " " + event.getBundle().getId()));
        framework.start();
        // Drops the events of start itself, leaving only those caused by the test's own calls.
        events.clear();
    }

    @AfterEach
    void stop() throws FrameworkException {
        framework.stop();
        // SHARED lives for the whole JVM; clearing it keeps one test's exports from being found by
        // the next test.
        BundleDirs.SHARED.clear();
    }

    private File activatorBundle(String name) throws Exception {
        // The class name is padded with spaces and a newline, and install still succeeds with it.
        File dir = bundle(tmp, name, "conf/activator.properties", " testbundle.RecordingActivator \n");
        // Placed in the bundle's own classes/, so the bundle loader defines the activator, as
        // activatorLifecycle checks.
        copyClasses(new File(dir, "classes"), RecordingActivator.class);
        return dir;
    }

    @Test
    void frameworkLifecycle() throws Exception {
        // A separate instance, so its listener is in place before init and can catch the
        // framework's own INSTALL.
        FrameworkImpl other = new FrameworkImpl();
        List<String> seen = new ArrayList<String>();
        other.getContext().addBundleListener(e -> {
            // Keeps only events about the framework itself and records the state the framework has
            // at each one.
            if (e.getBundle() == other) {
                seen.add(e.getType() + " " + other.getState());
            }
        });
        assertEquals(BundleState.UNINSTALLED, other.getState());
        other.init();
        other.start();
        // The repeated start adds nothing: seen ends up with one START.
        other.start();
        Bundle bundle = other.getContext().installBundle(bundle(tmp, "lifecycle").getPath());
        other.stop();
        // The repeated stop likewise adds no second STOP.
        other.stop();
        assertEquals(Arrays.asList("INSTALL INSTALLED", "START STARTED", "STOP STOPPED"), seen);
        assertEquals(BundleState.STOPPED, bundle.getState());
        // Stopping the framework also moves its bundles to STOPPED and removes them from the list.
        assertEquals(0, other.getContext().getBundles().length);
        assertEquals("pandora-framework", other.getId());
        assertEquals("2.0.7", other.getVersion());
        // As a bundle, the framework loads classes through the same loader that defined
        // FrameworkImpl.
        assertSame(FrameworkImpl.class, other.loadClass(FrameworkImpl.class.getName()));
    }

    @Test
    void installFromDirectoryPath() throws Exception {
        // Refused cases: a path that does not exist, a plain file, a directory without
        // version.properties, and one without conf/priority.properties.
        assertThrows(FrameworkException.class, () -> context.installBundle(new File(tmp, "none").getPath()));
        File plain = new File(tmp, "plain");
        BundleDirs.write(plain, "x");
        assertThrows(FrameworkException.class, () -> context.installBundle(plain.getPath()));
        File noVersion = bundle(tmp, "noversion");
        new File(noVersion, "version.properties").delete();
        assertThrows(FrameworkException.class, () -> context.installBundle(noVersion.getPath()));
        File noPriority = bundle(tmp, "nopriority");
        new File(noPriority, "conf/priority.properties").delete();
        assertThrows(FrameworkException.class, () -> context.installBundle(noPriority.getPath()));

        // The parent directory's name contains a space and the install still works; the id is the
        // bundle directory's own name, "bypath".
        Bundle bundle = context.installBundle(bundle(new File(tmp, "my project"), "bypath").getPath());
        assertEquals("bypath", bundle.getId());
        assertEquals("1.0", bundle.getVersion());
        assertEquals(BundleState.RESOLVED, bundle.getState());
        assertTrue(Arrays.asList(context.getBundles()).contains(bundle));
        // Install fires INSTALL then RESOLVE and stops at RESOLVED; no START is fired for the
        // bundle.
        assertEquals(Arrays.asList("INSTALL bypath", "RESOLVE bypath"), events);
    }

    @Test
    void installByUri() throws Exception {
        // A null URI returns null instead of throwing.
        assertNull(context.installBundle((URI) null));
        // Non-file schemes are refused, as is a file URI that points to a plain file.
        assertThrows(FrameworkException.class, () -> context.installBundle(URI.create("http://localhost/byuri")));
        assertThrows(FrameworkException.class, () -> context.installBundle(URI.create("ftp://localhost/byuri")));
        File plain = new File(tmp, "plainfile");
        BundleDirs.write(plain, "x");
        assertThrows(FrameworkException.class, () -> context.installBundle(plain.toURI()));
        assertEquals("byuri", context.installBundle(bundle(tmp, "byuri").toURI()).getId());
        // A different directory with the same final name gives the same id, "byuri", so install
        // refuses it as a second bundle.
        File twin = bundle(new File(tmp, "other"), "byuri");
        assertThrows(FrameworkException.class, () -> context.installBundle(twin.toURI()));
    }

    @Test
    void activatorLifecycle() throws Exception {
        Bundle bundle = context.installBundle(activatorBundle("activated").getPath());
        // Install runs only the first three callbacks, in this order; no start callback runs.
        assertEquals(Arrays.asList("afterInstalled:true", "beforeResovling:true", "afterResolved:true"), Recorder.CALLS);
        // The service under "recording" is an object whose class the bundle's loader defined.
        assertSame(bundle.getClassLoader(), context.<Object> getService("recording").get(0).getService().getClass()
            .getClassLoader());
        // Uninstall adds beforeStopping and afterStopped, in that order.
        context.unInstallBundle(bundle);
        assertEquals(Arrays.asList("afterInstalled:true", "beforeResovling:true", "afterResolved:true",
            "beforeStopping:true", "afterStopped:true"), Recorder.CALLS);

        File broken = bundle(tmp, "brokenactivator", "conf/activator.properties", "testbundle.NoSuchActivator");
        // An activator name that matches no class fails the whole install.
        assertThrows(FrameworkException.class, () -> context.installBundle(broken.getPath()));
    }

    @Test
    void bundleClassLoading() throws Exception {
        File dir = bundle(tmp, "own", "classes/own.txt", "own");
        // BundleEvent is copied in too, so the bundle holds its own copy of a framework class.
        copyClasses(new File(dir, "classes"), Exported.class, BundleEvent.class);
        Bundle bundle = context.installBundle(dir.getPath());
        assertSame(bundle.getClassLoader(), bundle.loadClass(Exported.class.getName()).getClassLoader());
        assertSame(String.class, bundle.loadClass("java.lang.String"));
        // Despite the bundle's copy, the framework's BundleEvent is returned.
        assertSame(BundleEvent.class, bundle.loadClass(BundleEvent.class.getName()));
        // Recorder is not in the bundle directory, yet it resolves to the test's own class.
        assertSame(Recorder.class, bundle.loadClass(Recorder.class.getName()));
        // Resources come from the bundle's own classes directory.
        assertTrue(bundle.getClassLoader().getResource("own.txt").getPath().endsWith("own/classes/own.txt"));
    }

    @Test
    void exportToSharedCache() throws Exception {
        File dir = bundle(new File(tmp, "my project"), "exporter", "conf/export.properties",
            "classes=testbundle.Exported\njar=exp.jar\npackage=testbundle.pkg");
        copyClasses(new File(dir, "classes"), Exported.class);
        jar(new File(dir, "lib/exp.jar"), Jarred.class);
        jar(new File(dir, "lib/pkg.jar"), Packaged.class);
        Bundle exporter = context.installBundle(dir.getPath());
        // This bundle declares no imports, yet it gets the exporter's classes through the shared
        // map.
        Bundle user = context.installBundle(bundle(tmp, "user").getPath());
        for (Class<?> clazz : new Class<?>[] { Exported.class, Jarred.class, Packaged.class }) {
            Class<?> shared = BundleDirs.SHARED.get(clazz.getName());
            assertSame(exporter.getClassLoader(), shared.getClassLoader());
            assertSame(shared, user.loadClass(clazz.getName()));
        }
    }

    @Test
    void bundleListeners() throws Exception {
        File dir = bundle(tmp, "listening");
        copyClasses(new File(dir, "classes"), ThrowingListener.class, RecordingListener.class);
        Bundle bundle = context.installBundle(dir.getPath());
        // Added after the listening bundle installed, so these listeners see none of its install
        // events.
        context.addBundleListener((BundleListener) bundle.loadClass(ThrowingListener.class.getName()).newInstance());
        context.addBundleListener((BundleListener) bundle.loadClass(RecordingListener.class.getName()).newInstance());
        context.installBundle(bundle(tmp, "other").getPath());
        context.unInstallBundle(bundle);
        // By this point the listeners' bundle has been uninstalled; RecordingListener records
        // nothing for "late", while the test's own listener still sees it.
        context.installBundle(bundle(tmp, "late").getPath());
        // STOP for the listening bundle is still recorded, because it fires while these listeners
        // are still registered.
        assertEquals(Arrays.asList("INSTALL other:true", "RESOLVE other:true", "STOP listening:true"),
            Recorder.CALLS);
        assertTrue(events.contains("RESOLVE late"));
    }

    @Test
    void serviceRegistry() throws Exception {
        Bundle bundle = context.installBundle(activatorBundle("registering").getPath());
        List<ServiceReference<Object>> refs = context.getService("recording");
        assertEquals(1, refs.size());
        assertEquals(RecordingActivator.class.getName(), refs.get(0).getService().getClass().getName());
        context.unInstallBundle(bundle);
        // Uninstalling the bundle removes the service it registered.
        assertTrue(context.getService("recording").isEmpty());
    }

    @Test
    void uninstallAndList() throws Exception {
        File dir = activatorBundle("reinstalled");
        Bundle first = context.installBundle(dir.getPath());
        // Uninstall leaves the object STOPPED and takes it out of the list.
        context.unInstallBundle(first);
        assertEquals(BundleState.STOPPED, first.getState());
        assertArrayEquals(new Bundle[0], context.getBundles());
        // The same directory installs again as a new Bundle object.
        Bundle again = context.installBundle(dir.getPath());
        assertArrayEquals(new Bundle[] { again }, context.getBundles());
        // Uninstalling the stale first object again fires no event and leaves the new bundle
        // RESOLVED.
        context.unInstallBundle(first);
        assertEquals(Arrays.asList("INSTALL reinstalled", "RESOLVE reinstalled", "STOP reinstalled",
            "INSTALL reinstalled", "RESOLVE reinstalled"), events);
        assertEquals(BundleState.RESOLVED, again.getState());
    }

    @Test
    void frameworkLog() throws Exception {
        // Expects the JVM to be started with the logging level property set to debug; the test
        // fails otherwise.
        assertEquals("debug", System.getProperty(JavaArgumentsConfig.LOGGING_LEVEL));
        File dir = bundle(tmp, "logged");
        context.installBundle(dir.getPath());
        File log = new File(System.getProperty("user.home"), "logs/pandora/pandora-framework.log");
        // The framework log lies under the user's home directory, is read as GBK, and must contain
        // the bundle directory's path.
        assertTrue(FileUtils.readFileToString(log, "GBK").contains("deploy source directory " + dir.getPath()));
    }
}
