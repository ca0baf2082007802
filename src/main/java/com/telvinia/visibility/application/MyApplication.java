/*
 * Keeps one USB clock connection for the whole process, together with the date and time that clock
 * last reported, and drives the dialogs that set a new date and time on it. handleUsbIntent opens
 * a connection and registers usbReceiver, which drops the connection when a device is detached;
 * releaseUsbResources closes it and unregisters the receiver. Each connection is created with
 * timestampHandler, which copies readings into the year-to-seconds fields. requireUsbConnection
 * starts the setting flow: a date picker seeded from those fields, then a time picker, each
 * writing the shared dateInstance to the connection.
 */
package com.telvinia.visibility.application;

import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDexApplication;

import com.telvinia.visibility.R;
import com.telvinia.visibility.pojo.DateInstance;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import unnamed.UsbClockConnection;
import unnamed.UsbClockReader;

/**
 * Application that holds the USB clock connection and the date and time
 * it last reported.
 */
public class MyApplication extends MultiDexApplication {

    /**
     * Null whenever no clock is open. Both picker listeners check it before writing, because the
     * detach receiver can clear it while a dialog is showing.
     */
    public UsbClockConnection usbConnection = null;
    public long currentTimestamp;
    /**
     * The last clock reading: year is an offset from 2000, and month is already 0-based for
     * Calendar because timestampHandler subtracts one on arrival.
     */
    public byte year, month, date, hour, minute, seconds;
    /**
     * Shared by both pickers. The date picker fills year, month and date, the time picker adds
     * hour, minute and seconds, and each step sends the whole instance to the clock.
     */
    public DateInstance dateInstance = new DateInstance();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Must follow a handleUsbIntent call, because Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    public void releaseUsbResources() {
        if (usbConnection != null)
            usbConnection.close();
        usbConnection = null;
        unregisterReceiver(usbReceiver);
    }

    /**
     * An attach intent opens that one device. Any other intent scans every attached device and
     * keeps the first one that opens. A connection still open from an earlier call is closed first.
     * Each call registers usbReceiver again.
     */
    public void handleUsbIntent(Intent intent) {
        if (usbConnection != null)
            usbConnection.close();
        usbConnection = null;
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // A device with no interfaces yields null here, which leaves no connection.
            usbConnection = openUsbDevice(device);
        } else {
            UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
            // An empty list, or one where no device opens, leaves usbConnection null.
            for (UsbDevice device : manager.getDeviceList().values()) {
                usbConnection = openUsbDevice(device);
                if (usbConnection != null) {
                    break;
                }
            }
        }

