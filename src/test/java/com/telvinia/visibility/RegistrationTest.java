/*
 * Walks the registration dialog shown on first launch. A phone number requests an OTP from the
 * test server, the entered OTP is verified, and success stores the credentials and reveals the
 * main layout. The helpers always act on the latest dialog because each stage may replace it.
 * inOtpStage tells the phone stage from the OTP stage by whether otp_layout is visible.
 */
package com.telvinia.visibility;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvinia.visibility.activity.VisibilityActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;
import unnamed.CampaignPrefs;

import static com.telvinia.visibility.TestHost.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Rule
    public final TestHost host = new TestHost();

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static boolean inOtpStage() {
        // A dismissed dialog, or one without otp_layout, counts as not in the OTP stage, so
        // callers can keep polling while dialogs are swapped.
        return dialog().isShowing() && dialog().findViewById(R.id.otp_layout) != null
                && dialog().findViewById(R.id.otp_layout).getVisibility() == View.VISIBLE;
    }

    private static void generateOtp(String phone) throws InterruptedException {
        ((EditText) dialog().findViewById(R.id.store_phone_no_edittext)).setText(phone);
        // otp_layout_label_lyout is the control that submits the phone number.
        dialog().findViewById(R.id.otp_layout_label_lyout).performClick();
    }

    private static void verifyOtp(String otp) {
        ((EditText) dialog().findViewById(R.id.otp_edittext)).setText(otp);
        dialog().findViewById(R.id.ok_button).performClick();
    }

    @Test
    public void registersByPhoneAndOtp() throws Exception {
        VisibilityActivity activity = host.launch();
        assertTrue(dialog().isShowing());
        String deviceId = ((TextView) dialog().findViewById(R.id.device_id_value_textview)).getText().toString();
        assertFalse(deviceId.isEmpty());
        assertEquals(View.GONE, dialog().findViewById(R.id.otp_layout).getVisibility());

        generateOtp("9876543210");
        waitUntil(RegistrationTest::inOtpStage);
        // lastOtp returns the code the test server issued, so verification succeeds and store id
        // 1, the token and the shown device id are saved.
        verifyOtp(host.lastOtp());
        waitUntil(() -> activity.findViewById(R.id.visibility_parent_layout).getVisibility() == View.VISIBLE);

        assertNotNull(CampaignPrefs.getOauthToken(activity));
        assertEquals(1, CampaignPrefs.getStoreId(activity));
        assertEquals(1, AppUtils.storeId);
        assertEquals(deviceId, CampaignPrefs.getDeviceId(activity));
        assertTrue(CampaignPrefs.isAuthComplete(activity));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void invalidPhoneShowsToastAndSendsNothing() throws Exception {
        VisibilityActivity activity = host.launch();
        // Five digits fail the phone check before any request is made, so the server's printed log
        // stays empty.
        generateOtp("98765");
        assertEquals(activity.getString(R.string.msg_invalid_store_phone_no), ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.printed.isEmpty());
        assertFalse(inOtpStage());
    }

    @Test
    public void wrongOtpShowsServerStatusAndReopensOtpStageWithPhone() throws Exception {
        host.launch();
        generateOtp("9876543210");
        waitUntil(RegistrationTest::inOtpStage);
        Dialog otpStage = dialog();
        verifyOtp("000000");
        // The new OTP stage must be a different dialog, and not the progress dialog shown during
        // verification. It must keep the phone number with editing disabled, and no token may be
        // saved.
        waitUntil(() -> dialog() != otpStage && !(dialog() instanceof android.app.ProgressDialog) && inOtpStage());

        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        EditText phone = dialog().findViewById(R.id.store_phone_no_edittext);
        assertEquals("9876543210", phone.getText().toString());
        assertFalse(phone.isEnabled());
        assertNull(CampaignPrefs.getOauthToken(host.app));
    }

    @Test
    public void noNetworkShowsMessage() throws Exception {
        VisibilityActivity activity = host.launch();
        // With no active network, the dialog's message view shows no_network and no request is
        // sent.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        generateOtp("9876543210");
        TextView message = dialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.no_network), message.getText().toString());
        assertTrue(host.server.printed.isEmpty());
    }
}
