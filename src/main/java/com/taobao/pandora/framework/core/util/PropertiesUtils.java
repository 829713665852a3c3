/*
 * Reads either one property value or a whole file's text, returning null when the file is null or
 * missing and rethrowing read failures as RuntimeException.
 */
package com.taobao.pandora.framework.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class PropertiesUtils {
    public static final String readValue(File file, String keyName) {
        String value = null;
        // A null key also returns null without opening the file, as does a key absent from the
        // file.
        if (file != null && file.exists() && keyName != null) {
            InputStream in = null;

            try {
                in = new FileInputStream(file);
                Properties prop = new Properties();
                prop.load(in);
                value = prop.getProperty(keyName);
            } catch (IOException ex) {
                throw new RuntimeException("read properties file failed.", ex);
            } finally {
                // Close errors are swallowed so they never hide the value already read or the
                // wrapped load failure.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore close failure
                    } finally {
                        in = null;
                    }
                }

            }

            return value;
        } else {
            return value;
        }
    }

    public static final String readContent(File file) {
        if (file != null && file.exists()) {
            try {
                // The one-argument commons-io call decodes with the platform default charset.
                return FileUtils.readFileToString(file);
            } catch (IOException ex) {
                throw new RuntimeException("read file content failed.", ex);
            }
        } else {
            return null;
        }
    }
}
