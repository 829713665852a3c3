/*
 * Stand-in for the logging library's Logger, which can't be had here: the calls the framework
 * makes, handed on to java.util.logging. "{}" in a format takes the next argument, and a
 * Throwable as the last argument is logged as the cause.
 */
package com.taobao.middleware.logger;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class Logger {

    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void debug(String context, String format, Object... args) {
        log(java.util.logging.Level.FINE, context, null, format, args);
    }

    public void info(String context, String format, Object... args) {
        log(java.util.logging.Level.INFO, context, null, format, args);
    }

    public void warn(String context, String format, Object... args) {
        log(java.util.logging.Level.WARNING, context, null, format, args);
    }

    public void error(String context, String errorCode, String format, Object... args) {
        log(java.util.logging.Level.SEVERE, context, errorCode, format, args);
    }

    public void error(String errorCode, String message) {
        log(java.util.logging.Level.SEVERE, null, errorCode, message);
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(java.util.logging.Level.FINE);
    }

    public void setLevel(Level level) {
        delegate.setLevel(level.julLevel);
    }

    /**
     * Writes this logger's records to <user home>/logs/<folder>/<fileName> in that encoding.
     */
    public void activateAppender(String folder, String fileName, String encoding) {
        File dir = new File(new File(System.getProperty("user.home"), "logs"), folder);
        dir.mkdirs();
        try {
            FileHandler handler = new FileHandler(new File(dir, fileName).getPath(), true);
            handler.setEncoding(encoding);
            handler.setFormatter(new SimpleFormatter());
            delegate.addHandler(handler);
        } catch (IOException ex) {
            throw new IllegalStateException("can not open log file in " + dir, ex);
        }
    }

    public void setAdditivity(boolean additivity) {
        delegate.setUseParentHandlers(additivity);
    }

    private void log(java.util.logging.Level level, String context, String errorCode, String format,
                     Object... args) {
        if (!delegate.isLoggable(level)) {
            return;
        }
        StringBuilder message = new StringBuilder();
        if (context != null) {
            message.append('[').append(context).append("] ");
        }
        if (errorCode != null) {
            message.append(errorCode).append(' ');
        }
        int next = 0;
        int from = 0;
        int at;
        String text = String.valueOf(format);
        while ((at = text.indexOf("{}", from)) >= 0 && next < args.length) {
            message.append(text, from, at).append(args[next++]);
            from = at + 2;
        }
        message.append(text.substring(from));
        LogRecord record = new LogRecord(level, message.toString());
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            record.setThrown((Throwable) args[args.length - 1]);
        }
        record.setLoggerName(delegate.getName());
        delegate.log(record);
    }
}
