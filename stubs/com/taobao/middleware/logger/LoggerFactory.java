/*
 * Stand-in for the logging library's LoggerFactory, which can't be had here.
 */
package com.taobao.middleware.logger;

public class LoggerFactory {

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }
}
