/*
 * Runs one card payment end to end under Robolectric. setUp registers the terminal's device
 * service so that binding to its action always reaches one in-process binder, then starts the
 * gateway and binds the plugin. The test logs in, opens a waybill's sign-for screen and pays by
 * card through the plugin's voucher, signature and print pages. It then checks the sale the
 * gateway recorded and the slip on that same binder's printer. The driver is reset in both setUp
 * and tearDown, so each test's plugin builds its own driver.
 */
package com.chinaums.dhjt.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.chinaums.commondhjt.utils.KeyUtil;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.StartPageActivityForEms;
import com.chinaums.dhjt.activity.LoginActivity;
import com.chinaums.dhjt.activity.MainActivity;
import com.chinaums.dhjt.activity.SignForDetailActivity;
import com.chinaums.mposplugin.DriverInfoHolder;
import com.chinaums.mposplugin.FrontRule;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.dorsaza.upos.uapi.UposDeviceService;
import com.dorsaza.upos.uapi.UposPrinter;
import com.dorsaza.upos.uapi.UposService;
import com.google.gson.JsonObject;

import gateway.GatewayServer;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.App;
import testsupport.Gateway;
import testsupport.Plugin;

/** Card payment on a UPOS terminal: its device-service app is installed, the plugin's driver 11 reads the card through it. */
@RunWith(RobolectricTestRunner.class)
public class UposCardPayTest {

    @Rule
    public FrontRule frontRule = new FrontRule();

    private GatewayServer gateway;
    /**
     * The binder returned by the service's onBind; the test reads the printed slips from the same
     * object the app binds to.
     */
    private UposDeviceService upos;

    /** The terminal's device-service app, installed and bound for its action as Android does. */
    @Before
    public void setUp() throws Exception {
        // the plugin builds its driver anew, as in a new process (so too after this test)
        DriverInfoHolder.setCurrentDriver(null);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo uposApp = new PackageInfo();
        uposApp.packageName = "com.dorsaza.upos.uapi";
        // Registers the package with the shadow package manager, so a lookup of the terminal app
        // finds it installed.
        shadowOf(app.getPackageManager()).installPackage(uposApp);
        Intent service = new Intent("com.umsapi.native_device_service").setPackage("com.dorsaza.upos.uapi");
        // setupService runs the service's creation lifecycle; onBind with the intent the app will
        // use yields the binder, cast to the API the test later queries.
        upos = (UposDeviceService) Robolectric.setupService(UposService.class).onBind(service);
        // Robolectric answers bindService for an intent equal to this one with the given component
        // and binder, so every bind reaches the object kept in upos.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName("com.dorsaza.upos.uapi", "UposService"), upos);
        gateway = Gateway.start();
        Plugin.bind();
    }

    @After
    public void tearDown() {
        DriverInfoHolder.setCurrentDriver(null);
        // Closes the plugin before the gateway stops, the reverse of setUp's start-then-bind
        // order.
        Plugin.close();
        Gateway.stop();
    }

    @Test
    public void chipCardPaysTheWaybillThroughTheUposServiceAndTheSlipPrintsOnItsPrinter() throws Exception {
        // KeyUtil.TOKEN is a static field, so it is cleared before launch; the start page is then
        // expected to lead to the login screen.
        KeyUtil.TOKEN = null;
        Gateway.grantPermissions();
        StartPageActivityForEms start = Robolectric.buildActivity(StartPageActivityForEms.class).setup().get();
        final LoginActivity login = App.typeLogin(App.next(start, LoginActivity.class), "10001", "123456");
        // Login is complete once its activity is finishing; only then is MainActivity taken as the
        // next screen.
        Gateway.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        SignForDetailActivity detail = Screens.signFor(App.next(login, MainActivity.class), "1100000000001");
        Screens.choosePayType(detail, R.id.pay_card);
        UmsMposActivity plugin = Plugin.open().get();

        // the terminal reads the chip card (the default test card), takes its PIN and completes it with the issuer's answer
        final View voucher = Plugin.waitForPage(plugin, "page_electric_voucher");
        // Polls until the voucher page shows its signature button; clicking before that would hit
        // a hidden view.
        Plugin.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return voucher.findViewById(com.chinaums.mposplugin.R.id.btn_singnature).getVisibility() == View.VISIBLE;
            }
        });
        voucher.findViewById(com.chinaums.mposplugin.R.id.btn_singnature).performClick();
        View signPage = Plugin.waitForPage(plugin, "page_electric_sign");
        ViewGroup pad = (ViewGroup) signPage.findViewById(com.chinaums.mposplugin.R.id.dzqm_view);
        // Draws on the last child of the signature pad, so the OK click has a signature to
        // confirm.
        Plugin.sign(pad.getChildAt(pad.getChildCount() - 1));
        signPage.findViewById(com.chinaums.mposplugin.R.id.dzqm_signature_ok).performClick();
        Plugin.waitForPage(plugin, "page_electric_sign_msg").findViewById(com.chinaums.mposplugin.R.id.btn_sign_print).performClick();
        // The success toast marks the end of the flow, so the gateway and printer are checked only
        // after it appears.
        Plugin.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "支付成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        JsonObject sale = gateway.getSales().get(0);
        // The gateway holds one sale; its pay type "02" and its masked card number come from the
        // card the terminal read.
        assertEquals("02", sale.get("pay_type").getAsString());
        assertEquals("621700******0346", sale.get("card_no").getAsString());
        // The slip is read from the printer of the binder registered in setUp; exactly one print
        // job is expected.
        List<String> printed = ((UposPrinter) upos.getPrinter()).getPrinted();
        assertEquals(1, printed.size());
        // The slip text is the assertion message, so a failure shows the whole slip; the card line
        // is in the printer's "*text l" command form.
        assertTrue(printed.get(0), printed.get(0).contains("*text l 卡号:621700******0346"));
    }
}
