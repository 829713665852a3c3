/*
 * Loads a bundle's exported classes through the bundle's class loader and publishes them to the
 * shared export cache, following the bundle's config. exportClassToCache looks up deploy info,
 * config and class loader for a deploy id, then collects class names from three sources in turn:
 * explicit export classes, every class in named export jars, and every class under named export
 * packages. Each name goes to exportClass2Cache, which loads it and hands it to
 * ExportClassUtils.export2Cache. A load or export failure aborts the whole call unless the class
 * is listed as optional or starts with an optional package string.
 */
package com.taobao.pandora.framework.core.service.impl;

import com.taobao.middleware.logger.Logger;
import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.domain.ConfigInfo;
import com.taobao.pandora.framework.core.domain.DeployInfo;
import com.taobao.pandora.framework.core.loader.BundleClassLoader;
import com.taobao.pandora.framework.core.service.BundleClassLoaderService;
import com.taobao.pandora.framework.core.service.ConfigInfoService;
import com.taobao.pandora.framework.core.service.DeployInfoService;
import com.taobao.pandora.framework.core.service.ExportClassService;
import com.taobao.pandora.framework.core.util.ErrorCode;
import com.taobao.pandora.framework.core.util.ExportClassUtils;
import com.taobao.pandora.framework.core.util.JarFileUtils;
import com.taobao.pandora.framework.core.util.LoggerInit;
import com.taobao.pandora.framework.core.util.ServiceFactory;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportClassServiceImpl implements ExportClassService {

    private static final Logger log = LoggerInit.getLogger();
    private static final String LOGGER_CONTEXT = "ExportClassService";

    private DeployInfoService deployInfoService = ServiceFactory.getService(DeployInfoService.class);
    private ConfigInfoService configInfoService = ServiceFactory.getService(ConfigInfoService.class);
    private BundleClassLoaderService bundleClassLoaderService = ServiceFactory
        .getService(BundleClassLoaderService.class);

    @Override
    public int exportClassToCache(String deployId) throws FrameworkException {
        log.info(LOGGER_CONTEXT, "bundle {} export class", deployId);
        int totalNum = 0;
        // deployInfo and configInfo are dereferenced below without checks, so the id must already
        // be known to those services.
        DeployInfo deployInfo = deployInfoService.findDeployInfo(deployId);
        ConfigInfo configInfo = configInfoService.findConfigInfo(deployId);
        BundleClassLoader bcl = bundleClassLoaderService.findBundleClassLoader(deployId);
        // 第一步：先处理显式export类
        for (String clazz : configInfo.getExportClasses()) {
            // Each call adds 1 on success and 0 for a skipped optional class, so totalNum counts
            // classes that loaded and reached the cache call.
            totalNum += exportClass2Cache(deployId, bcl, clazz, configInfo.getOptionalClasses(),
                configInfo.getOptionalPackages());
        }
        // 第二步：处理export jar
        File[] jars = deployInfo.getLibFiles("jar");
        // Indexed by bare file name so export jar entries can match by name alone; two lib files
        // with the same name keep the last one seen.
        Map<String, File> jarsMap = new HashMap<String, File>();
        for (File file : jars) {
            jarsMap.put(file.getName(), file);
        }
        for (String jarName : configInfo.getExportJars()) {
            File jar = jarsMap.get(jarName);
            // A configured export jar that is not among the lib files is fatal rather than
            // skipped.
            if (jar == null) {
                log.error(LOGGER_CONTEXT, ErrorCode.EXPORT_JAR_NOT_FOUND.getCode(),
                    "bundle {} can not find export jar: {}", deployId, jarName);
                throw new FrameworkException(deployId + " can not find export jar: " + jarName);
            }
            // Every class JarFileUtils lists in the jar is exported, with the same optional rules
            // applied to each class.
            List<String> classList = JarFileUtils.listClass(jar);
            for (String clazz : classList) {
                totalNum += exportClass2Cache(deployId, bcl, clazz, configInfo.getOptionalClasses(),
                    configInfo.getOptionalPackages());
            }
        }
        // 第三步：处理export package
        for (String packName : configInfo.getExportPackages()) {
            // Each export package rescans all lib jars, so a class matching two packages, or also
            // exported explicitly or by jar, is passed in again and counted again.
            for (File file : jars) {
                List<String> classList = JarFileUtils.listClass(file);
                for (String clazz : classList) {
                    // The package and its subpackages match; "com.foo" does not match "com.foobar.X".
                    if (clazz.startsWith(packName + ".")) {
                        totalNum += exportClass2Cache(deployId, bcl, clazz, configInfo.getOptionalClasses(),
                            configInfo.getOptionalPackages());
                    }
                }
            }
        }
        return totalNum;
    }

    /**
     * Returns 1 when the class loaded and export2Cache returned, whether or not a class was
     * already cached under that name. Returns 0 only when a failure hit an optional class, and
     * throws for any other failure.
     */
    private int exportClass2Cache(String deployId, BundleClassLoader classLoader, String className,
                                  List<String> optionalClassList, List<String> optionalPackageList)
                                                                                                   throws FrameworkException {
        int count = 0;
        try {
            Class<?> cls = classLoader.loadClass(className);
            // A non-null result is a class already held for this name; the call is still counted,
            // and only a warning naming that class's loader is logged.
            Class<?> oldCls = ExportClassUtils.export2Cache(deployId, cls);
            if (oldCls == null) {
                log.debug(LOGGER_CONTEXT, "bundle {} export {}", deployId, className);
            } else {
                log.warn(LOGGER_CONTEXT, "bundle {} failed export {}, exported by {}", deployId, className,
                    oldCls.getClassLoader());
            }
            count++;
        } catch (Throwable ex) {// 捕获到任何异常、错误，都认为export类失败
            log.debug(LOGGER_CONTEXT, "bundle " + deployId + " export " + className + " got exception.", ex);
            // Optional if the exact name is listed, or if the name starts with any optional
            // package string; this is a plain prefix test, e.g. "com.foo" covers both
            // "com.foo.Bar" and "com.foobar.Baz".
            boolean optional = optionalClassList.contains(className);
            if (!optional) {
                for (String packName : optionalPackageList) {
                    if (className.startsWith(packName)) {
                        optional = true;
                        break;
                    }
                }
            }
            if (!optional) {
                log.error(LOGGER_CONTEXT, ErrorCode.FAILED_EXPORT_CLASS.getCode(), "bundle {} failed export {}",
                    deployId, className);
                // The caught Throwable is kept as the cause, so the load or cache error survives
                // in the stack trace.
                throw new FrameworkException("bundle " + deployId + " failed export class: " + className, ex);
            } else {
                log.debug(LOGGER_CONTEXT, "bundle {} failed export {}, but it is optional, who care ?", deployId,
                    className);
            }
        }
        return count;
    }

}
