package com.telvinia.visibility;

import android.Manifest;
import android.app.Dialog;
import android.widget.TextView;

import com.telvinia.visibility.activity.VisibilityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsRegistrationDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(VisibilityActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView deviceId = dialog.findViewById(R.id.device_id_value_textview);
        System.out.println("device id " + deviceId.getText());
        assertFalse(deviceId.getText().toString().isEmpty());
    }
}
