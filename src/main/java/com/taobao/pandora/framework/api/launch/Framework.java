/*
 * The framework is itself a bundle; the tests show a second start or stop fires no further event.
 */
package com.taobao.pandora.framework.api.launch;

import com.taobao.pandora.framework.api.Bundle;
import com.taobao.pandora.framework.api.FrameworkException;

public interface Framework extends Bundle {

    void init() throws FrameworkException;

    void start() throws FrameworkException;

    void stop() throws FrameworkException;
}
