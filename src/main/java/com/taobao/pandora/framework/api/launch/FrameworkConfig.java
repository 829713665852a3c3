/*
 * Empty configuration type; it holds no settings.
 */
package com.taobao.pandora.framework.api.launch;

public class FrameworkConfig {
}
