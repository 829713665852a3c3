/*
 * Empty type passed along with a registered service; it carries no data.
 */
package com.taobao.pandora.framework.api;

public class ServiceMetadata {
}
