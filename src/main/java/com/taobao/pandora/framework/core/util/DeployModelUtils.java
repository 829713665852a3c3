/*
 * Static helpers that validate deploy locations and turn a deployment directory into a DeployInfo.
 * convert checks the path itself, then probes the child names held in DeployInfoService's
 * CLASSES_DIR, CONF_DIR, LIB_DIR and VERSION_PROPERTIES_FILE constants. checkUri maps a URI scheme
 * to one of DeployInfoService's deploy-type constants, and the methods share no state.
 */
package com.taobao.pandora.framework.core.util;

import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.domain.DeployInfo;
import com.taobao.pandora.framework.core.service.DeployInfoService;

import java.io.File;
import java.net.URI;

public class DeployModelUtils {
    /**
     * Checks run in the order null, existence, kind, so the message names the first failing
     * condition; an existing regular file gives "path is not directory.".
     */
    public static final void checkPathDir(File path) throws FrameworkException {
        if (path == null) {
            throw new FrameworkException("path is null.");
        }

        if (!path.exists()) {
            throw new FrameworkException("path is not exist.");
        }

        if (!path.isDirectory()) {
            throw new FrameworkException("path is not directory.");
        }

    }

    /**
     * Both checkers resolve the name against dir and require the right kind, so a directory with
     * the wanted name makes checkFileExist false, and vice versa.
     */
    public static final boolean checkDirExist(File dir, String dirName) {
        File file = new File(dir, dirName);
        return file.exists() && file.isDirectory();
    }

    public static final boolean checkFileExist(File dir, String fileName) {
        File file = new File(dir, fileName);
        return file.exists() && file.isFile();
    }

    public static final DeployInfo convert(File path) {
        if (path != null && path.exists() && path.isDirectory()) {
            DeployInfo di = new DeployInfo();
            // The id is only the directory's last name element: /apps/deploy/foo gives "foo".
            di.setId(path.getName());
            di.setDeployDir(path);

            // Each optional part is set only if it exists as the expected kind; otherwise its
            // setter is skipped and the DeployInfo keeps its own default.
            File classesDir = new File(path, DeployInfoService.CLASSES_DIR);
            if (classesDir.exists() && classesDir.isDirectory()) {
                di.setClassesDir(classesDir);
            }

            File confDir = new File(path, DeployInfoService.CONF_DIR);
            if (confDir.exists() && confDir.isDirectory()) {
                di.setConfDir(confDir);
            }

            File libDir = new File(path, DeployInfoService.LIB_DIR);
            if (libDir.exists() && libDir.isDirectory()) {
                di.setLibDir(libDir);
            }

            File versionFile = new File(path, DeployInfoService.VERSION_PROPERTIES_FILE);
            if (versionFile.exists() && versionFile.isFile()) {
                di.setVersionFile(versionFile);
            }

            return di;
        } else {
            return null;
        }
    }

    /**
     * Returns DeployInfoService.HTTP_DEPLOY for "http" and FILE_DEPLOY for "file". The match is
     * case-sensitive, so "HTTP" is rejected.
     */
    public static final int checkUri(URI uri) throws FrameworkException {
        if (uri == null) {
            throw new FrameworkException("uri is null");
        } else {
            String scheme = uri.getScheme();
            if ("http".equals(scheme)) {
                return DeployInfoService.HTTP_DEPLOY;
            } else if ("file".equals(scheme)) {
                return DeployInfoService.FILE_DEPLOY;
            } else {
                throw new FrameworkException("uri just support http & file.");
            }
        }
    }
}
