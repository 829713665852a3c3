/*
 * Holds the one "pandora.framework" logger and configures it at most once; getLogger returns it
 * even before configuration.
 */
package com.taobao.pandora.framework.core.util;

import com.taobao.middleware.logger.Level;
import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoggerInit {
    private static final AtomicBoolean inited = new AtomicBoolean(false);
    private static final Logger logger = LoggerFactory.getLogger("pandora.framework");

    public static final Logger getLogger() {
        return logger;
    }

    public static void initLogger(String level) {
        // compareAndSet lets only the first call, across all threads, apply its level and
        // appender; later calls with another level are ignored.
        if (inited.compareAndSet(false, true)) {
            logger.setLevel(Level.codeOf(level));
            logger.activateAppender("pandora", "pandora-framework.log", "GBK");
            logger.setAdditivity(false);
        }

    }
}
