package com.taobao.pandora.framework.core.domain;

import com.taobao.pandora.framework.core.util.DeployModelUtils;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;

/**
 * Where a deployed bundle lies: its directory and the parts of it that exist.
 */
public class DeployInfo {

  private String id;
  private File   deployDir;
  private File   classesDir;
  private File   confDir;
  private File   libDir;
  private File   versionFile;
  private URI    source;

  /**
   * The file of that name in conf/, or null when it does not exist.
   */
  public File getConfigFile(String name) {
    if (confDir == null || !DeployModelUtils.checkFileExist(confDir, name)) {
      return null;
    }
    return new File(confDir, name);
  }

  /**
   * The files in lib/ whose name ends with "." + extension; empty, never null, without lib/.
   */
  public File[] getLibFiles(final String extension) {
    File[] files = libDir == null ? null : libDir.listFiles(new FileFilter() {
      public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith("." + extension);
      }
    });
    return files == null ? new File[0] : files;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setDeployDir(File deployDir) {
    this.deployDir = deployDir;
  }

  public File getClassesDir() {
    return classesDir;
  }

  public void setClassesDir(File classesDir) {
    this.classesDir = classesDir;
  }

  public void setConfDir(File confDir) {
    this.confDir = confDir;
  }

  public void setLibDir(File libDir) {
    this.libDir = libDir;
  }

  public File getVersionFile() {
    return versionFile;
  }

  public void setVersionFile(File versionFile) {
    this.versionFile = versionFile;
  }

  public void setSource(URI source) {
    this.source = source;
  }
}
