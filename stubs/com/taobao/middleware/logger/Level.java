/*
 * Stand-in for the logging library's Level, which can't be had here: the levels the framework
 * names, each handed on to a java.util.logging level.
 */
package com.taobao.middleware.logger;

public enum Level {
    DEBUG(java.util.logging.Level.FINE),
    INFO(java.util.logging.Level.INFO),
    WARN(java.util.logging.Level.WARNING),
    ERROR(java.util.logging.Level.SEVERE);

    final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }

    /**
     * The level of that name in any case; null or an unknown name gives INFO.
     */
    public static Level codeOf(String name) {
        for (Level level : values()) {
            if (level.name().equalsIgnoreCase(name)) {
                return level;
            }
        }
        return INFO;
    }
}
