/*
 * Full-screen display activity that first registers the device and then runs the ad rotation.
 * Without a stored token it opens a phone-then-OTP registration dialog, which needs the
 * phone-state permission. When registration succeeds, showMainView binds the ButterKnife views,
 * starts the sync services and posts AdRotator on mainHandler. Static accessors give AdRotator
 * access to private state. A scheduled ClockSyncTask polls time sources and reports through
 * timeHandler, which saves a status record. onResume starts clock sync and the network receiver
 * and shows the main view; onPause stops them, and onStop halts rotation.
 */
package com.telvinia.visibility.activity;

import android.Manifest;
import android.animation.AnimatorSet;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telvinia.visibility.R;
import com.telvinia.visibility.application.MyApplication;
import com.telvinia.visibility.asynctasks.StoreOtpTask;
import com.telvinia.visibility.pojo.ApiDeviceRegistrationResponse;
import com.telvinia.visibility.services.ForceSyncStatusService;
import com.telvinia.visibility.services.GlobalSyncService;
import com.telvinia.visibility.storeoffers.StoreOfferSync;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.AppUtils;
import unnamed.BluetoothTimeSource;
import unnamed.Campaign;
import unnamed.CampaignDatabase;
import unnamed.CampaignPrefs;
import unnamed.CrashHandler;
import unnamed.ResultCallback;
import unnamed.StoreOffer;
import unnamed.SyncCallback;
import unnamed.ToastHelper;

