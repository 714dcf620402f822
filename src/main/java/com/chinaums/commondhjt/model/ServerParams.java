package com.chinaums.commondhjt.model;

import android.content.ContentValues;
import android.content.Context;

import com.chinaums.commondhjt.Exception.NoShopIdException;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.utils.NetCheckUtil;
import com.chinaums.commondhjt.utils.SPUtils;
import com.chinaums.commondhjt.utils.TextUtils;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Properties;

/**
 * SDK的登录状态与公共请求参数
 */
public class ServerParams {
    public static String _version;
    public static String IMEI;
    public static String globalQueryData;

    private static ServerParams params;

    public boolean _isProd_for_mpos;
    public long _Current;
    public String _employeeID;
    public String _shopID_for_mpos;
    public String _mobileID_for_mpos;
    public String _siteName;
    public String logisticsName;
    public String authList;

    private Properties settings;

    private ServerParams() {
    }

    public static synchronized ServerParams getInstance() {
        if (params == null) {
            params = new ServerParams();
        }
        return params;
    }

    /**
     * 读取assets/app.properties中的配置，SDK未初始化时返回null
     */
    public synchronized String getSetting(String key) {
        if (settings == null) {
            try {
                Properties p = new Properties();
                InputStream is = DHJTManager.getInstance().getContext().getAssets().open("app.properties");
                p.load(is);
                is.close();
                settings = p;
            } catch (Exception e) {
                return null;
            }
        }
        return settings.getProperty(key);
    }

    public String getUrl() {
        return NetCheckUtil.getUtil().getReleaseUrl() + "FrontService";
    }

    /**
     * 从本地保存的登录信息恢复参数
     */
    public boolean resetParams(Context ctx) {
        SPUtils server = new SPUtils("DHJTServer", ctx);
        String employeeID = server.getString("lastEmployeeID");
        if (TextUtils.isEmpty(employeeID)) {
            return false;
        }
        SPUtils sp = new SPUtils(employeeID, ctx);
        if (TextUtils.isEmpty(sp.getString("shopname"))) {
            return false;
        }
        _employeeID = employeeID;
        _siteName = sp.getString("sitename");
        logisticsName = sp.getString("logisticname");
        authList = sp.getString("authList");
        _shopID_for_mpos = sp.getString("shopid");
        _mobileID_for_mpos = sp.getString("termid");
        return true;
    }

    /**
     * 公共参数，需已登录
     */
    public ContentValues createParams(Context ctx, String action) throws NoShopIdException {
        if (TextUtils.isEmpty(_employeeID)
                || TextUtils.isEmpty(new SPUtils(_employeeID, ctx).getString("shopname"))) {
            throw new NoShopIdException();
        }
        return createUnCheckParams(ctx, action);
    }

    public ContentValues createUnCheckParams(Context ctx, String action) {
        ContentValues cv = new ContentValues();
        cv.put("id_shop", _shopID_for_mpos == null ? "" : _shopID_for_mpos);
        cv.put("id_mobile", _mobileID_for_mpos == null ? "" : _mobileID_for_mpos);
        String messageId = DHJTManager.getInstance().createMessageId();
        Calendar now = Calendar.getInstance();
        int time = now.get(Calendar.HOUR_OF_DAY) * 10000 + now.get(Calendar.MINUTE) * 100 + now.get(Calendar.SECOND);
        cv.put("id_message", messageId);
        cv.put("id_ref", messageId + new DecimalFormat("000000").format(time));
        cv.put("action", action);
        return cv;
    }
}
