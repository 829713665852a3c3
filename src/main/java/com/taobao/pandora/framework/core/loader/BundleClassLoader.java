/*
 * Loads classes for one deployed bundle by trying a fixed series of sources instead of plain
 * parent-first delegation, each resolver returning null on a miss so the next one is tried. Its
 * collaborators are injected through setters after construction: the biz, J2SE and framework
 * loaders, the import lists and a shared class map. Any of these left null turns its step into a
 * no-op. Resources come from URLClassLoader's normal lookup first, with the biz loader as fallback
 * for single lookups and merged in for enumerations. loadClass is synchronized on the loader, so
 * class lookups for one bundle run one at a time.
 */
package com.taobao.pandora.framework.core.loader;

import com.taobao.middleware.logger.Logger;
import com.taobao.pandora.framework.core.util.LoggerInit;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BundleClassLoader extends URLClassLoader {
  private static final Logger         log           = LoggerInit.getLogger();
  private static final String         LOGGER_CONTEXT = "BundleClassLoader";

  /**
   * Used here only to tag debug log lines.
   */
  private String                      deployId;
  private ClassLoader                 bizClassLoader;
  private ClassLoader                 j2seClassLoader;
  private ClassLoader                 frameworkClassLoader;
  private List<String>                importPackageList;
  private List<String>                importClassList;
  /**
   * Name-to-class map consulted before the import lists and the bundle's own URLs; when it is null
   * that step is skipped.
   */
  private Map<String, Class<?>> classCache;

  public BundleClassLoader(URL[] urls) {
    super(urls);
  }

  @Override
  protected synchronized Class<?> loadClass(String name, boolean resolve)
      throws ClassNotFoundException {
    // The first non-null result wins. For example, a class named in importClassList that also sits
    // in the bundle's jars is served by the biz loader, and the bundle's copy is never defined.
    // Classes that are not imported are found in the bundle's own URLs before the biz loader is
    // asked.
    log.debug(LOGGER_CONTEXT, "{} want load class: {}", new Object[] { deployId, name });
    Class<?> clazz = null;
    // 按顺序查找,看是否找得到定义
    // resolveLoaded->resolveBootstrap->resolveFrameworkClass
    // ->resolveShared->resolveImportClass->resolveImportPackage
    // ->resolveClassPath->resolveBiz->resolveSystemClass
    clazz = resolveLoaded(name);
    logClassLoadedPhase("resolveLoaded", clazz, deployId);
    if (clazz == null) {
      clazz = resolveBootstrap(name);
      logClassLoadedPhase("resolveBootstrap", clazz, deployId);
    }
    if (clazz == null) {
      clazz = resolveFrameworkClass(name);
      logClassLoadedPhase("resolveFrameworkClass", clazz, deployId);
    }
    if (clazz == null) {
      clazz = resolveShared(name);
      logClassLoadedPhase("resolveShared", clazz, deployId);
    }
    if (clazz == null) {
      clazz = resolveImportClass(name);
      logClassLoadedPhase("resolveImportClass", clazz, deployId);
    }
    if (clazz == null) {
      clazz = resolveImportPackage(name);
      logClassLoadedPhase("resolveImportPackage", clazz, deployId);
    }
    if (clazz == null) {
      clazz = resolveClassPath(name);
      logClassLoadedPhase("resolveClassPath", clazz, deployId);
    }
    if (clazz == null) {
      clazz = resolveBiz(name);
      logClassLoadedPhase("resolveBiz", clazz, deployId);
    }
    if (clazz == null) {
      clazz = resolveSystemClass(name);
      logClassLoadedPhase("resolveSystemClass", clazz, deployId);
    }
    if (clazz == null) {
      log.debug(LOGGER_CONTEXT, "{} can not loaded class: {}", new Object[] {
          deployId, name });
      // Reached only after all nine steps miss.
      throw new ClassNotFoundException(name);
    }

    // 需要解决类的所有引用
    if (resolve) {
      // Links the class only when the caller asks for resolution.
      resolveClass(clazz);
    }
    return clazz;
  }

  private void logClassLoadedPhase(String phase, Class<?> clazz, String deployId) {
    // Misses are never logged here because clazz is null, and the lookups are skipped entirely
    // when debug is off.
    if (phase == null || clazz == null || deployId == null|| !log.isDebugEnabled()) {
      return;
    }
    // Stays at this text when there is no code source location, as with JDK classes from the
    // bootstrap loader.
    String position = "unknow";
    if (clazz.getProtectionDomain() != null && clazz.getProtectionDomain().getCodeSource() != null
        && clazz.getProtectionDomain().getCodeSource().getLocation() != null) {
      position = clazz.getProtectionDomain().getCodeSource().getLocation().toString();
    }
    log.debug(LOGGER_CONTEXT, "{} in phase {} loaded class: {} @ {}", new Object[] {
        deployId, phase, clazz.getName(), position });
  }

  @Override
  public URL getResource(String name) {
    log.debug(LOGGER_CONTEXT, "{} want get resource: {}", new Object[] { deployId,
        name });
    // super.getResource uses URLClassLoader's usual parent-then-own-URLs search; the biz loader is
    // consulted only when that finds nothing.
    URL url = super.getResource(name);
    if (url == null && bizClassLoader != null) {
      url = bizClassLoader.getResource(name);
    }
    log.debug(LOGGER_CONTEXT, "{} get resource from url: {}", new Object[] {
        deployId, url });
    return url;
  }

  @Override
  public Enumeration<URL> getResources(String name) throws IOException {
    log.debug(LOGGER_CONTEXT, "{} want get resources: {}", new Object[] { deployId,
        name });
    // Slot 1 stays null when no biz loader is set.
    Enumeration<URL> tmp[] = new Enumeration[2];
    tmp[0] = super.getResources(name);
    if (bizClassLoader != null) {
      tmp[1] = bizClassLoader.getResources(name);
    }
    log.debug(LOGGER_CONTEXT, "{} get resources from urls: {}", new Object[] {
        deployId, tmp });
    return new CompoundEnumeration<URL>(tmp);
  }

  /**
   * Exact name match only; a biz loader miss falls through to return null.
   */
  private Class<?> resolveImportClass(String name) {
    if (importClassList != null && !importClassList.isEmpty() && bizClassLoader != null) {
      for (String className : importClassList) {
        if (StringUtils.equals(name, className)) {
          try {
            return bizClassLoader.loadClass(name);
          } catch (ClassNotFoundException e) {
          }
        }
      }
    }
    return null;
  }

  private Class<?> resolveImportPackage(String name) {
    if (importPackageList != null && !importPackageList.isEmpty() && bizClassLoader != null) {
      for (String packageName : importPackageList) {
        // "*" imports every class. Otherwise this is a plain prefix test, so an entry "com.a" also
        // matches "com.abc.X".
        if ("*".equals(packageName)||name.startsWith(packageName)) {
          try {
            return bizClassLoader.loadClass(name);
          } catch (ClassNotFoundException e) {
          }
        }
      }
    }
    return null;
  }

  private Class<?> resolveFrameworkClass(String name) {
    // Only names with this prefix go to the framework loader; a miss returns null and the chain
    // continues.
    if (frameworkClassLoader != null && name.startsWith("com.taobao.pandora.framework")) {
      try {
        return frameworkClassLoader.loadClass(name);
      } catch (ClassNotFoundException e) {
        return null;
      }
    }
    return null;
  }

  private Class<?> resolveShared(String name) {
    if (classCache != null) {
      return classCache.get(name);
    }
    return null;
  }

  private Class<?> resolveClassPath(String name) {
    try {
      // findClass searches only this loader's URLs, bypassing the parent delegation that
      // super.loadClass would do.
      return findClass(name);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  private Class<?> resolveSystemClass(String name) {
    try {
      // Last resort: the system class loader.
      return findSystemClass(name);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  private Class<?> resolveBiz(String name) {
    if (bizClassLoader != null) {
      try {
        return bizClassLoader.loadClass(name);
      } catch (ClassNotFoundException e) {
        return null;
      }
    }
    return null;
  }

  private Class<?> resolveBootstrap(String name) {
    if (j2seClassLoader != null) {
      try {
        return j2seClassLoader.loadClass(name);
      } catch (ClassNotFoundException e) {
        return null;
      }
    }
    return null;
  }

  private Class<?> resolveLoaded(String name) {
    // Returns a class the JVM already recorded for this loader, so repeat requests skip the whole
    // chain.
    return findLoadedClass(name);
  }

  public void setDeployId(String deployId) {
    this.deployId = deployId;
  }

  public void setBizClassLoader(ClassLoader bizClassLoader) {
    this.bizClassLoader = bizClassLoader;
  }

  public void setJ2seClassLoader(ClassLoader j2seClassLoader) {
    this.j2seClassLoader = j2seClassLoader;
  }

  public void setFrameworkClassLoader(ClassLoader frameworkClassLoader) {
    this.frameworkClassLoader = frameworkClassLoader;
  }

  public void setImportPackageList(List<String> importPackageList) {
    this.importPackageList = importPackageList;
  }

  public void setImportClassList(List<String> importClassList) {
    this.importClassList = importClassList;
  }

  public String getDeployId() {
    return deployId;
  }

  public void setClassCache(Map<String, Class<?>> classCache) {
    this.classCache = classCache;
  }
}
