/*
 * Builds Android-log-backed loggers tagged with a class or string name: debug messages go out at
 * info level only while RunningModel.isDebugEnabled is true, and every other level always logs.
 */
package com.newland.umsswipe.log;

import android.util.Log;

public class DeviceLoggerFactory {

    /**
     * 根据类名取得logger
     * @param clazz 类
     * @return logger
     */
    public static final MyDeviceLogger getLogger(Class clazz){
        // The tag is the fully qualified class name.
        return getLogger(clazz.getName());
    }

    /**
     * 根据标签名取得logger
     * @param name  标签名
     * @return logger
     */
    public static final MyDeviceLogger getLogger(final String name){
        // Each call returns a new logger object; two loggers with the same name share nothing but
        // the tag text.
        return new MyDeviceLogger(){
            private String tag = name;
            @Override
            public void debug(String msg) {
                // The flag is read on each call, so changing it takes effect for loggers already
                // created.
                if(RunningModel.isDebugEnabled){
                    Log.i(tag,msg);
                }
            }

            @Override
            public void debug(String msg, Throwable throwable) {
                if(RunningModel.isDebugEnabled){
                    Log.i(tag,msg,throwable);
                }
            }

            @Override
            public void error(String msg) {
                Log.e(tag,msg);
            }

            @Override
            public void error(String msg, Throwable throwable) {
                Log.e(tag,msg,throwable);
            }

            @Override
            public void info(String msg) {
                Log.i(tag,msg);
            }

            @Override
            public void info(String msg, Throwable throwable) {
                Log.i(tag,msg,throwable);
            }

            @Override
            public void warn(String msg) {
                Log.w(tag,msg);
            }

            @Override
            public void warn(String msg, Throwable throwable) {
                Log.w(tag,msg,throwable);
            }
        };
    }
}
