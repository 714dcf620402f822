/*
 * Bulk emptiness check: it returns true when called with no arguments or when any argument is null
 * or empty.
 */
package com.chinaums.commondhjt.utils;

/***
 * 扩展的textUtils提供批量处理，例如传入多个参数，有一个为空，就返回true
 */
public class TextUtils {

    public static boolean isEmpty(String ... strs) {
        if(strs.length == 0){
            return true;
        }
        boolean result = false;
        for (int i=0;i<strs.length;i++){
            // Once result is true it stays true, e.g. ("a", "", "b") returns true, and the loop
            // still visits every argument.
            if (result || oneIsEmpty(strs[i])) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    private static boolean oneIsEmpty(String str){
        // Android's check: true for null or length 0; whitespace-only strings count as non-empty.
        return android.text.TextUtils.isEmpty(str);
    }
}
