package com.taobao.pandora.framework.core;

import com.taobao.pandora.framework.core.service.BundleClassLoaderService;
import com.taobao.pandora.framework.core.util.ServiceFactory;
import com.taobao.pandora.framework.core.util.SharedClassServiceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Builds bundle directories for the tests. Loading it plays the caller's part once for the JVM: the
 * shared class service and the shared class map, before any bundle is installed.
 */
public final class BundleDirs {

    public static final Map<String, Class<?>> SHARED = new ConcurrentHashMap<String, Class<?>>();

    static {
        SharedClassServiceHolder.setInstance((moduleName, clazz) -> SHARED.putIfAbsent(clazz.getName(), clazz));
        ServiceFactory.getService(BundleClassLoaderService.class).setClassCache(SHARED);
    }

    /** parent/name with version 1.0 and priority 1, and each further pair of path and content. */
    public static File bundle(File parent, String name, String... files) throws IOException {
        File dir = new File(parent, name);
        write(new File(dir, "version.properties"), "version=1.0");
        write(new File(dir, "conf/priority.properties"), "priority=1");
        for (int i = 0; i < files.length; i += 2) {
            write(new File(dir, files[i]), files[i + 1]);
        }
        return dir;
    }

    /** Copies the class files of the test classes into a classes directory. */
    public static void copyClasses(File classesDir, Class<?>... classes) throws IOException {
        for (Class<?> clazz : classes) {
            FileUtils.writeByteArrayToFile(new File(classesDir, path(clazz)), bytes(clazz));
        }
    }

    public static void jar(File jarFile, Class<?>... classes) throws IOException {
        jarFile.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile))) {
            for (Class<?> clazz : classes) {
                out.putNextEntry(new ZipEntry(path(clazz)));
                out.write(bytes(clazz));
            }
        }
    }

    public static void write(File file, String content) throws IOException {
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    }

    private static String path(Class<?> clazz) {
        return clazz.getName().replace('.', '/') + ".class";
    }

    private static byte[] bytes(Class<?> clazz) throws IOException {
        try (InputStream in = BundleDirs.class.getClassLoader().getResourceAsStream(path(clazz))) {
            return IOUtils.toByteArray(in);
        }
    }
}
