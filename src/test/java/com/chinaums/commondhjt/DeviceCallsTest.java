/*
 * Robolectric tests of the SDK calls that need a card reader. setUp starts the gateway stub, binds
 * the plugin and logs user 10001 in to the home screen. Each test starts an SDK call, takes the
 * plugin activity that opens and drives the reader pairing or a dialog. It then checks the
 * callback Bundle, the saved driver data or the lines MESeriesDriver recorded as printed.
 */
package com.chinaums.commondhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chinaums.commondhjt.aidl.MyService;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.mposplugin.FrontRule;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.model.DriverInfo;
import com.newland.me.MESeriesDriver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.App;
import testsupport.Gateway;
import testsupport.Plugin;

/** The SDK's device calls to the plugin after the courier logged in: pair the reader, read its id, print on it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {
    /**
     * Sent as billsMID and billsTID in every request bundle and stored on the seeded sale, so the
     * totals query finds that sale under the same ids.
     */
    private static final String MID = "898150100000001";
    private static final String TID = "15010001";

    @Rule
    public FrontRule frontRule = new FrontRule();

    @Before
    public void setUp() throws Exception {
        // The gateway starts before binding and login, and tearDown undoes these steps in reverse
        // order.
        Gateway.start();
        Plugin.bind();
        App.toHome("10001", "123456");
    }

    @After
    public void tearDown() {
        Plugin.close();
        Gateway.stop();
    }

    private static Bundle terminal() {
        // Builds a fresh bundle on each call, so a test can add keys without touching other tests.
        Bundle bundle = new Bundle();
        bundle.putString("billsMID", MID);
        bundle.putString("billsTID", TID);
        return bundle;
    }

    @Test
    public void readerFoundInABluetoothSearchIsBoundToTheTerminalAndGetsItsKeys() throws Exception {
        // The device setup opens the plugin activity that is fetched just after.
        DHJTManager.getInstance().setDevice();
        final UmsMposActivity activity = Plugin.open().get();
        Plugin.pairReader(activity);

        // Waiting for the activity to finish makes the checks run only after the pairing flow has
        // ended.
        Plugin.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        DriverInfo saved = ScreenUtil.getDriverInfo();
        assertEquals(5, saved.driverId);
        assertEquals(MESeriesDriver.ADDRESS, saved.driverIdentifier);
        assertTrue(saved.driverSupportPrinter);
        assertTrue(saved.isSupportedRFID);
        assertEquals("N3000000001", ScreenUtil.getDeviceId());
    }

    @Test
    public void deviceIdIsReadFromTheReaderTheCourierPairs() throws Exception {
        Plugin.Answer answer = new Plugin.Answer();
        // The call is made before pairing; the answer completes only after the courier pairs the
        // reader in the opened activity.
        new MyService().getDeviceId(terminal(), answer);
        Plugin.pairReader(Plugin.open().get());

        Bundle result = answer.await();
        assertEquals("success", result.getString("resultStatus"));
        assertEquals("N3000000001", result.getString("deviceId"));
    }

    @Test
    public void slipTextIsPrintedOnTheReaderTheCourierPairs() throws Exception {
        // MESeriesDriver.printed() accumulates across tests, so the checks index from its size
        // before the call.
        int before = MESeriesDriver.printed().size();
        Bundle bundle = terminal();
        // Two lines, each ending in "\n"; each must come out as one printed entry without the
        // newline, at before and before + 1.
        bundle.putString("message", "*text c 派件签收\n*text l 运单号:1100000000001\n");
        Plugin.Answer answer = new Plugin.Answer();
        new MyService().printBill(bundle, answer);
        Plugin.pairReader(Plugin.open().get());

        Bundle result = answer.await();
        assertEquals("success", result.getString("resultStatus"));
        List<String> printed = MESeriesDriver.printed();
        assertEquals("*text c 派件签收", printed.get(before));
        assertEquals("*text l 运单号:1100000000001", printed.get(before + 1));
    }

    @Test
    public void printWithNoReaderPairedOffersTheDevicePageAndCancelsWithoutPrinting() throws Exception {
        int before = MESeriesDriver.printed().size();
        Bundle bundle = terminal();
        bundle.putString("message", "*text l 运单号:1100000000001\n");
        Plugin.Answer answer = new Plugin.Answer();
        new MyService().printBill(bundle, answer);

        // With no reader paired, the plugin shows page_print_bill and then a prompt dialog;
        // pressing btn_prompt_two_no cancels the print.
        Plugin.waitForPage(Plugin.open().get(), "page_print_bill");
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_prompt_two_no).performClick();

        Bundle result = answer.await();
        assertEquals("cancel", result.getString("resultStatus"));
        // An unchanged size proves that nothing was printed.
        assertEquals(before, MESeriesDriver.printed().size());
    }

    @Test
    public void daysTotalsOfTheCourierAreShownAndPrinted() throws Exception {
        Map<String, String> sale = new HashMap<String, String>();
        sale.put("orderId", "201901010000000077");
        sale.put("merOrderId", "DH1100000000077");
        sale.put("billsMID", MID);
        sale.put("billsTID", TID);
        // amount is in hundredths: 5800 shows as "58.00  元" on the page and as 58.00 on the slip.
        sale.put("amount", "5800");
        sale.put("payState", "1");
        sale.put("bankCardId", "6217001234567890346");
        sale.put("operator", "10001");
        // Stamped with the current time so that the sale falls within the day whose totals are
        // queried.
        sale.put("platTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        frontRule.front().addOrder(sale);
        int before = MESeriesDriver.printed().size();

        DHJTManager.getInstance().printUmsStat();
        final UmsMposActivity activity = Plugin.open().get();
        View page = Plugin.waitForPage(activity, "page_query_print_info");
        ViewGroup totals = (ViewGroup) page.findViewById(R.id.container_print);
        // Row 0 holds the sale count and row 1 the sum; the second child of each row carries the
        // value.
        assertEquals("1", ((TextView) ((ViewGroup) totals.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("58.00  元", ((TextView) ((ViewGroup) totals.getChildAt(1)).getChildAt(1)).getText().toString());
        // Print is pressed before any reader is paired; pairing afterwards lets the print go
        // through and the activity finish.
        page.findViewById(R.id.print).performClick();
        Plugin.pairReader(activity);

        Plugin.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Keeps only the lines printed by this test, from index before to the end.
        List<String> printed = MESeriesDriver.printed().subList(before, MESeriesDriver.printed().size());
        assertTrue(printed.toString(), printed.contains("*text l 操作员:10001"));
        assertTrue(printed.toString(), printed.contains("*text l 刷卡笔数:1"));
        assertTrue(printed.toString(), printed.contains("*text l 刷卡金额:58.00"));
    }
}
