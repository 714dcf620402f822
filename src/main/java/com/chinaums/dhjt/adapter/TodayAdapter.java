/*
 * Renders each order in the list as a row with amount, payment method, order type, item id, status
 * and time. getView reads the isPre flag and the amount from the order's billdata JSON. It maps
 * the trade type code to a payment label and the upload type to a string resource. It then colors
 * the status text red or green by its wording.
 */
package com.chinaums.dhjt.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.model.business.OrderInfo;
import com.chinaums.dhjt.utils.CommonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"ViewHolder", "DefaultLocale"})
public class TodayAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<OrderInfo> list;

    public TodayAdapter(Context context, ArrayList<OrderInfo> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderInfo info = list.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.list_item_orderinfo, null);
            holder = new ViewHolder();
            holder.moneyTitTv = (TextView) convertView.findViewById(R.id.tv_title_money);
            holder.moneyTv = (TextView) convertView.findViewById(R.id.tv_money);
            holder.itemIdTv = (TextView) convertView.findViewById(R.id.tv_itemid);
            holder.statusTv = (TextView) convertView.findViewById(R.id.tv_status);
            holder.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
            holder.itemIdTitTv = (TextView) convertView.findViewById(R.id.tv_title_itemid);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Concatenating with "" turns the status into text whatever its type, giving "null" for a
        // null reference.
        String status = getStatus(info.status + "");
        boolean isPre = false;
        // isPre stays false when the key is absent or billdata cannot be parsed, because the
        // JSONException is caught and only printed.
        try {
            JSONObject json = new JSONObject(info.billdata);
            if (json.has("isPre")) {
                isPre = json.getBoolean("isPre");
            } else {
                isPre = false;
            }
            json.put("orderStatus", status);
            json.put("orderExchangeType", info.type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Type "2" means 刷卡 and "88" means 扫码; every other value, null included, keeps the 现金
        // default.
        String tradeTypeStr = "现金";
        if ("2".equals(info.type)) {
            tradeTypeStr = "刷卡";
        } else if ("88".equals(info.type)) {
            tradeTypeStr = "扫码";
        }

        // The amount is parsed into a BigDecimal and printed with two decimals, rounding half up,
        // so 12.345 becomes 12.35. A value that is not a decimal number makes the constructor
        // throw NumberFormatException. The output follows the device's default locale.
        String money = String.format("%.2f", new BigDecimal(CommonUtil.getPayMoney(info.billdata)));
        holder.moneyTv.setText(money);
        // Integer.parseInt throws NumberFormatException if uploadtype is not a plain integer. The
        // value passed to setText is a string resource id, which setText resolves to text.
        holder.itemIdTitTv.setText(parseOrderType(Integer.parseInt(info.uploadtype), isPre));
        holder.moneyTitTv.setText("交易金额(" + tradeTypeStr + ")");
        holder.itemIdTv.setText(info.itemid);
        // Any status containing 未, 中 or 失败 is drawn red, and all others are drawn green.
        if (status.contains("未") || status.contains("中") || status.contains("失败")) {
            holder.statusTv.setTextColor(Color.RED);
        } else {
            holder.statusTv.setTextColor(Color.GREEN);
        }
        holder.statusTv.setText(status);
        holder.timeTv.setText(info.time);
        return convertView;
    }

    public static String getStatus(String status) {
        String str = "订单状态未知";
        return str;
    }

    /**
     * 返回订单中文释义
     *
     * @param uploadType 订单类型
     * @param isPre 是否为预订单
     * @return 字符串资源id
     */
    private int parseOrderType(int uploadType, boolean isPre) {
        // Upload types 0, 1 and 2 each have two strings, chosen by isPre; for example, uploadType
        // 1 with isPre true gives orderType_qu. Any other value gives orderType_unknown.
        switch (uploadType) {
            case 0:
                return isPre ? R.string.orderType_co : R.string.orderType_co1;
            case 1:
                return isPre ? R.string.orderType_qu : R.string.orderType_qu1;
            case 2:
                return isPre ? R.string.orderType_me : R.string.orderType_me1;
            default:
                return R.string.orderType_unknown;
        }
    }

    static class ViewHolder {
        TextView itemIdTitTv;
        TextView itemIdTv;
        TextView statusTv;
        TextView moneyTitTv;
        TextView moneyTv;
        TextView timeTv;
    }

}
