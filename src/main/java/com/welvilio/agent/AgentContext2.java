package com.welvilio.agent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.welvilio.activity.ViewService;
import com.welvilio.agent.android.services.webview.WebViewDataCollector;
import com.welvilio.custom.UserCustomService;
import com.welvilio.device.DeviceMonitor;
import com.welvilio.foreground.ActivityReporter;
import com.welvilio.fps.FpsEngine;
import com.welvilio.interact.InteractiveService;
import com.welvilio.logging.AgentLogger;
import com.welvilio.memcpu.MemoryCpuCollector;
import com.welvilio.memcpu.MemoryCpuEngine;
import com.welvilio.netcollect.NetDataCollector;
import com.welvilio.usertrack.UserTrackService;

import java.util.ArrayList;
import java.util.List;

/**
 * The running agent: its application context and its services and engines, started as the
 * SdkConfig switches say, and its client of the collector (configuration and uploads on the
 * worker thread; the exit upload in a JVM shutdown hook). Services start once per process; the
 * engines (FPS, memory/CPU) follow their switches at every start. The FPS engine samples frames
 * for its listeners only, so it runs while one is registered.
 */
public final class AgentContext2 {

    private static final AgentContext2 INSTANCE = new AgentContext2();

    private static String lastAppVersion = "";

    private volatile Context context;
    private volatile boolean started;
    private boolean servicesStarted;
    private final List<Component> components = new ArrayList<Component>();
    private WebViewDataCollector webViewDataCollector;
    private NetDataCollector netDataCollector;
    private boolean viewServiceStarted;
    private final MemoryCpuCollector memoryCpuCollector = new MemoryCpuCollector();
    private final NetworkStats networkStats = new NetworkStats();

    private AgentContext2() {
    }

    public static AgentContext2 getInstance() {
        return INSTANCE;
    }

    /**
     * The app version of the previous run, "" on the first run.
     */
    public static String getLastAppVersion() {
        return lastAppVersion;
    }

    public static String getUserInfo() {
        return UserCustomService.getCustomerFlag();
    }

    public final Context getContext() {
        return context;
    }

    public final boolean isStarted() {
        return started;
    }

    /**
     * Starts the agent for the application: loads the stored configuration, reads the channel
     * from the manifest and starts the services, on this thread when SdkConfig says syncStart and
     * on the agent's worker thread otherwise.
     */
    public final synchronized void start(Context appContext) {
        this.context = appContext.getApplicationContext();
        SdkConfig config = SdkConfig.getInstance();
        config.loadConfiguration();
        config.getChannelId(context);
        if (config.getAppVersion() == null) {
            config.setAppVersion(versionName(context));
        }
        if (!started) {
            lastAppVersion = ConfigStore.getString("appVersion");
        }
        ConfigStore.putString("appVersion", config.getAppVersion());
        config.setSaveCrashEnabled(true);
        started = true;
        AgentCore core = AgentCoreHolder.instance;
        AgentImpl worker = AgentImpl.getInstance();
        worker.attachCore(core);
        core.logWorker = worker;
        if (config.isSyncStart()) {
            startServices();
        } else {
            worker.getHandler().sendEmptyMessage(1);
        }
        if (core.uploader == null) {
            core.uploader = new CollectorClient();
            Runtime.getRuntime().addShutdownHook(new ExitThread(core, "exit"));
        }
        ((CollectorClient) core.uploader).start(worker.getHandler());
    }

    private static String versionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Starts the services whose switches are on (once per process) and sets the engines to their
     * switches.
     */
    final synchronized void startServices() {
        SdkConfig config = SdkConfig.getInstance();
        if (!servicesStarted) {
            servicesStarted = true;
            components.add(DeviceMonitor.getInstance());
            components.add(new UserCustomService(this));
            if (config.isSessionReportEnabled()) {
                components.add(new ActivityReporter(this));
            }
            if (config.isActivityReportEnabled()) {
                components.add(new ViewService(this));
                viewServiceStarted = true;
            }
            if (config.isActionActivityEnabled()) {
                components.add(new UserTrackService(this));
            }
            if (config.isInteractEnabled()) {
                components.add(new InteractiveService(this));
            }
            if (config.isWebViewEnabled() && config.isJsBridgeEnabled()) {
                webViewDataCollector = new WebViewDataCollector(this);
                components.add(webViewDataCollector);
            }
            if (config.isNetReportEnabled()) {
                netDataCollector = new NetDataCollector(this);
                components.add(netDataCollector);
            }
            for (Component component : components) {
                component.start();
            }
        }
        if (config.isPerformanceReportEnabled()) {
            MemoryCpuEngine.getInstance().addListener(memoryCpuCollector);
            MemoryCpuEngine.getInstance().start();
        } else {
            MemoryCpuEngine.getInstance().stop();
        }
        final boolean fps = config.isFpsEnabled() && FpsEngine.getInstance().hasListeners();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FpsEngine.getInstance().stop();
                if (fps) {
                    FpsEngine.getInstance().start();
                }
            }
        });
        AgentLogger.getLogger().info("agent started: " + config);
    }

    /**
     * Stops every service and engine; a service does not start again in this process.
     */
    public final synchronized void stopAgent() {
        started = false;
        SdkConfig.getInstance().setSaveCrashEnabled(false);
        for (Component component : components) {
            component.stop();
        }
        MemoryCpuEngine.getInstance().stop();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FpsEngine.getInstance().stop();
            }
        });
    }

    public final WebViewDataCollector getWebViewDataCollector() {
        return webViewDataCollector;
    }

    /**
     * True while the WebView collector (fed by the JavaScript bridge) runs.
     */
    public final boolean isWebViewEnabled() {
        return webViewDataCollector != null && webViewDataCollector.enabled;
    }

    /**
     * The network collector, or null when network capture was off at the first start.
     */
    public final NetDataCollector getNetDataCollector() {
        return netDataCollector;
    }

    /**
     * True when the page timing service (ViewService) was started.
     */
    public final boolean isViewServiceStarted() {
        return viewServiceStarted;
    }

    public final MemoryCpuCollector getMemoryCpuCollector() {
        return memoryCpuCollector;
    }

    public final NetworkStats getNetworkStats() {
        return networkStats;
    }
}
