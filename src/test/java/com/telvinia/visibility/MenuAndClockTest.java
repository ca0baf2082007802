/*
 * Drives the registered main screen through its settings menu, USB clock, key handling,
 * clock-status task, boot receiver and crash handler under Robolectric, with the TestHost rule
 * supplying the app, database and registration. Most tests call start first, which registers,
 * launches the activity and optionally attaches a FakeUsbClock; menu then opens the settings
 * dialog and clicks one item. Work posted to the main thread runs only when a test idles the main
 * looper, and background work is awaited with waitUntil. The order register, launch, serve, then
 * interact must be kept.
 */
package com.telvinia.visibility;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvinia.visibility.activity.VisibilityActivity;
import com.telvinia.visibility.application.MyApplication;
import com.telvinia.visibility.start.FakeUsbClock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.BluetoothTimeSource;
import unnamed.CrashHandler;
import unnamed.StatusMessage;
import unnamed.StoreOffer;
import unnamed.UsbClockReader;

import static com.telvinia.visibility.TestHost.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuAndClockTest {
    @Rule
    public final TestHost host = new TestHost();

    private VisibilityActivity activity;

    private MyApplication app() {
        return (MyApplication) host.app;
    }

    /** A registered screen, with the fake clock attached and answering when clock is set. */
    private FakeUsbClock start(boolean clock) throws Exception {
        // The fake is built before the launch, but serve needs the usbConnection that the launched
        // app holds, so it is attached only afterwards. With clock false, null is returned and
        // usbConnection stays as the app made it.
        FakeUsbClock fake = clock ? new FakeUsbClock(host.app) : null;
        host.register(9876543210L);
        activity = host.launch();
        if (clock) {
            fake.serve((UsbClockReader) app().usbConnection);
        }
        return fake;
    }

    private Dialog menu(int item) {
        // button_setDate opens the menu dialog and the item is looked up inside that dialog. The
        // dialog returned is whatever the item opened, e.g. a DatePickerDialog for tv_set_date or
        // the about dialog for tv_abt.
        activity.findViewById(R.id.button_setDate).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a dialog's OK button; the dialog handles it on the main looper. */
    private static void ok(android.app.AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long clockTime() {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes the milliseconds and every other field, so the value is exact to the second
        // and can be compared with == against the app's timestamp. Month 0 is January, giving 15
        // Jan 2027 09:30:05 in the default time zone.
        calendar.clear();
        calendar.set(2027, 0, 15, 9, 30, 5);
        return calendar.getTimeInMillis();
    }

    @Test
    public void clockReplyUpdatesApplicationTime() throws Exception {
        start(true);
        // The fake clock replies asynchronously, so the test polls until the app timestamp equals
        // clockTime before it checks the formatted text.
        waitUntil(() -> app().getCurrentTimestamp() == clockTime());
        assertEquals("Jan 15, 2027 09:30:05 AM", app().formatCurrentDate());
    }

    @Test
    public void aboutShowsVersionStoreAndClock() throws Exception {
        start(true);
        waitUntil(() -> activity.findViewById(R.id.button_setDate).getVisibility() == View.VISIBLE);
        // The about dialog is checked against the clock time, so the reply must have landed before
        // the menu is opened.
        waitUntil(() -> app().getCurrentTimestamp() == clockTime());
        Dialog about = menu(R.id.tv_abt);
        assertEquals("Ver: 1.0", ((TextView) about.findViewById(R.id.tvAppVersion)).getText().toString());
        assertEquals("Store Id: 1", ((TextView) about.findViewById(R.id.tvStoreId)).getText().toString());
        assertEquals("true", ((TextView) about.findViewById(R.id.tvRTCConnectionStatus)).getText().toString());
        assertEquals("Jan 15, 2027 09:30:05 AM", ((TextView) about.findViewById(R.id.tvRTCTime)).getText().toString());
    }

    @Test
    public void setDateWritesFrameToClock() throws Exception {
        FakeUsbClock clock = start(true);
        DatePickerDialog datePicker = (DatePickerDialog) menu(R.id.tv_set_date);
        // DatePicker months are zero-based, so 1 is February, and day 29 is valid because 2028 is
        // a leap year.
        datePicker.updateDate(2028, 1, 29);
        ok(datePicker);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(18, 45);
        ok(timePicker);
        // Index 6 of the frame carries the hour, so the wait ends only once the frame with the
        // picked time has been written.
        waitUntil(() -> clock.lastSet != null && clock.lastSet[6] == 18);
        byte[] frame = clock.lastSet;
        // Traced: ( and S open the frame, byte 3 is day 29, byte 4 is month 2 (picker month 1 plus
        // one), byte 5 is 2028 as 28, then hour 18 and minute 45. Byte 8 is not checked, and byte
        // 9 must close the frame with ).
        assertArrayEquals(new byte[]{'(', 'S', 1, 29, 2, 28, 18, 45}, java.util.Arrays.copyOf(frame, 8));
        assertEquals(')', frame[9]);
    }

    @Test
    public void setDateWithoutClockOrConnectionToasts() throws Exception {
        start(false);
        menu(R.id.tv_set_date);
        assertEquals(activity.getString(R.string.no_device), ShadowToast.getTextOfLatestToast());

        // A reader built on a fake device and then closed covers the other branch: a device is
        // present but not connected, so the toast is not_connected.
        app().usbConnection = new UsbClockReader(host.app, new FakeUsbClock(host.app).device, app().timestampHandler);
        app().usbConnection.close();
        menu(R.id.tv_set_date);
        assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clockUnpluggedWhileDatePickerOpenToasts() throws Exception {
        FakeUsbClock clock = start(true);
        DatePickerDialog datePicker = (DatePickerDialog) menu(R.id.tv_set_date);
        // The test detaches the same device the fake serves and idles so the receiver runs; the
        // picker's OK then meets a missing clock and toasts no_device.
        host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, clock.device));
        shadowOf(Looper.getMainLooper()).idle();
        ok(datePicker);
        assertEquals(activity.getString(R.string.no_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkChangeWithoutWifiLeavesIconUnselected() throws Exception {
        start(false);
        // A null Wi-Fi NetworkInfo plus the connectivity broadcast drives the receiver down the
        // no-Wi-Fi path, which leaves wifi_state unselected.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.wifi_state).isSelected());
    }

    @Test
    public void redKeyClearsCache() throws Exception {
        start(false);
        // A media file under visibilityresources and an offer pointing at it give the cache clear
        // something to remove on disk and in the database.
        File media = new File(activity.getFilesDir(), "visibilityresources/campaign1");
        media.getParentFile().mkdirs();
        media.createNewFile();
        host.database().storeOffersDao.insert(new StoreOffer(1, 1, 100, 90, "Tea", "flat", media.getPath()));

        // The red key opens a confirmation AlertDialog, and OK starts the clear behind a
        // ProgressDialog. Its dismissal marks the end, so the test waits for it before checking
        // the file and the table.
        activity.onKeyDown(KeyEvent.KEYCODE_PROG_RED, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertFalse(media.exists());
        assertTrue(host.database().getStoreOffers().isEmpty());
    }

    private StatusMessage runClockSync() throws Exception {
        Constructor<?> task = Class.forName(VisibilityActivity.class.getName() + "$ClockSyncTask")
                .getDeclaredConstructor(VisibilityActivity.class, BluetoothTimeSource.class);
        task.setAccessible(true);
        // The task is a nested class whose constructor takes the activity and a
        // BluetoothTimeSource. It is reached by reflection and run on its own thread. The main
        // looper is then idled so any work it posted completes, and the newest status row is
        // returned.
        Thread thread = new Thread((Runnable) task.newInstance(activity, new BluetoothTimeSource()));
        thread.start();
        // Each round sleeps 10 s, and an interrupted task ends without a status.
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        List<StatusMessage> rows = host.database().getStatusMessages();
        return rows.get(rows.size() - 1);
    }

    @Test
    public void clockStatusFromSystemClockIsSaved() throws Exception {
        start(false);
        long before = System.currentTimeMillis();
        StatusMessage status = runClockSync();
        assertEquals("Android Device", status.getId());
        assertEquals("running", status.getMessage());
        assertEquals("SYSTEM CLOCK", status.getSource());
        assertEquals("DISCONNECTED", status.getRtcStatus());
        assertTrue(status.getCreatedAt().getTime() >= before);
    }

    @Test
    public void clockStatusWithoutNetworkOrClockIsClockError() throws Exception {
        start(false);
        // With no active network as well as no clock, the task records source CLOCK ERR and a
        // createdAt of 0 ms.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StatusMessage status = runClockSync();
        assertEquals("CLOCK ERR", status.getSource());
        assertEquals(0, status.getCreatedAt().getTime());
    }

    @Test
    public void bootStartsDisplayWithKeyguardOff() {
        // The boot broadcast must start VisibilityActivity with FLAG_ACTIVITY_NEW_TASK, since it
        // is started from a non-activity context, and must leave the keyguard disabled.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(VisibilityActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        KeyguardManager keyguard = (KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
    }

    @Test
    public void uncaughtExceptionReachesCrashHandler() throws Exception {
        // A recording handler is installed before start so that the CrashHandler set up during
        // launch finds it as the current default. The crash must then reach both the CrashHandler
        // log and this recorder. The finally block restores the JVM-wide default so other tests
        // are unaffected.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.set(error));
        try {
            start(false);
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
            Thread failing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            failing.start();
            failing.join();
            assertEquals("boom", passedOn.get().getMessage());
            assertTrue(ShadowLog.getLogsForTag("[CrashHandler]").stream().anyMatch(log -> log.throwable == passedOn.get()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
