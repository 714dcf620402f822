/*
 * Robolectric tests of the task list screen, run against the Gateway started before each test and
 * stopped after it. weekOfTasks logs in as employee 10001, opens the task menu, picks the last
 * seven days and queries. It then waits until the all-tasks counter reads exactly "全部 20", because
 * the list fills asynchronously and earlier reads could see it half loaded. The first test follows
 * paging: twenty rows with per-status counters, then one more page of two rows, then the
 * end-of-data toast. The second test sets the device position and checks the distance column of
 * the map list, both unfiltered and filtered to unfinished tasks.
 */
package com.chinaums.dhjt.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.activity.TaskActivity;
import com.chinaums.dhjt.activity.TaskListActivity;
import com.chinaums.dhjt.activity.TaskListMapActivity;
import com.chinaums.dhjt.fragment.TaskFragment;
import com.chinaums.dhjt.model.business.TaskData;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.App;
import testsupport.Gateway;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

    @Before
    public void setUp() throws Exception {
        // Paired with the stop in tearDown, so every test runs against a gateway started for it
        // alone.
        Gateway.start();
    }

    @After
    public void tearDown() {
        Gateway.stop();
    }

    /**
     * Casts the found view to TextView, so the id must name a text view that the activity holds,
     * or the cast or the getText call throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls through Gateway.waitFor for an exact match; with equals, a passing count such as "全部
     * 2" never satisfies a wait for "全部 20".
     */
    private static void waitForText(final Activity activity, final int id, final String text) throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(activity, id));
            }
        });
    }

    /** Home menu, task screen, the last seven days, queried. */
    private static TaskListActivity weekOfTasks() throws Exception {
        MainActivity main = App.toHome("10001", "123456");
        Courier.tapMenu(main, R.id.other_gridView, "任务");
        TaskActivity task = App.next(main, TaskActivity.class);
        // The week button must be pressed before query, so that the query covers the last seven
        // days.
        task.findViewById(R.id.tv_week).performClick();
        task.findViewById(R.id.button_query).performClick();
        TaskListActivity list = App.next(task, TaskListActivity.class);
        // Only once the counter shows 20 has the first page arrived; the callers read the other
        // counters and rows after this point.
        waitForText(list, R.id.task_all, "全部 20");
        return list;
    }

    /**
     * Reaches a page's ListView through the ViewPager's adapter; index 0 is the all-tasks page and
     * 1 the finished page. getView() is null until that fragment's view exists, which is why the
     * finished page is read only after its tab is clicked.
     */
    private static ListView page(TaskListActivity list, int index) {
        TaskFragment fragment = (TaskFragment) ((FragmentPagerAdapter) ((ViewPager) list
                .findViewById(R.id.activity_task_list_vp)).getAdapter()).getItem(index);
        return (ListView) fragment.getView().findViewById(R.id.fragment_task_lv);
    }

    @Test
    public void weekOfTasksLoadsTwentyAtATimeByStatus() throws Exception {
        TaskListActivity list = weekOfTasks();
        // 7 finished plus 13 unfinished make up the 20 of the all counter.
        assertEquals("已完成 7", text(list, R.id.task_finished));
        assertEquals("未完成 13", text(list, R.id.task_unfinished));
        ListView all = page(list, 0);
        assertEquals(20, all.getAdapter().getCount());
        assertEquals("1200000000001", ((TaskData) all.getAdapter().getItem(0)).getOrderno());

        list.findViewById(R.id.task_finished).performClick();
        ListView finished = page(list, 1);
        assertEquals(7, finished.getAdapter().getCount());
        // The state label is produced by the adapter's getView, so the rendered text is checked
        // rather than the model.
        assertEquals("已完成", ((TextView) finished.getAdapter().getView(0, null, finished)
                .findViewById(R.id.tv_state)).getText().toString());

        SmartRefreshLayout srl = (SmartRefreshLayout) list.findViewById(R.id.srl);
        // One more load adds two rows: 20 becomes 22, and the counters move from 7 to 8 and from
        // 13 to 14, so the second page held one task of each status.
        srl.autoLoadmore();
        waitForText(list, R.id.task_all, "全部 22");
        assertEquals("已完成 8", text(list, R.id.task_finished));
        assertEquals("未完成 14", text(list, R.id.task_unfinished));
        // The all list keeps its first twenty rows and appends the new ones, taking it to 22.
        assertEquals(22, all.getAdapter().getCount());

        // A third load finds nothing more, and the toast is its only visible sign, so the test
        // polls ShadowToast for that text.
        srl.autoLoadmore();
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "已加载完全部数据".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Once everything is loaded, autoLoadmore returns false and the counter stays at 22.
        assertFalse(srl.autoLoadmore());
        assertEquals("全部 22", text(list, R.id.task_all));
    }

    private static Map<?, ?> row(ListView rows, int index) {
        return (Map<?, ?>) rows.getAdapter().getItem(index);
    }

    @Test
    public void mapShowsHowFarEachTaskIs() throws Exception {
        // The device is placed at latitude 40.83 and longitude 111.70 before the list opens, and
        // the distances are measured from there.
        Courier.standAt(40.8300, 111.7000);
        TaskListActivity list = weekOfTasks();
        list.findViewById(R.id.button_scan).performClick();
        final TaskListMapActivity map = App.next(list, TaskListMapActivity.class);
        final ListView rows = (ListView) map.findViewById(R.id.listview);
        // Distances fill in after the rows, so the wait lasts until every row's distance text
        // carries the kilometre unit.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                    if (!String.valueOf(row(rows, i).get("distance")).contains("公里")) {
                        return false;
                    }
                }
                return true;
            }
        });
        assertEquals(20, rows.getAdapter().getCount());
        assertEquals("1200000000001", row(rows, 0).get("order_id"));
        // Rows keep the all-list order, with order 1200000000001 first, and each distance follows
        // from the position set above.
        assertEquals("2.587公里", row(rows, 0).get("distance"));
        assertEquals("1.744公里", row(rows, 1).get("distance"));

        // Filtering to unfinished leaves 13 rows, the same count as on the list screen. Order
        // 1200000000002 moves to the top and keeps its 1.744 km, so the distance stays with its
        // row.
        map.findViewById(R.id.task_unfinished).performClick();
        assertEquals(13, rows.getAdapter().getCount());
        assertEquals("1200000000002", row(rows, 0).get("order_id"));
        assertEquals("1.744公里", row(rows, 0).get("distance"));
    }
}
