package com.chinaums.mposplugin.net.base;

import com.chinaums.mposplugin.model.SignRemarkInfo;

import java.util.List;

public class QuerySalesSlipDetailResponse {
    public List<SignRemarkInfo> remarks;
}
