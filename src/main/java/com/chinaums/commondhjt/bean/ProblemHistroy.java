package com.chinaums.commondhjt.bean;

import com.chinaums.commondhjt.database.ProblemHistroyDao;

import java.io.Serializable;

public class ProblemHistroy implements Serializable {
    public String itemid;
    public ProblemType type;
    public ProblemHistroyDao.Status status = ProblemHistroyDao.Status.UNSEND;
    public String memo;
}
