/*
 * Contract for registering bundle sources by URI under a deploy id and for finding, listing and
 * removing those deployments; the constants name parts of a bundle's layout.
 */
package com.taobao.pandora.framework.core.service;

import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.domain.DeployInfo;

import java.net.URI;
import java.util.List;

public interface DeployInfoService {

    String VERSION_PROPERTIES_FILE = "version.properties";
    String CONF_DIR                = "conf";
    String LIB_DIR                 = "lib";
    String CLASSES_DIR             = "classes";

    /**
     * Source kinds compared with the result of DeployModelUtils.checkUri; the implementation
     * handles only FILE_DEPLOY.
     */
    int HTTP_DEPLOY = 0;
    int FILE_DEPLOY = 1;

    String deployBundle(URI uri) throws FrameworkException;

    DeployInfo undeployBundle(String deployId);

    DeployInfo findDeployInfo(String deployId);

    List<String> listDeployInfoId();

}
