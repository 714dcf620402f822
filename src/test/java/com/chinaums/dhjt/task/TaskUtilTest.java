/*
 * Calls TaskUtil.getTaskList directly after logging in and turns whatever its callback reports
 * into strings, so a test can compare the whole outcome at once. Each callback method appends to
 * one shared list, and the wait ends as soon as that list is not empty. noData, onloadAll and
 * onError each add a single marker. onData adds three entries: all, finished and unfinished tasks,
 * one line per task.
 */
package com.chinaums.dhjt.task;

import static org.junit.Assert.assertEquals;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.model.business.TaskData;
import com.chinaums.dhjt.utils.TaskUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.App;
import testsupport.Gateway;

@RunWith(RobolectricTestRunner.class)
public class TaskUtilTest {

    @Before
    public void setUp() throws Exception {
        Gateway.start();
        // Requests are made as employee 10001; the second test overrides that id afterwards.
        App.toHome("10001", "123456");
    }

    @After
    public void tearDown() {
        Gateway.stop();
    }

    /**
     * One line per task, with the fields joined by '|' in a fixed order: order number, status,
     * person, phone and address. An empty list gives an empty string.
     */
    private static String describe(List<TaskData> tasks) {
        StringBuilder sb = new StringBuilder();
        for (TaskData t : tasks) {
            sb.append(t.getOrderno()).append('|').append(t.getStatus()).append('|').append(t.getPeople()).append('|')
                    .append(t.getPeopletel()).append('|').append(t.getAddress()).append('\n');
        }
        return sb.toString();
    }

    /** Asks for today's tasks and returns what the callback got. */
    private static List<String> todaysTasks() throws Exception {
        final List<String> got = new ArrayList<String>();
        // Today's date as yyyyMMdd serves as both start and end, asking for page 1 with 20 per
        // page.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        TaskUtil.getUtil().getTaskList(today, today, 1, 20, new TaskUtil.TaskCallBack() {
            @Override
            public void onError(Exception e) {
                got.add("error");
            }

            @Override
            public void noData() {
                got.add("noData");
            }

            @Override
            public void onloadAll() {
                got.add("loadAll");
            }

            @Override
            public void onData(ArrayList<TaskData> all, ArrayList<TaskData> finished, ArrayList<TaskData> unfinished) {
                got.add(describe(all));
                got.add(describe(finished));
                got.add(describe(unfinished));
            }
        });
        // The callback arrives off the calling thread, so the test polls until at least one entry
        // is recorded.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !got.isEmpty();
            }
        });
        return got;
    }

    @Test
    public void signedRequestIsAnsweredAndEachRecordKeepsItsFields() throws Exception {
        List<String> got = todaysTasks();
        // Four tasks fall on today. The ones with status 03 reappear as the finished entry, and
        // the two with status 02 form the unfinished entry.
        assertEquals("1200000000001|03|王一|13910000001|内蒙古呼和浩特市新城区新华大街1号\n"
                + "1200000000008|02|吴八|13910000008|内蒙古呼和浩特市玉泉区南二环8号\n"
                + "1200000000015|02|张三丰|13910000015|内蒙古呼和浩特市回民区中山西路15号\n"
                + "1200000000022|03|冯十|13910000022|内蒙古呼和浩特市赛罕区大学西街22号\n", got.get(0));
        assertEquals("1200000000001|03|王一|13910000001|内蒙古呼和浩特市新城区新华大街1号\n"
                + "1200000000022|03|冯十|13910000022|内蒙古呼和浩特市赛罕区大学西街22号\n", got.get(1));
        // Only the unfinished line count is checked; split drops the trailing empty string, so two
        // lines give 2.
        assertEquals(2, got.get(2).split("\n").length);
    }

    @Test
    public void refusedOrUnreadableReplyReachesTheCallerAsNoDataOrError() throws Exception {
        // An employee id with no tasks reaches the caller as the noData callback alone, not as an
        // empty onData.
        GlobalData._employeeID = "10009";
        assertEquals("[noData]", todaysTasks().toString());

        // With the base URL pointed at a path that gives no usable reply, the request ends in
        // onError, recorded as a single entry.
        GlobalData.XmlUrlBase = "http://127.0.0.1:18080/none";
        assertEquals("[error]", todaysTasks().toString());
    }
}
