package com.chinaums.commondhjt.model;

public class Action {
    public enum PAYSTATE {
        NONEEDPAY, UNPAY, PAYED, ALL
    }
}
