package com.chinaums.commondhjt.Exception;

public class NoShopIdException extends Exception {
    public NoShopIdException() {
        super("本地参数获取失败！（需要重新登录）");
    }

    public String getMsg() {
        return getMessage();
    }
}
