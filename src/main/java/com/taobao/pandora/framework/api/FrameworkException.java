/*
 * The API's one checked exception; install uses it to refuse a missing, plain or incomplete bundle
 * directory.
 */
package com.taobao.pandora.framework.api;

public class FrameworkException extends Exception {

    private static final long serialVersionUID = 1L;

    public FrameworkException(String message) {
        super(message);
    }

    public FrameworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public FrameworkException(Throwable cause) {
        super(cause);
    }
}
