package com.newland.umsswipe.log;

/**
 * 运行模式：是否输出调试日志
 */
public class RunningModel {

    public static boolean isDebugEnabled = false;
}
