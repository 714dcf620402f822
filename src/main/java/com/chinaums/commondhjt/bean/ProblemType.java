package com.chinaums.commondhjt.bean;

import java.io.Serializable;

public class ProblemType implements Serializable {
    public String type;
    public String info;
    public String code;
}
