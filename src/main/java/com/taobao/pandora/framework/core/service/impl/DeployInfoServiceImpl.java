/*
 * Registers bundle sources by URI and keeps their DeployInfo keyed by deploy id. Only file URIs
 * that point to a directory are accepted: the directory's name becomes the deploy id, and
 * DeployModelUtils.convert builds the info from its contents. Every other source ends in a
 * FrameworkException. The other bundle services look up the stored info through findDeployInfo.
 */
package com.taobao.pandora.framework.core.service.impl;

import com.taobao.middleware.logger.Logger;
import com.taobao.pandora.framework.api.FrameworkException;
import com.taobao.pandora.framework.core.domain.DeployInfo;
import com.taobao.pandora.framework.core.service.DeployInfoService;
import com.taobao.pandora.framework.core.util.DeployModelUtils;
import com.taobao.pandora.framework.core.util.ErrorCode;
import com.taobao.pandora.framework.core.util.LoggerInit;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DeployInfoServiceImpl implements DeployInfoService {

    private static final Logger                  log            = LoggerInit.getLogger();

    private static final String                  LOGGER_CONTEXT = "DeployInfoService";

    /**
     * Maps each deploy id to its deployment info; the duplicate check in deployBundle guards
     * against deploying the same directory name twice.
     */
    private ConcurrentHashMap<String, DeployInfo> cachedModel    = new ConcurrentHashMap<String, DeployInfo>();

    public DeployInfoServiceImpl() {

    }

    @Override
    public String deployBundle(final URI uri) throws FrameworkException {
        log.info(LOGGER_CONTEXT, "deploy source uri {}", uri);

        int source = DeployModelUtils.checkUri(uri);
        DeployInfo di = null;
        // Any other source kind, including HTTP_DEPLOY, leaves di null and is rejected below.
        if (source == FILE_DEPLOY) {
            // A malformed URL is swallowed and leaves di null, so it is reported as an unsupported
            // deploy type.
            try {
                File sourceFile = FileUtils.toFile(uri.toURL());
                // A plain file, as opposed to a directory, is not deployed, and di stays null.
                if (sourceFile.isDirectory()) {
                    log.debug(LOGGER_CONTEXT, "deploy source directory {}", sourceFile);

                    // The directory name is the id, so two directories with the same name in
                    // different places cannot both be deployed; the second fails here.
                    String deployId = sourceFile.getName();
                    if (findDeployInfo(deployId) != null) {
                        String message = deployId + " already deployed.";
                        log.error(ErrorCode.DUPLICATE_DEPLOY.getCode(), message);
                        throw new FrameworkException(message);
                    }
                    di = DeployModelUtils.convert(sourceFile);
                }
            } catch (MalformedURLException ex) {
            }
        }

        if (di == null) {
            log.error(ErrorCode.UNSUPPORT_DEPLOY_TYPE.getCode(), "can not support deploy type:" + uri);
            throw new FrameworkException("can not support deploy type");
        }

        di.setSource(uri);
        // The entry is keyed by the id held in the converted DeployInfo, not by the directory name
        // computed above.
        cachedModel.put(di.getId(), di);
        log.debug(LOGGER_CONTEXT, "bundle deployed deploy info:\n {}", di);
        return di.getId();
    }

    @Override
    public DeployInfo undeployBundle(String deployId) {
        // Goes through findDeployInfo, so a null or unknown id returns null without touching the
        // map.
        DeployInfo di = findDeployInfo(deployId);

        if (di != null) {
            log.info(LOGGER_CONTEXT, "undeploy bundle {}'s DeployInfo.", deployId);
            return cachedModel.remove(deployId);
        }
        return null;
    }

    @Override
    public DeployInfo findDeployInfo(String deployId) {
        if (deployId != null) {
            return cachedModel.get(deployId);
        }
        return null;
    }

    @Override
    public List<String> listDeployInfoId() {
        // A copy of the keys at call time; later deploys or undeploys do not change the returned
        // list.
        return new ArrayList<String>(cachedModel.keySet());
    }
}
