/*
 * Names the system property that FrameworkImpl.init reads to set the logging level.
 */
package com.taobao.pandora.framework.core.config;

public interface JavaArgumentsConfig {

  String LOGGING_LEVEL = "pandoraframework.logging.level";

}
