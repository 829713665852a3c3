/*
 * Framework error codes, each exposed with a fixed prefix: DUPLICATE_DEPLOY.getCode() returns
 * "PANDORA_FRAMEWORK-0001", while the code field holds only the bare digits.
 */
package com.taobao.pandora.framework.core.util;

public enum ErrorCode {
    DUPLICATE_DEPLOY("0001"),
    CONFIG_FILE_NOT_FOUND("0002"),
    EXPORT_JAR_NOT_FOUND("0003"),
    FAILED_EXPORT_CLASS("0004"),
    FAILED_EXECUTE_BUNDLE_LISTENER("0005"),
    FAILED_INITIAL_ACTIVATOR("0006"),
    UNSUPPORT_DEPLOY_TYPE("0007");

    final String code;

    private ErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return "PANDORA_FRAMEWORK-" + this.code;
    }
}