        IntentFilter filter = new IntentFilter();
        // Covers both attach and detach, though onReceive acts only on detach.
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);
        PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".USB_PERMISSION"), 0);
    }

    public BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Attach broadcasts are ignored here, so nothing in this receiver reopens the
            // connection after a replug.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The detached device is not compared with the open one, so unplugging any USB
                // device closes the clock connection.
                if (device != null && usbConnection != null) {
                    synchronized (usbConnection) {
                        usbConnection.close();
                        usbConnection = null;
                    }
                }
            }
        }
    };

    /**
     * Establish a connection with the USB device
     */
    public UsbClockConnection openUsbDevice(UsbDevice device) {
        // A device that exposes no interfaces is rejected with null, without calling create.
        if (device.getInterfaceCount() > 0) {
            UsbClockConnection usbClockConnection = UsbClockConnection.create(getApplicationContext(), device, timestampHandler);
            if (usbClockConnection != null && usbClockConnection.getClass().equals(UsbClockReader.class)) {
            }
            return usbClockConnection;
        }
        return null;
    }

    public boolean isUsbConnected() {
        // Returns false both when no connection exists and when one exists but reports itself
        // disconnected.
        if (usbConnection != null && usbConnection.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Has three outcomes: a connected clock opens the date picker on the given activity, an open
     * but disconnected one shows not_connected, and no connection shows no_device. An activity is
     * needed because dialogs must be shown in an activity context.
     */
    public void requireUsbConnection(final AppCompatActivity activity) {
        Context context = getApplicationContext();
        if (usbConnection != null) {
            if (usbConnection.isConnected()) {
                showDatePicker(activity);
            } else {
                Toast.makeText(context, R.string.not_connected, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.no_device, Toast.LENGTH_SHORT).show();
        }
    }

    public Handler timestampHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages whose what equals 1 carry a reading, and all others are dropped. All
            // seven values arrive in one Bundle under the keys read below.
            if (msg.what == 1) {
                setCurrentTimestamp(MyApplication.this, msg.getData().getLong("CURRENT_TIMESTAMP"));
                setYear(MyApplication.this, msg.getData().getByte("CURRENT_YEAR"));
                // Stored one lower to match Calendar's 0-based months, so a reported 3 becomes 2,
                // which Calendar reads as March.
                setMonth(MyApplication.this, (byte) (msg.getData().getByte("CURRENT_MONTH") - 1));
                setDate(MyApplication.this, msg.getData().getByte("CURRENT_DAY"));
                setHour(MyApplication.this, msg.getData().getByte("CURRENT_HOUR"));
                setMinute(MyApplication.this, msg.getData().getByte("CURRENT_MINUTE"));
                setSeconds(MyApplication.this, msg.getData().getByte("CURRENT_SECONDS"));
            }
        }
    };

    public String formatCurrentDate() {

        // Starts from the current time, so fields not set below, such as milliseconds, keep the
        // current value.
        Calendar calendar = Calendar.getInstance();
        // Year is an offset from 2000, so a stored 24 becomes 2024. With month 2, date 5, hour 14,
        // minute 7 and seconds 9, the result reads Mar 05, 2024 02:07:09 PM in an English locale.
        calendar.set(year + 2000, month, date, hour, minute, seconds);
        return new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aaa").format(new Date(calendar.getTimeInMillis()));
    }

    public long getCurrentTimestamp() {
        return currentTimestamp;
    }

    /**
     * These static setters take the instance explicitly and return the value they stored, so a
     * call can be used inline.
     */
    public static long setCurrentTimestamp(MyApplication application, long currentTimestamp) {
        application.currentTimestamp = currentTimestamp;
        return currentTimestamp;
    }

    public static byte setMonth(MyApplication application, byte month) {
        application.month = month;
        return month;
    }

    public static byte setDate(MyApplication application, byte date) {
        application.date = date;
        return date;
    }

    public static byte setHour(MyApplication application, byte hour) {
        application.hour = hour;
        return hour;
    }

    public static byte setMinute(MyApplication application, byte minute) {
        application.minute = minute;
        return minute;
    }

    public static byte setYear(MyApplication application, byte year) {
        application.year = year;
        return year;
    }

    public static byte setSeconds(MyApplication application, byte seconds) {
        application.seconds = seconds;
        return seconds;
    }

    /**
     * The dialog opens on the clock's last reported date, not the phone's, so before any reading
     * arrives it is seeded with the fields' zero defaults.
     */
    public final void showDatePicker(final AppCompatActivity dashboardActivity) {

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                dashboardActivity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                        // The clock keeps two-digit years and 1-based months: picking 2024 with
                        // the picker's month 2 stores 24 and 3.
                        dateInstance.year = (byte) (Math.abs(year) % 100);
                        dateInstance.month = (byte) (month + 1);
                        dateInstance.date = (byte) dayOfMonth;
                        // The clock may have been unplugged while the dialog was open.
                        if (usbConnection == null) {
                            Toast.makeText(getApplicationContext(), R.string.no_device, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The date is sent before the time picker opens, so cancelling that picker
                        // leaves the new date already sent.
                        usbConnection.setDateInstance(dateInstance);
                        showTimePicker(MyApplication.this, dashboardActivity);
                    }
                },
                year + 2000,
                month,
                date
        );
        datePickerDialog.show();
    }

    /**
     * A static route into showTimePickerDialog, called from the date listener with the application
     * instance.
     */
    public static void showTimePicker(MyApplication myApplication, AppCompatActivity dashboardActivity) {
        myApplication.showTimePickerDialog(dashboardActivity);
    }

    public final void showTimePickerDialog(AppCompatActivity dashboardActivity) {
        // The phone's current time fills hour, minute and seconds first. The picker then replaces
        // only hour and minute, so seconds always comes from the phone.
        Calendar currentCal = Calendar.getInstance();
        dateInstance.hour = (byte) currentCal.get(Calendar.HOUR_OF_DAY);
        dateInstance.minute = (byte) currentCal.get(Calendar.MINUTE);
        dateInstance.seconds = (byte) currentCal.get(Calendar.SECOND);

        TimePickerDialog timePickerDialog = new TimePickerDialog(
                dashboardActivity,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        dateInstance.hour = (byte) hourOfDay;
                        dateInstance.minute = (byte) minute;
                        if (usbConnection == null) {
                            Toast.makeText(getApplicationContext(), R.string.no_device, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        usbConnection.setDateInstance(dateInstance);
                    }
                },
                hour,
                minute,
                false
        );
        timePickerDialog.show();
    }
}
