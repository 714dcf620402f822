/*
 * Keeps caller-supplied content strings grouped by a customer flag in two maps: one kept across
 * drains and one temporary. It also holds a single customer flag and a custom data string. addInfo
 * appends content to the list stored under the flag and creates the entry on first use. drainInfos
 * returns the temporary entries followed by the persistent ones and empties only the temporary
 * map, while clearInfos empties both maps. Custom data can be set directly as a string or built
 * from a map as a JSON object string.
 */
package com.welvilio.custom;

import com.welvilio.agent.android.business.entity.DefinedContentBean;
import com.welvilio.agent.android.business.entity.DefinedInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: DefinedInfoCache.java
 * @Package com.welvilio.custom
 * @Descrpition: 用做处理宿主程序自定义信息提交数据的缓存及同步等操作
 */
public final class DefinedInfoCache {

    /** 缓存数据最大条数 */
    private static final int MAX_SIZE = 200;

    /** 客户的唯一标识 */
    private String customerFlag;

    /** 客户关联的信息 */
    private String customData;

    /** 存放引导自定义信息的集合 */
    private Map<String, DefinedInfoBean> infoMap = new ConcurrentHashMap<String, DefinedInfoBean>();

    /** 临时存放引导自定义信息的集合 */
    private Map<String, DefinedInfoBean> tempInfoMap = new ConcurrentHashMap<String, DefinedInfoBean>();

    /**
     * 添加自定义信息。临时自定义信息在获取后即被清空
     * @param customerUniqueFlag 客户唯一标示
     * @param busniessContent 客户关联的业务内容
     * @param isTemporary 是否是临时自定义信息
     */
    final void addInfo(String customerUniqueFlag, String busniessContent, boolean isTemporary) {

        // A null flag or null content is ignored without error, but empty strings are accepted.
        if (customerUniqueFlag == null || busniessContent == null) {
            return;
        }

        if (isTemporary) {

            putInfo(customerUniqueFlag, busniessContent, tempInfoMap);

        } else {

            putInfo(customerUniqueFlag, busniessContent, infoMap);
        }
    }

    /**
     * Repeated calls with the same flag extend one bean: adding "a" and then "b" under "u1" yields
     * one DefinedInfoBean whose content list holds "a" then "b".
     */
    private static void putInfo(String customerUniqueFlag, String busniessContent, Map<String, DefinedInfoBean> infoMap) {
        DefinedInfoBean definedInfoBean = infoMap.get(customerUniqueFlag);
        if (definedInfoBean == null) {
            definedInfoBean = new DefinedInfoBean();
            definedInfoBean.mCustomerUniqueFlag = customerUniqueFlag;
            List<DefinedContentBean> contentBeanList = new ArrayList<DefinedContentBean>();
            DefinedContentBean contentBean = new DefinedContentBean();
            contentBean.mBusniessContent = busniessContent;
            contentBeanList.add(contentBean);
            definedInfoBean.mDefinedContentBeans = contentBeanList;
            if (infoMap.size() >= MAX_SIZE) {
                infoMap.remove(0);
            }
            infoMap.put(customerUniqueFlag, definedInfoBean);
        } else {
            // The new content is appended to the list already held by the stored bean. Bean
            // references returned earlier by copyInfos therefore see the added content too.
            List<DefinedContentBean> contentBeanList = definedInfoBean.mDefinedContentBeans;
            DefinedContentBean contentBean = new DefinedContentBean();
            contentBean.mBusniessContent = busniessContent;
            contentBeanList.add(contentBean);
        }
    }

    /**
     * 设置客户唯一标识
     * @param customerFlag 客户唯一标识
     */
    final void setCustomerFlag(String customerFlag) {
        this.customerFlag = customerFlag;
    }

    /**
     * 设置客户所关联的自定义信息
     * @param customData 自定义信息的Map
     */
    final void setCustomDataMap(Map<String, Object> customData) {

        // This writes the same field as setCustomData(String), so whichever setter ran last
        // decides the value.
        this.customData = toJson(customData);
    }

    final void setCustomData(String customData) {

        this.customData = customData;
    }

    /**
     * 获取客户唯一标识
     */
    final String getCustomerFlag() {
        return customerFlag;
    }

    /**
     * 获取客户所关联的自定义信息
     */
    final String getCustomData() {
        return customData;
    }

    /**
     * 获取自定义信息的数据,临时自定义信息会被清空
     */
    final List<DefinedInfoBean> drainInfos() {
        // Temporary entries come first in the result. The persistent map is only copied, so its
        // entries appear again in every later drain until clearInfos runs.
        List<DefinedInfoBean> results = drainTempInfos();
        results.addAll(copyInfos());
        return results;
    }

    /**
     * 获取临时自定义信息的数据并清空
     */
    private List<DefinedInfoBean> drainTempInfos() {
        synchronized (tempInfoMap) {
            List<DefinedInfoBean> result = new ArrayList<DefinedInfoBean>(tempInfoMap.values());
            tempInfoMap.clear();
            return result;
        }
    }

    /**
     * 复制缓存中的正常自定义信息
     */
    private List<DefinedInfoBean> copyInfos() {
        synchronized (infoMap) {
            return new ArrayList<DefinedInfoBean>(infoMap.values());
        }
    }

    /**
     * 当自定义信息数据上传成功后,清除缓存的自定义信息数据
     */
    final void clearInfos() {
        if (tempInfoMap != null && tempInfoMap.size() > 0)
            tempInfoMap.clear();
        if (infoMap != null && infoMap.size() > 0)
            infoMap.clear();
    }

    /**
     * Strings and numbers are put as they are and any other value as its toString text, so {"n":
     * 3, "d": someDate} gives n as the number 3 and d as the date's text. A pair that
     * JSONObject.put rejects is printed and skipped, and the remaining pairs are still written.
     */
    private static String toJson(Map<String, Object> keyValue) {
        StringBuffer sb = new StringBuffer();
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : keyValue.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!((value instanceof String) || (value instanceof Number))) {
                value = value.toString();
            }
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sb.append(jsonObject.toString());
        return sb.toString();
    }

}
