/*
 * Lists the class names inside a jar by walking its entries and turning each .class entry path
 * into a dotted name. Null, missing or non-.jar files yield an empty list rather than an error. An
 * IOException while opening or reading stops the walk and returns what was collected, so a failed
 * read looks like a jar with fewer classes.
 */
package com.taobao.pandora.framework.core.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang.StringUtils;

public class JarFileUtils {
    public static final List<String> listClass(File jarFile) {
        List<String> classList = new ArrayList<>();
        if (jarFile != null && jarFile.exists()) {
            // Only the file name suffix is checked, and the match is case-sensitive, so "lib.JAR"
            // returns an empty list.
            if (!jarFile.getName().endsWith(".jar")) {
                return classList;
            } else {
                JarFile jar = null;

                try {
                    jar = new JarFile(jarFile);
                    Enumeration<JarEntry> enumeration = jar.entries();
                    if (enumeration != null) {
                        while(enumeration.hasMoreElements()) {
                            JarEntry entry = enumeration.nextElement();
                            if (entry.getName().endsWith(".class")) {
                                // Strips the suffix and swaps separators: "com/acme/Foo$Bar.class"
                                // becomes "com.acme.Foo$Bar", so nested classes keep their $.
                                String clazzPath = entry.getName().substring(0, entry.getName().length() - ".class".length());
                                classList.add(StringUtils.replaceChars(clazzPath, "/", "."));
                            }
                        }
                    }
                } catch (IOException e) {
                    // unreadable jar: return whatever was collected
                } finally {
                    if (jar != null) {
                        try {
                            jar.close();
                        } catch (IOException e1) {
                            // ignore close failure
                        } finally {
                            jar = null;
                        }
                    }

                }

                return classList;
            }
        } else {
            return classList;
        }
    }
}
