package com.telvinia.visibility;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.telvinia.visibility.activity.VisibilityActivity;
import com.telvinia.visibility.asynctasks.StoreOtpTask;
import com.telvinia.visibility.pojo.ApiDeviceRegistrationResponse;
import com.telvinia.visibility.pojo.OtpGenerationInput;
import com.telvinia.visibility.storeoffers.StoreOfferSync;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;
import unnamed.AppUtils;
import unnamed.CampaignDatabase;
import unnamed.CampaignPrefs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the tests: a fresh stand-in server with its data folder, the app's
 * static caches cleared, the offer service handed to the activity's binding, and the activity's
 * life cycle ended afterwards.
 */
public class TestHost extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    public StandInServer server;
    public File data;
    public Application app;
    /**
     * The single service instance whose binder every bindService to StoreOfferSync receives, so a
     * test can inspect what the activity bound to.
     */
    public StoreOfferSync offers;
    private ActivityController<VisibilityActivity> controller;
    /**
     * Services created by startServices(), kept so after() can destroy each one.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        folder.create();
        data = folder.newFolder("data");
        // Port 0 lets the system pick a free port; the actual port is known only after start(),
        // which is why the property below is set afterwards.
        server = new StandInServer(0, data);
        server.start();
        System.setProperty(AppUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.getListeningPort());
        // These static fields outlive a single test in the same JVM, so they are reset here;
        // without this, a test would see what the previous test left in them.
        CampaignPrefs.prefs = null;
        CampaignDatabase.instances = new CampaignDatabase[2];
        AppUtils.storeId = 0;
        app = RuntimeEnvironment.getApplication();
        // Granted before anything runs, so code that checks READ_PHONE_STATE finds it already
        // given.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        offers = Robolectric.buildService(StoreOfferSync.class).create().get();
        // The shadow hands offers.onBind(null) to every bindService that names this component, so
        // the activity binds to this same instance rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StoreOfferSync.class), offers.onBind(null));
    }

    @Override
    protected void after() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        offers.stopServers();
        server.stop();
        System.clearProperty(AppUtils.SERVER_PROPERTY);
        folder.delete();
    }

    public VisibilityActivity launch() {
        // The controller is kept so after() can end the activity; calling launch twice replaces
        // it, and only the last activity is then ended.
        controller = Robolectric.buildActivity(VisibilityActivity.class).setup();
        return controller.get();
    }

    /** Creates and starts each service the app has started since the last call. */
    public void startServices() throws ClassNotFoundException {
        // getNextStartedService() removes each intent it returns and gives null when none are
        // left, so the loop drains the queue, and a later call sees only services started since.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Expects each started intent to name its component explicitly; the class is loaded by
            // that name.
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // The startId counts up across the whole test: the first service created here gets 1,
            // the second 2, and so on.
            services.add(Robolectric.buildService(type, started).create().startCommand(0, services.size() + 1));
        }
    }

    public CampaignDatabase database() {
        return CampaignDatabase.getInstance(app, false);
    }

    /** Registers device "dev-1" for the phone with the stand-in, as the dialog would, and saves it. */
    public long register(long phone) throws Exception {
        StoreOtpTask.StoreOTPAPI api = AppUtils.createRetrofit("https://api.store.example/v2/api/").create(StoreOtpTask.StoreOTPAPI.class);
        OtpGenerationInput input = new OtpGenerationInput();
        input.store_phone = phone;
        input.device_id = "dev-1";
        api.generate(input).execute();
        OtpGenerationInput.ApiDeviceRegistrationInput verify = new OtpGenerationInput.ApiDeviceRegistrationInput();
        verify.store_phone = phone;
        verify.device_id = "dev-1";
        verify.otp = Integer.parseInt(lastOtp());
        ApiDeviceRegistrationResponse answer = api.verify(verify).execute().body();
        CampaignPrefs.saveAuthentication(app, answer.access_token, answer.store_details.store_id, "dev-1");
        CampaignPrefs.setAuthComplete(true, app);
        return answer.store_details.store_id;
    }

    /** The OTP of the last SMS the stand-in printed. */
    public String lastOtp() {
        String sms = server.printed.get(server.printed.size() - 1);
        // Takes the word after the last space: for a line ending "your OTP is 123456" that is
        // "123456".
        return sms.substring(sms.lastIndexOf(' ') + 1);
    }

    /** Runs the main looper, with the clock, until the condition holds; fails after 20 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds, each advancing the looper's clock 20 ms and also letting 20 ms of
        // real time pass so background threads can progress; 1000 × 20 ms gives the 20 s limit.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
