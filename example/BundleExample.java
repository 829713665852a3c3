/*
 * Drives the framework from the command line with one concurrent map in two roles: the shared
 * class service stores each offered class in it by binary name, and the bundle class loader
 * service takes the same map as its class cache, so whatever the service stores the loaders can
 * find. Both are wired before the framework is created. A printing listener is added before start
 * so the framework's own events are shown too. Each argument is then tried as a bundle location,
 * the shared class names are printed, and the framework is stopped.
 */
import com.taobao.pandora.api.service.sharedclass.SharedClassService;
import com.taobao.pandora.framework.api.Bundle;
import com.taobao.pandora.framework.api.BundleEvent;
import com.taobao.pandora.framework.api.BundleListener;
import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.domain.FrameworkImpl;
import com.taobao.pandora.framework.core.service.BundleClassLoaderService;
import com.taobao.pandora.framework.core.util.ServiceFactory;
import com.taobao.pandora.framework.core.util.SharedClassServiceHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the framework's caller: hands in the shared class service, starts the framework, installs
 * each bundle directory given on the command line, then stops the framework.
 */
public class BundleExample {

    public static void main(String[] args) throws FrameworkException {
        final Map<String, Class<?>> sharedClasses = new ConcurrentHashMap<String, Class<?>>();
        SharedClassServiceHolder.setInstance(new SharedClassService() {
            public Class<?> putIfAbsent(String moduleName, Class<?> clazz) {
                // The moduleName argument is ignored. putIfAbsent keeps the first class offered
                // under a name and returns it to any later caller, or null when the name was new.
                return sharedClasses.putIfAbsent(clazz.getName(), clazz);
            }
        });
        // Set before start and before any install, in the same order the test helper BundleDirs
        // uses.
        ServiceFactory.getService(BundleClassLoaderService.class).setClassCache(sharedClasses);

        FrameworkImpl framework = new FrameworkImpl();
        framework.getContext().addBundleListener(new BundleListener() {
            public void bundleChanged(BundleEvent event) {
                Bundle bundle = event.getBundle();
                System.out.println("event " + event.getType() + " " + bundle.getId() + " " + bundle.getState());
            }
        });
        framework.start();

        for (String location : args) {
            // A refused location is printed and the loop moves on to the next argument; any other
            // exception still ends the run.
            try {
                Bundle bundle = framework.getContext().installBundle(location);
                System.out.println("installed " + bundle.getId() + " " + bundle.getVersion() + " " + bundle.getState());
            } catch (FrameworkException ex) {
                System.out.println("refused " + location + ": " + ex.getMessage());
            }
        }

        System.out.println("shared classes: " + sharedClasses.keySet());
        // The tests show stop leaves installed bundles STOPPED and the bundle list empty.
        framework.stop();
    }
}
