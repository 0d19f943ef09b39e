/*
 * Global debug switch and log tag constants.
 */
package com.dx.jxc.common;

/*
 * 全局配置信息
 */
public class AppConfig {
    public static final boolean DEBUG_ENABLE = true;    //调试允许
    public static final String DEBUG_TAG = "DXXL";      //调试TAG
}
