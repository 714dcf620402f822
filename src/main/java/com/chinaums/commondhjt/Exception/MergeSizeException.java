package com.chinaums.commondhjt.Exception;

public class MergeSizeException extends Exception {
    public MergeSizeException() {
        super("合单数量不能少于2单");
    }
}
