package com.chinaums.commondhjt.Exception;

public class ContextNullException extends Exception {
    public ContextNullException() {
        super("context为空，请先初始化");
    }
}
