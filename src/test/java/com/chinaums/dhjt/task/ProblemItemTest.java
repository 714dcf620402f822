/*
 * Tests problem-parcel reporting. openProblemItems logs in and builds the problem screen from the
 * intent the home grid started. query searches a waybill and waits for its detail screen. The
 * tests either report a problem there or call DHJTManager.uploadProblem directly through upload.
 * Results are checked in the gateway's stored orders, in toasts and in the local problem history.
 */
package com.chinaums.dhjt.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.chinaums.commondhjt.bean.ProblemHistroy;
import com.chinaums.commondhjt.bean.ProblemType;
import com.chinaums.commondhjt.database.ProblemHistroyDao;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.commondhjt.service.ProblemManager;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.activity.ProblemItemActivity;
import com.chinaums.dhjt.activity.ProblemItemDetailActivity;

import gateway.GatewayServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.App;
import testsupport.Gateway;

@RunWith(RobolectricTestRunner.class)
public class ProblemItemTest {
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = Gateway.start();
    }

    @After
    public void tearDown() {
        Gateway.stop();
    }

    private static ActivityController<ProblemItemActivity> openProblemItems() throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        Courier.tapMenu(main, R.id.query_gridView, "问题件");
        // Built through an ActivityController rather than taken as the next activity, so a test
        // can later drive the screen's lifecycle.
        return Robolectric.buildActivity(ProblemItemActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static ProblemItemDetailActivity query(final ProblemItemActivity problem, String itemid) throws Exception {
        ((EditText) problem.findViewById(R.id.edt_itemid)).setText(itemid);
        problem.findViewById(R.id.btn_search).performClick();
        // The search goes to the gateway; the detail screen counts as open once an activity start
        // is queued.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(problem).peekNextStartedActivity() != null;
            }
        });
        return App.next(problem, ProblemItemDetailActivity.class);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void reportedProblemGoesToTheGatewayAndIntoTheHistory() throws Exception {
        ActivityController<ProblemItemActivity> controller = openProblemItems();
        ProblemItemActivity problem = controller.get();
        final ProblemItemDetailActivity detail = query(problem, "1100000000001");
        assertEquals("1100000000001", text(detail, R.id.problem_item_detail_num_tv));

        // Clicking the type field fills in a problem type; the hint then reads "地址不详--问题件", and
        // the upload sends code "0101".
        detail.findViewById(R.id.problem_item_detail_sp_type).performClick();
        assertEquals("地址不详--问题件", ((TextView) detail.findViewById(R.id.problem_item_detail_sp_type)).getHint().toString());
        ((EditText) detail.findViewById(R.id.problem_item_detail_edt_memo)).setText("门牌号缺失");
        detail.findViewById(R.id.problem_item_detail_bt_upload).performClick();
        // The detail screen finishes after a successful upload, so its finishing is the signal to
        // check the toast and the gateway.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        assertEquals("问题件报送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0101", gateway.getOrders().get("1100000000001").get("problem_code").getAsString());
        assertEquals("门牌号缺失", gateway.getOrders().get("1100000000001").get("problem_memo").getAsString());

        // Cycling the lifecycle makes the list screen show its history again, now holding the one
        // reported parcel.
        controller.pause().stop().restart().resume();
        ListView history = (ListView) problem.findViewById(R.id.problem_item_lv_hist);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("1100000000001", ((ProblemHistroy) history.getAdapter().getItem(0)).itemid);
    }

    @Test
    public void signedForParcelCannotBeReported() throws Exception {
        // Parcel 1100000000004 is shown as not reportable, in both the status text and the button.
        ProblemItemDetailActivity detail = query(openProblemItems().get(), "1100000000004");
        assertEquals("不可报送", text(detail, R.id.problem_item_detail_status_tv));
        assertEquals("不可报送", text(detail, R.id.problem_item_detail_bt_upload));
        detail.findViewById(R.id.problem_item_detail_sp_type).performClick();
        // Pressing upload anyway leaves the screen open and the gateway order without a
        // problem_code.
        detail.findViewById(R.id.problem_item_detail_bt_upload).performClick();
        assertFalse(detail.isFinishing());
        assertFalse(gateway.getOrders().get("1100000000004").has("problem_code"));
    }

    private static List<String> upload(String itemid, String memo) throws Exception {
        // Collects the callback's outcome as "ok msg" or "fail msg"; the record's status is
        // appended after it.
        final List<String> results = new ArrayList<String>();
        ProblemHistroy his = new ProblemHistroy();
        his.itemid = itemid;
        his.type = new ProblemType();
        // Every upload through this helper uses type code "0201", which is checked later in the
        // stored history.
        his.type.code = "0201";
        his.memo = memo;
        DHJTManager.getInstance().uploadProblem(his, new ProblemManager.CallBack() {
            @Override
            public void onFail(String erroMsg) {
                results.add("fail " + erroMsg);
            }

            @Override
            public void success(String msg) {
                results.add("ok " + msg);
            }
        });
        // Polls until either callback has run.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        // his.status is read only after the callback has run, giving e.g. [fail ..., UNSEND] or
        // [ok ..., SENDED].
        results.add(his.status.name());
        return results;
    }

    @Test
    public void historyHoldsOneSentRecordPerParcelAndNoRejectedOnes() throws Exception {
        // Logs in through the screens first; DHJTManager is then called directly.
        App.toHome("10001", "123456");
        // Empties the stored history, so the counts below start from zero.
        DHJTManager.getInstance().cleanProblemHistroy();

        // An unknown waybill fails with the gateway's message, stays UNSEND and leaves no history
        // record.
        assertEquals("[fail 运单不存在：1100000000009, UNSEND]", upload("1100000000009", "").toString());
        assertTrue(DHJTManager.getInstance().getAllProblemHistroy().isEmpty());

        // Two successful reports of the same parcel leave one record, which holds the second memo.
        assertEquals("[ok 报送成功, SENDED]", upload("1100000000002", "第一次").toString());
        assertEquals("[ok 报送成功, SENDED]", upload("1100000000002", "第二次").toString());
        ArrayList<ProblemHistroy> history = DHJTManager.getInstance().getAllProblemHistroy();
        assertEquals(1, history.size());
        assertEquals(ProblemHistroyDao.Status.SENDED, history.get(0).status);
        assertEquals("第二次", history.get(0).memo);
        assertEquals("0201", history.get(0).type.code);
    }
}