public class VisibilityActivity extends AppCompatActivity
        implements StoreOfferSync.Listener, SyncCallback, ResultCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * The what-code for clock status messages; handleMessage does not check it.
     */
    private static final int STATUS_EVENT = 2;

    // request ids shared with StoreOtpTask
    private static final int OTP_REQUEST_GENERATE = 1;
    private static final int OTP_REQUEST_VERIFY = 2;

    // clock readings at or before this time are treated as invalid
    private static final long MINIMUM_VALID_TIME = 1514767523000L;

    /**
     * Overwritten by each clock-sync message; the initial value matches the source reported when
     * no valid time is found.
     */
    private String timeSource = "CLOCK ERR";
    private String rtcStatus = null;

    @BindView(R.id.price_layout)
    LinearLayout mPriceTagLeft;

    @BindView(R.id.price_layout_label)
    LinearLayout mPriceTagRight;

    @BindView(R.id.storeOfferLayout)
    RelativeLayout storeOffer;

    @BindView(R.id.video_campaign)
    RelativeLayout videoCampaignLeft;

    @BindView(R.id.video_campaignUp)
    RelativeLayout videoCampaignUp;

    @BindView(R.id.video_campaign_full_screen)
    RelativeLayout videoCampaignFullScreen;

    @BindView(R.id.offer_textview)
    TextView mOfferLeft;

    @BindView(R.id.offer_textview1)
    TextView mOfferRight;

    @BindView(R.id.pricemrp_textview)
    TextView mPricemrpLeft;

    @BindView(R.id.pricemrp_textview1)
    TextView mPricemrpRight;

    @BindView(R.id.pricesp_textview)
    TextView mPricespLeft;

    @BindView(R.id.pricesp_textview1)
    TextView mPricespRight;

    ViewFlipper viewFlipper;

    @BindView(R.id.mystore_item1)
    RelativeLayout myStoreLeft;

    @BindView(R.id.mystore_item2)
    RelativeLayout myStoreRight;

    @BindView(R.id.product_name)
    TextView mProductNameLeft;

    @BindView(R.id.product_name1)
    TextView mProductNameRight;

    @BindView(R.id.store_offer_left)
    ImageView mStoreOfferLeft;

    @BindView(R.id.storeoffer_right)
    ImageView mStoreOfferRight;

    @BindView(R.id.second_campaign_layout)
    RelativeLayout secondCampaignLayout;

    @BindView(R.id.campaignLayout)
    RelativeLayout campaignLayout;

    @BindView(R.id.store_screen)
    ImageView storeScreens;

    @BindView(R.id.campaignImageLeft1)
    ImageView campaignImageLeft1;

    @BindView(R.id.campaignImageBottom)
    ImageView campaignImageBottom;

    @BindView(R.id.campaign_image)
    ImageView mCampaignimageRight;

    @BindView(R.id.campaign_image_second)
    ImageView mCampaignimageSecond;

    @BindView(R.id.myStoreLayout)
    RelativeLayout myStoreLayout;

    @BindView(R.id.visibility_item1_relativelayout)
    View viewRight;

    @BindView(R.id.videoView1)
    ScalableVideoView videoView;

    @BindView(R.id.movingText)
    TextView mMovingText;

    @BindView(R.id.videoViewUp)
    ScalableVideoView videoViewUp;

    @BindView(R.id.videoViewFullScreen)
    ScalableVideoView videoViewFullScreen;

    @BindView(R.id.video_up_cam_liner)
    LinearLayout videoUpCam;

    ImageView wifiState;

    TextView buttonSetDate;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PHONE_STATE = 27;
    private ProgressDialog progressDialog;
    private CampaignDatabase dataManager;
    private Dialog registrationDialog = null;
    private EditText otpEditText = null;
    private EditText phoneEditText = null;
    /**
     * Set from the phone field when an OTP is requested, then reused for verification and to
     * refill the locked phone field in the OTP stage.
     */
    private String storePhone = "";
    private boolean otpRequested = false;
    /**
     * Created during field initialisation on the thread that constructs the activity, so posted
     * rotator slots run on the main thread and may touch views.
     */
    private Handler mainHandler = new Handler();
    /**
     * AdRotator replaces this at the start of every slot; it is null until the first slot runs.
     */
    private AnimatorSet adAnimator = null;
    private Random random = new Random();
    private ProgressDialog clearCacheDialog = null;

    /**
     * Replaced on each startClockSync; shutdownNow in stopClockSync cancels future runs and
     * interrupts a running task.
     */
    private ScheduledExecutorService scheduler = null;

    private StoreOfferSync storeOfferSync;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean syncServicesBound = false;

    /**
     * One rotation slot as AdRotator uses it. type 0 is an image or a full-screen video, 1 and 3
     * are split video layouts, and PRODUCT is a store offer; displayDuration counts 5-second
     * ticks.
     */
    static class AdItem {
        static final int PRODUCT = 100;

        String imagePath = null;
        String videoPath = null;
        int displayDuration = 1;
        StoreOffer product = null;
        boolean hideMovingText = false;
        int type = 0;

        public static AdItem fromAd(Context context, Campaign ad) {
            AdItem retval = new AdItem();
            // Paths are set only for the URLs the campaign has; showAd checks them for null before
            // choosing a layout.
            if (ad.getVideoUrl() != null) {
                retval.videoPath = AppUtils.getVideoPath(context, ad.getId(), ad.getVideoUrl());
            }
            if (ad.getImageUrl() != null) {
                retval.imagePath = AppUtils.getImagePath(context, ad.getId(), ad.getImageUrl());
            }
            retval.type = ad.getContentPosition();
            retval.displayDuration = ad.getNSlots();
            retval.hideMovingText = ad.getHideBanner();
            return retval;
        }

        public static AdItem fromDrawableRes(int resourceId) {
            AdItem retval = new AdItem();
            // Always shown as a plain image for a single tick.
            retval.imagePath = AppUtils.getDrawablePath(resourceId);
            retval.type = 0;
            retval.displayDuration = 1;
            return retval;
        }

        public static AdItem fromProduct(StoreOffer product) {
            AdItem retval = new AdItem();
            retval.imagePath = AppUtils.getProductImagePath(product.getImageUrl());
            // Products last one tick each, and run() may pair one with the product after it.
            retval.type = PRODUCT;
            retval.displayDuration = 1;
            retval.product = product;
            return retval;
        }

        /**
         * @return banner ad.
         */
        public static AdItem fromDefaultBanner() {
            AdItem retval = new AdItem();
            retval.imagePath = "/android_asset/telvinia-banner.jpg";
            retval.type = 0;
            retval.displayDuration = 1;
            return retval;
        }
    }

    /**
     * Runs on the scheduler thread. Each run makes up to five attempts and sleeps 10 s after each.
     * Within an attempt it tries, in order, the system clock (only when a network is available),
     * the USB RTC, then the Bluetooth source, and accepts a reading only when it is above
     * MINIMUM_VALID_TIME. Example: if only the RTC answers on the first attempt, it reports source
     * RTC with status CONNECTED after that attempt's sleep. If all five attempts fail, about 50 s
     * pass and it reports CLOCK ERR with timestamp 0.
     */
    private class ClockSyncTask implements Runnable {
        BluetoothTimeSource clock;
        /**
         * Set back to 0 after every run, so the next scheduled run searches again instead of
         * skipping its loop.
         */
        long timestamp = 0;
        String status = "DISCONNECTED";

        public ClockSyncTask(BluetoothTimeSource clock) {
            this.clock = clock;
        }

        private void resetClock() {
            timestamp = 0;
            status = null;
        }

        @Override
        public void run() {
            String updateSource = null;
            int i = 1;
            while ((timestamp <= MINIMUM_VALID_TIME) && i <= 5) {
                if (AppUtils.isNetworkAvailable(VisibilityActivity.this)) {
                    timestamp = System.currentTimeMillis();
                    status = "DISCONNECTED";
                    updateSource = "SYSTEM CLOCK";
                }

                if (timestamp <= MINIMUM_VALID_TIME) {
                    // Drops a system-clock value at or below the threshold before asking the RTC,
                    // so it is never reported.
                    timestamp = 0;
                    if (((MyApplication) getApplicationContext()).isUsbConnected()) {
                        timestamp = ((MyApplication) getApplicationContext()).getCurrentTimestamp();
                        status = "CONNECTED";
                        updateSource = "RTC";
                    }
                }

                if (timestamp <= MINIMUM_VALID_TIME) {
                    if (clock.isTimeAvailable()) {
                        timestamp = clock.getTime();
                        status = "DISCONNECTED";
                        updateSource = "BLUETOOTH";
                    }
                }

                try {
                    // The sleep happens even after a valid reading, so a successful attempt still
                    // waits 10 s before the loop test ends it.
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    // stopClockSync interrupts the task when the activity pauses: no status is
                    // posted, and the next resume schedules a new task.
                    return;
                }
                i++;
            }

            if (timestamp <= MINIMUM_VALID_TIME) {
                timestamp = 0;
                status = "DISCONNECTED";
                updateSource = "CLOCK ERR";
            }

            sendClockMessage(updateSource, status);
            resetClock();
        }

        private void sendClockMessage(String source, String status) {
            // The Bundle keys must match those read in timeHandler. The message is handled on the
            // thread that created timeHandler, not on this scheduler thread.
            Message m = timeHandler.obtainMessage(STATUS_EVENT);
            Bundle data = new Bundle();
            data.putString("TimeSource", source);
            data.putLong("Timestamp", timestamp);
            data.putString("RTCStatus", status);
            m.setData(data);
            timeHandler.sendMessage(m);
        }
    }

    /**
     * Handler() without a Looper argument binds to the thread that initialises the activity's
     * fields, so saveStatusMessage runs there. A CLOCK ERR message carries timestamp 0, which is
     * saved as Date(0).
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            timeSource = msg.getData().getString("TimeSource");
            rtcStatus = msg.getData().getString("RTCStatus");
            dataManager.saveStatusMessage("Android Device", "running",
                    new Date(msg.getData().getLong("Timestamp")), rtcStatus, timeSource);
        }
    };

    /**
     * Static bridges for AdRotator, which is a separate top-level class and cannot reach this
     * activity's private fields and methods directly.
     */
    static void refreshMovingText(VisibilityActivity activity) {
        activity.refreshMovingText();
    }

    static void checkPermissionFlow(VisibilityActivity activity, boolean permissionRequested) {
        activity.checkPermissionFlow(permissionRequested);
    }

    static CampaignDatabase getDataManager(VisibilityActivity activity) {
        return activity.dataManager;
    }

    static void setAdAnimator(VisibilityActivity activity, AnimatorSet animatorSet) {
        activity.adAnimator = animatorSet;
    }

    static AnimatorSet getAdAnimator(VisibilityActivity activity) {
        return activity.adAnimator;
    }

    static Handler getMainHandler(VisibilityActivity activity) {
        return activity.mainHandler;
    }

    static Random getRandom(VisibilityActivity activity) {
        return activity.random;
    }

    static ViewFlipper getFlipper(VisibilityActivity activity) {
        return activity.viewFlipper;
    }

    /**
     * childId is a child index, as used by the page constants in AdRotator and
     * ImageLoadCallbackImpl.
     */
    static void switchFlipperChild(VisibilityActivity activity, int childId) {
        activity.setFlipperChild(childId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed before any other setup, so crashes during the rest of creation also reach the
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.presentation_visibility);
        dataManager = CampaignDatabase.getInstance(this, false);
        // Found by id rather than through ButterKnife, because binding happens only in
        // showMainView and the flipper, Wi-Fi icon and menu button are needed during registration.
        viewFlipper = findViewById(R.id.visibility_parent_layout);
        // Stays hidden until showMainView, so the registration dialog opens over an empty screen.
        viewFlipper.setVisibility(View.GONE);
        // onResume also starts registration when no token is stored; showRegistrationDialog
        // dismisses any open dialog first, so the two calls leave one dialog.
        if (!CampaignPrefs.isAuthComplete(this)) {
            checkPhoneStatePermission(false);
        }
        wifiState = findViewById(R.id.wifi_state);
        wifiState.setSelected(AppUtils.isNetworkAvailable(this));
        buttonSetDate = findViewById(R.id.button_setDate);
        buttonSetDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });

        AppUtils.storeId = CampaignPrefs.getStoreId(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The remote's red key opens the clear-cache confirmation; the event still goes to super.
        if (keyCode == KeyEvent.KEYCODE_PROG_RED) {
            showClearCacheDialog();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        ((MyApplication) getApplicationContext()).releaseUsbResources();
        super.onPause();
        stopClockSync();
        // Pairs with registerReceiver in onResume.
        unregisterReceiver(networkReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PHONE_STATE:
                // Denying the phone-state permission closes the app. On grant, the dialog reopens
                // in the stage saved in otpRequested: phone entry if false, OTP entry if true.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPhoneStatePermission(otpRequested);
                } else {
                    finish();
                }
                break;
            default:
                // Any other request code also closes the activity.
                finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // perform authentication check
        final String authToken = CampaignPrefs.getOauthToken(this);
        // A missing or empty token starts registration. onDeviceRegistered stores the token, so
        // later resumes go straight to showMainView.
        if (authToken == null || authToken.isEmpty()) {
            viewFlipper.setVisibility(View.GONE);
            checkPhoneStatePermission(false);
        } else {
            // Runs on every authenticated resume; AdRotator removes its pending post before
            // reposting, so only one rotation chain remains.
            showMainView();
        }
        ((MyApplication) getApplicationContext()).handleUsbIntent(getIntent());
        startClockSync();
        // One-shot after 5 s. Timer runs its task on its own thread, so the view changes go
        // through runOnUiThread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        buttonSetDate.setVisibility(View.VISIBLE);
                        wifiState.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, 5000);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void startClockSync() {
        // Stopping first means repeated resumes never leave two executors polling.
        stopClockSync();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // First run after 20 s, then every 10 minutes; a run takes at most about 50 s, well within
        // the period.
        scheduler.scheduleAtFixedRate(new ClockSyncTask(new BluetoothTimeSource()), 20000L, 600000L, TimeUnit.MILLISECONDS);
    }

    private void stopClockSync() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop advertisements
        if (adRotator != null) {
            // Drops the pending slot so rotation stops while the activity is stopped; showMainView
            // posts it again on the next authenticated resume.
            mainHandler.removeCallbacks(adRotator);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Applied on every focus gain, so full-screen mode returns after a dialog or the
            // system bars have taken focus.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    protected String getMacAddress() {
        // Used only as the fallback source of the device id in showRegistrationDialog.
        return ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
    }

    /**
     * otpRequested true means an OTP has already been requested. The flag is stored so the
     * permission callback can reopen the same stage.
     */
    private void checkPhoneStatePermission(boolean otpRequested) {
        this.otpRequested = otpRequested;
        // Without the permission, the result arrives in onRequestPermissionsResult, which calls
        // back here with the saved stage.
        if (AppUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            showRegistrationDialog(otpRequested);
        } else {
            requestRuntimePermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
        }
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Looks at the Wi-Fi network specifically, not the active network. The icon's selected
            // state mirrors Wi-Fi availability only; a device without Wi-Fi has no such network.
            NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (activeNetwork != null && activeNetwork.isAvailable()) {
                wifiState.setSelected(true);
            } else {
                wifiState.setSelected(false);
            }
        }
    };
    /**
     * isAuthApproved selects the stage as in setupRegistrationDialog: false asks for the phone
     * number, true for the OTP.
     */
    private void showRegistrationDialog(boolean isAuthApproved) {
        // Closing any open dialog first means the repeated calls from onCreate, onResume and the
        // request callbacks replace the dialog instead of stacking new ones.
        dismissRegistrationDialog();
        SpannableString telviniaFooter = new SpannableString(this.getResources().getString(R.string.telvinia_footer));
        telviniaFooter.setSpan(new ForegroundColorSpan(Color.parseColor("#FCF408")), 10, 19, 0);
        registrationDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        registrationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        registrationDialog.setContentView(R.layout.dialog_store_registraion_generate_otp);
        otpEditText = registrationDialog.findViewById(R.id.otp_edittext);
        ((TextView) registrationDialog.findViewById(R.id.telvinia_label_textview)).setText(telviniaFooter);
        ((TextView) registrationDialog.findViewById(R.id.telvinia_label_textview)).setMovementMethod(LinkMovementMethod.getInstance());
        // The keyboard stays closed until a field is tapped.
        registrationDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        String deviceId = null;
        // When AppUtils has no device id, one is derived from the MAC address. The id is saved so
        // onDeviceRegistered can read it back through CampaignPrefs.
        if (AppUtils.getDeviceId(this) != null) {
            deviceId = AppUtils.getDeviceId(this);
        } else {
            deviceId = AppUtils.deviceIdFromMac(getMacAddress());
        }
        ((TextView) registrationDialog.findViewById(R.id.device_id_value_textview)).setText(deviceId);
        CampaignPrefs.setDeviceId(deviceId, this);
        setupRegistrationDialog(registrationDialog, isAuthApproved);
        // Not cancelable, so the back key cannot close it before registration completes.
        registrationDialog.setCancelable(false);
        registrationDialog.show();
    }

    private void dismissRegistrationDialog() {
        if (registrationDialog != null && registrationDialog.isShowing()) {
            registrationDialog.dismiss();
        }
        registrationDialog = null;
    }

    /**
     * Hides the soft keyboard for whichever window the token belongs to; a null context or a
     * missing service does nothing.
     */
    public static void hideKeyboard(Context context, IBinder windowToken) {
        if (context == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    private void setupRegistrationDialog(Dialog registrationDialog, boolean isAuthApproved) {
        // Marks authentication incomplete each time the dialog is built, so a restart during
        // registration enters it again from onCreate until onDeviceRegistered sets the flag true.
        CampaignPrefs.setAuthComplete(false, this);
        registrationDialog.findViewById(R.id.authentication_layout).setVisibility(View.VISIBLE);
        registrationDialog.findViewById(R.id.login_layout).setVisibility(View.GONE);
        phoneEditText = registrationDialog.findViewById(R.id.store_phone_no_edittext);
        hideKeyboard(this, phoneEditText.getWindowToken());
        // The phone stage hides the OTP section. The OTP stage locks the phone field to
        // storePhone, shows the OTP section and hides otp_textview.
        if (!isAuthApproved) {
            registrationDialog.findViewById(R.id.otp_layout).setVisibility(View.GONE);
        } else {
            registrationDialog.findViewById(R.id.otp_textview).setVisibility(View.GONE);
            phoneEditText.setText(storePhone);
            phoneEditText.setEnabled(false);
            registrationDialog.findViewById(R.id.otp_layout).setVisibility(View.VISIBLE);
        }

        // Requesting an OTP: an invalid phone or no network stops here. Otherwise StoreOtpTask
        // runs; onRequestSuccess reopens the dialog in the OTP stage, or onRequestFailed clears
        // the phone and reopens the phone stage.
        registrationDialog.findViewById(R.id.otp_layout_label_lyout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (phoneEditText.getText().toString().isEmpty() || !AppUtils.isValidPhoneNumber(phoneEditText.getText().toString())) {
                    ToastHelper.showToast(VisibilityActivity.this, getString(R.string.msg_invalid_store_phone_no), Toast.LENGTH_SHORT, 1);
                    return;
                }
                storePhone = phoneEditText.getText().toString();
                if (!AppUtils.isNetworkAvailable(VisibilityActivity.this)) {
                    AppUtils.showMessage(VisibilityActivity.this, getApplicationContext().getResources().getString(R.string.no_network), true);
                    return;
                }
                new StoreOtpTask(VisibilityActivity.this, VisibilityActivity.this, OTP_REQUEST_GENERATE, Long.parseLong(storePhone)).execute(new String[]{""});
            }
        });


        registrationDialog.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An invalid OTP clears the field. A valid one is sent with the storePhone saved
                // when the OTP was requested, and this activity is passed again as an extra
                // argument to StoreOtpTask.
                if (otpEditText.getText().toString().isEmpty() || !AppUtils.isValidOtp(otpEditText.getText().toString())) {
                    ToastHelper.showToast(VisibilityActivity.this, getResources().getString(R.string.err_verify_store_otp), Toast.LENGTH_SHORT, 1);
                    otpEditText.setText("");
                } else if (!AppUtils.isNetworkAvailable(VisibilityActivity.this)) {
                    AppUtils.showMessage(VisibilityActivity.this, getApplicationContext().getResources().getString(R.string.no_network), true);
                } else {
                    new StoreOtpTask(VisibilityActivity.this, VisibilityActivity.this, OTP_REQUEST_VERIFY, Long.parseLong(storePhone), VisibilityActivity.this).execute(new String[]{otpEditText.getText().toString()});
                }
            }
        });
    }

    // campaign rotation
    Runnable adRotator = new AdRotator(this);

    /**
     * Example with messages A and B: the part built is "A | B | ", and the text becomes that part
     * three times, joined by single spaces, then " | ". A null or empty list falls back to
     * offer_info.
     */
    private void refreshMovingText() {
        List<Campaign> campaigns = dataManager.getCampaignsWithMessage();
        if (campaigns != null && !campaigns.isEmpty()) {
            StringBuilder result = new StringBuilder("");
            for (int i = 0; i < campaigns.size(); i++) {
                result.append(campaigns.get(i).getMessage()).append(" | ");
            }
            mMovingText.setText(result.toString() + " " + result.toString() + " " + result.toString() + " | ");
        } else {
            mMovingText.setText(R.string.offer_info);
        }
    }

    // Currently does nothing.
    private synchronized void checkPermissionFlow(final boolean permissionRequested) {
    }

    @Override
    public void onRequestSuccess(Object result, int requestId) {
        // Only OTP generation is handled here; any other request id is ignored.
        switch (requestId) {
            case OTP_REQUEST_GENERATE:
                dismissRegistrationDialog();
                hideKeyboard(this, phoneEditText.getWindowToken());
                checkPhoneStatePermission(true);
                break;
        }
    }

    @Override
    public void onRequestFailed(String message, int requestId) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        ToastHelper.showToast(this, message, Toast.LENGTH_SHORT, 2);
        switch (requestId) {
            case OTP_REQUEST_GENERATE:
                // A failed generation clears the phone and restarts at the phone stage. A failed
                // verification reopens the OTP stage, where setup refills the phone field from
                // storePhone.
                phoneEditText.setText("");
                checkPhoneStatePermission(false);
                break;
            case OTP_REQUEST_VERIFY:
                phoneEditText.setText("");
                checkPhoneStatePermission(true);
                break;
            default:
                dismissRegistrationDialog();
        }
    }


    @Override
    public void onDeviceRegistered(ApiDeviceRegistrationResponse mDeviceRegisterResponse) {
        hideKeyboard(this, phoneEditText.getWindowToken());
        dismissRegistrationDialog();
        // Storing the token is what makes onResume skip registration from now on; the store id
        // also updates the shared AppUtils value in memory.
        CampaignPrefs.saveAuthentication(this, mDeviceRegisterResponse.access_token,
                mDeviceRegisterResponse.store_details.store_id, CampaignPrefs.getDeviceIdOrEmpty(this));
        CampaignPrefs.setAuthComplete(true, this);
        AppUtils.storeId = mDeviceRegisterResponse.store_details.store_id;
        showMainView();
    }

    private void showMainView() {
        bindSyncServices();
        viewFlipper.setVisibility(View.VISIBLE);
        ButterKnife.bind(this);
        // Selecting the text view lets a marquee ellipsize, if the layout sets one, scroll without
        // focus.
        mMovingText.setSelected(true);
        refreshMovingText();
        mainHandler.post(adRotator);
    }

    /**
     * StoreOfferSync is bound so this activity can register as its listener, and unbound in
     * onDestroy. GlobalSyncService is only started, not bound.
     */
    private void bindSyncServices() {
        syncServicesBound = bindService(new Intent(this, StoreOfferSync.class), syncConnection, BIND_AUTO_CREATE);
        startService(new Intent(this, GlobalSyncService.class));
    }

    @Override
    protected void onDestroy() {
        if (syncServicesBound) {
            unbindService(syncConnection);
        }
        super.onDestroy();
    }

    private ServiceConnection syncConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            StoreOfferSync.LocalBinder binder = (StoreOfferSync.LocalBinder) service;
            storeOfferSync = binder.getService();
            // Calls start on the service with this activity as its callback.
            storeOfferSync.start(true, VisibilityActivity.this);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Cleared on an unexpected disconnect; the framework does not call this on a normal
            // unbindService.
            storeOfferSync = null;
        }
    };

    private void setFlipperChild(int childId) {
        // setDisplayedChild takes a child index, not a view id.
        viewFlipper.setDisplayedChild(childId);
    }

    private void showMenu(View view) {
        // The popup is anchored at the button's screen position with top-start gravity, undimmed
        // and with a transparent background.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        View menuView = getLayoutInflater().inflate(R.layout.menu_layout, null);
        builder.setView(menuView);
        final AlertDialog dialog = builder.create();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.START;
        wlp.x = location[0];
        wlp.y = location[1];
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // The size is set after show(), because a dialog window's layout is applied when it is
        // shown; 200 by 250 are pixels.
        Objects.requireNonNull(dialog.getWindow()).setLayout(200, 250);
        dialog.setCanceledOnTouchOutside(true);
        menuView.findViewById(R.id.tv_set_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((MyApplication) getApplicationContext()).requireUsbConnection(VisibilityActivity.this);
            }
        });

        menuView.findViewById(R.id.tv_abt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showAboutDialog();
            }
        });
        menuView.findViewById(R.id.tv_force_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                restartForceSyncService();
            }
        });


        menuView.findViewById(R.id.tv_clear_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showClearCacheDialog();
            }
        });
    }

    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customView = LayoutInflater.from(this).inflate(R.layout.app_store_info_layout, null);
        builder.setView(customView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        TextView tvAppVersion = customView.findViewById(R.id.tvAppVersion);
        TextView tvStoreId = customView.findViewById(R.id.tvStoreId);
        TextView tvRTCConnectionStatus = customView.findViewById(R.id.tvRTCConnectionStatus);
        try {
            tvAppVersion.setText("Ver: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            tvStoreId.setText("Store Id: "+ CampaignPrefs.getStoreId(this));
            tvRTCConnectionStatus.setText(String.valueOf(((MyApplication) getApplicationContext()).isUsbConnected()));
            // The RTC time row appears only while the USB clock reports as connected.
            if(((MyApplication) getApplicationContext()).isUsbConnected()){
                TextView tvRTCTime = customView.findViewById(R.id.tvRTCTime);
                tvRTCTime.setVisibility(View.VISIBLE);
                tvRTCTime.setText(((MyApplication)getApplicationContext()).formatCurrentDate());
            }
            customView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void restartForceSyncService() {
        Intent forceSyncIntent = new Intent(this, ForceSyncStatusService.class);
        // Stopping first makes the start create a new service instance, as long as nothing else
        // keeps it bound.
        stopService(forceSyncIntent);
        startService(forceSyncIntent);
    }

    private void showClearCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.clear_cache_warning));
        builder.setCancelable(true);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // After confirmation, a blocking progress dialog covers the screen while files and
                // database rows are deleted off the main thread. The dialog is then dismissed back
                // on the UI thread.
                clearCacheDialog = ProgressDialog.show(VisibilityActivity.this,
                        "", getString(R.string.clear_cache_pd), true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        // AdRotator's list is not rebuilt here; its current items remain until it
                        // reaches the end of the list and reloads.
                        deleteResourceDirectory();
                        dataManager.deleteAllCampaigns();
                        dataManager.deleteAllStoreOffers();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (clearCacheDialog.isShowing()) {
                                    clearCacheDialog.dismiss();
                                }
                                onRequestHandled();
                            }
                        });
                    }
                }).start();
            }
        });

        AlertDialog customDialog = builder.create();
        customDialog.show();
    }

    @Override
    public void onRequestHandled() {
        checkPermissionFlow(true);
    }

    private void deleteResourceDirectory() {
        // Only direct children are deleted before the directory itself; File.delete removes a
        // directory only when it is empty.
        File assets = new File(getFilesDir(), "visibilityresources/");
        File[] resourceAssets = assets.listFiles();
        if (assets.exists() && resourceAssets.length > 0) {
            for (File asset : resourceAssets) {
                asset.delete();
            }
        }
        assets.delete();
    }

    private void requestRuntimePermissions(String[] permissions, int requestCode) {
        // The outcome is delivered to onRequestPermissionsResult with the same request code.
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }
}
