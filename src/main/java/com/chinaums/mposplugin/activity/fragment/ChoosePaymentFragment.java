/*
 * Lets the user choose between two payment rows. Tapping the ypos row passes the unchanged
 * arguments on to the swipe-card page. Tapping the qmf row shows a one-button dialog with the
 * order's packetNo, and on confirm it finishes with a success result. The TransactionInfo that
 * initView reads from the arguments supplies both the page title and that packetNo.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.model.TransactionInfo;

public class ChoosePaymentFragment extends BaseFragment {

    private View yposView, qmfView;
    private TransactionInfo transactionInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_znqk_payment, container, false);
    }

    @Override
    protected String getTitle() {
        // Returns an empty title while transactionInfo is still null, that is, before initView has
        // read it from the arguments.
        if (transactionInfo != null) return transactionInfo.title;
        else return "";
    }

    @Override
    protected void initView(View contentView) {
        yposView = contentView.findViewById(R.id.rl_ypos);
        qmfView = contentView.findViewById(R.id.rl_qmf);
        // The arguments store the TransactionInfo under its simple class name, "TransactionInfo".
        // This key must match what the caller put in.
        transactionInfo = (TransactionInfo) arguments.get(TransactionInfo.class.getSimpleName());
        yposView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSwipeCard();
            }
        });
        qmfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payByQmf();
            }
        });
    }

    public void openSwipeCard() {
        switchPage("page_swipe_card", arguments, PageSwitcherConst.AnimType.NONE);
    }

    public void payByQmf() {
        // Appending "" turns the CharSequence from getText into a String.
        String title = getText(R.string.umsmpospi_znqk_qmf_pay) + "";
        String message = getText(R.string.umsmpospi_znqk_entry_orderId_toPay) + "";
        new DialogUtils.OneButtonDialog(activity, title, message + transactionInfo.payResponse.packetNo,
                new Runnable() {
                    @Override
                    public void run() {
                        // The result carries fixed success values plus the same packetNo that the
                        // dialog showed.
                        Bundle result = new Bundle();
                        result.putString("resultStatus", "success");
                        result.putString("resultInfo", "success");
                        result.putString("packetNo", transactionInfo.payResponse.packetNo);
                        finishWithResult(result);
                    }
                }).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
