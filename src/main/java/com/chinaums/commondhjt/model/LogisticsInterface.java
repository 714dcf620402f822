package com.chinaums.commondhjt.model;

import android.content.ContentValues;

import com.chinaums.commondhjt.Exception.MergeSizeException;

import java.util.List;

public interface LogisticsInterface {
    void query(ContentValues cv, QueryCallBack cb);

    void mergePlace(String paytype, List<String> itemids, MergeCallback cb) throws MergeSizeException;
}
