/*
 * Base for the old-endpoint API classes, giving them the shared request parameters.
 */
package com.chinaums.dhjt.api;

import com.chinaums.dhjt.GlobalData;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 旧接口(GlobalData.UrlBase)的基类：公共请求参数
 */
public class BaseAPI {

    /**
     * Delegates to GlobalData.createParams with the action name.
     */
    protected List<NameValuePair> createParams(String action) {
        return GlobalData.createParams(action);
    }
}
