/*
 * A plain holder with getters and setters only; nothing here reads files or checks values. The
 * export lists name what a bundle puts into the shared class map, and the import lists name what
 * it takes from the caller's class loader. The tests show the import lists take effect only when
 * useBizClassLoader is true.
 */
package com.taobao.pandora.framework.core.domain;

import java.util.List;

/**
 * A bundle's settings, read from its version.properties and conf/*.properties.
 */
public class ConfigInfo {

  private String       id;
  /**
   * Read from version.properties; install refuses a directory that lacks that file.
   */
  private String       version;
  /**
   * Read from conf/priority.properties; install refuses a bundle that lacks that file.
   */
  private int          priority;
  /**
   * In the tests, conf/export.properties keys jar, package and classes fill these lists.
   * jar=exp.jar exports Jarred from lib/exp.jar, package=testbundle.pkg exports Packaged from
   * lib/pkg.jar, and each exported class enters the shared map defined by this bundle's loader.
   */
  private List<String> exportJars;
  private List<String> exportPackages;
  private List<String> exportClasses;
  private List<String> optionalPackages;
  private List<String> optionalClasses;
  /**
   * Written from import.classes in conf/import.properties; when useBizClassLoader is false, the
   * bundle still defines its own copy of those classes.
   */
  private List<String> importPackages;
  private List<String> importClasses;
  /**
   * Defaults to false. When true, imported names resolve in the caller's loader, which is the
   * application loader in the tests.
   */
  private boolean      useBizClassLoader;
  /**
   * Taken from conf/activator.properties; a name padded with spaces and a newline still installs,
   * while a name that matches no class fails the install.
   */
  private String       activatorClassName;

  public void setId(String id) {
    this.id = id;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public List<String> getExportJars() {
    return exportJars;
  }

  public void setExportJars(List<String> exportJars) {
    this.exportJars = exportJars;
  }

  public List<String> getExportPackages() {
    return exportPackages;
  }

  public void setExportPackages(List<String> exportPackages) {
    this.exportPackages = exportPackages;
  }

  public List<String> getExportClasses() {
    return exportClasses;
  }

  public void setExportClasses(List<String> exportClasses) {
    this.exportClasses = exportClasses;
  }

  public List<String> getOptionalPackages() {
    return optionalPackages;
  }

  public void setOptionalPackages(List<String> optionalPackages) {
    this.optionalPackages = optionalPackages;
  }

  public List<String> getOptionalClasses() {
    return optionalClasses;
  }

  public void setOptionalClasses(List<String> optionalClasses) {
    this.optionalClasses = optionalClasses;
  }

  public List<String> getImportPackages() {
    return importPackages;
  }

  public void setImportPackages(List<String> importPackages) {
    this.importPackages = importPackages;
  }

  public List<String> getImportClasses() {
    return importClasses;
  }

  public void setImportClasses(List<String> importClasses) {
    this.importClasses = importClasses;
  }

  public boolean isUseBizClassLoader() {
    return useBizClassLoader;
  }

  public void setUseBizClassLoader(boolean useBizClassLoader) {
    this.useBizClassLoader = useBizClassLoader;
  }

  public String getActivatorClassName() {
    return activatorClassName;
  }

  public void setActivatorClassName(String activatorClassName) {
    this.activatorClassName = activatorClassName;
  }
}
