package com.chinaums.commondhjt.service;

import android.content.ContentValues;
import android.content.Context;

import com.chinaums.commondhjt.Exception.NoShopIdException;
import com.chinaums.commondhjt.bean.ProblemHistroy;
import com.chinaums.commondhjt.bean.ProblemType;
import com.chinaums.commondhjt.database.ProblemHistroyDao;
import com.chinaums.commondhjt.model.ServerParams;
import com.chinaums.commondhjt.net.HttpAsyncConnection;
import com.chinaums.commondhjt.utils.MyLog;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问题件：类型(assets/problem_type.json)、报送记录与报送
 */
public class ProblemManager {

    public interface CallBack {
        void onFail(String erroMsg);

        void success(String msg);
    }

    private static ProblemManager manager = new ProblemManager();

    public static ProblemManager getManager() {
        return manager;
    }

    private Context getContext() {
        return DHJTManager.getInstance().getContext();
    }

    public ArrayList<ProblemHistroy> getAllHistroy() {
        return new ProblemHistroyDao(getContext()).getAll();
    }

    /**
     * 每次返回新的对象
     */
    public ArrayList<ProblemType> getAllType() {
        ArrayList<ProblemType> list = new ArrayList<>();
        try {
            InputStream is = getContext().getAssets().open("problem_type.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            JSONArray array = new JSONArray(new String(buffer, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                ProblemType type = new ProblemType();
                type.type = obj.getString("type");
                type.code = obj.getString("code");
                type.info = obj.getString("info");
                list.add(type);
            }
        } catch (Exception e) {
            MyLog.log(e);
        }
        return list;
    }

    public void cleanHisTroy() {
        new ProblemHistroyDao(getContext()).clear();
    }

    public void uploadProblem(final ProblemHistroy histroy, final CallBack callBack) {
        ContentValues cv;
        try {
            cv = ServerParams.getInstance().createParams(getContext(), "P005");
        } catch (NoShopIdException e) {
            callBack.onFail(e.getMsg());
            return;
        }
        cv.put("employeeid", ServerParams.getInstance()._employeeID);
        cv.put("itemid", histroy.itemid);
        cv.put("type", histroy.type.type);
        cv.put("code", histroy.type.code);
        cv.put("memo", histroy.memo);
        new HttpAsyncConnection().post(ServerParams.getInstance().getUrl(), cv, new HttpAsyncConnection.CallbackListener() {
            @Override
            public void callBack(String content) {
                try {
                    JSONObject obj = new JSONObject(content);
                    if (obj.optInt("code", -1) == 0) {
                        histroy.status = ProblemHistroyDao.Status.SENDED;
                        new ProblemHistroyDao(getContext()).save(histroy);
                        callBack.success(obj.optString("msg"));
                    } else {
                        callBack.onFail(obj.optString("msg"));
                    }
                } catch (Exception e) {
                    callBack.onFail(e.getMessage());
                }
            }

            @Override
            public void onFail(String url, Throwable exception) {
                callBack.onFail("网络异常，请稍后重试");
            }
        });
    }
}
