/*
 * Runs the app in an endless loop inside one Robolectric test method. start() prepares the host
 * and builds the activity. Then, every tick, it advances the main looper, runs any services the
 * app started, reprints the screen if it changed and executes at most one queued command. A daemon
 * thread moves standard-input lines into a queue, so the loop never blocks on input. run()
 * interprets commands, find() resolves view ids, and showScreen() with describe() turn the windows
 * into text and a PNG.
 */
package com.telvinia.visibility.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telvinia.visibility.activity.VisibilityActivity;
import com.telvinia.visibility.application.MyApplication;
import com.telvinia.visibility.storeoffers.StoreOfferSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

import stubserver.StandInServer;
import unnamed.UsbClockReader;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the display app under Robolectric, its host here, with the stand-in server up (unless
 * visibility.server already names one). It plays only the host's part: READ_PHONE_STATE is granted
 * as a user would, services the app starts or binds are created and handed to it, every media
 * source plays, the USB clock stand-in is attached on -Dstandin.clock=true, and the clock runs in
 * real time. Each time the screen's text changes it prints it, and each time the picture changes
 * it saves target/screen.png. Lines read from standard input drive it:
 *   type VIEW_ID TEXT   types TEXT into the view with that id name
 *   tap VIEW_ID         clicks that view (android:id/button1 is a dialog's OK)
 *   key KEYCODE         presses a key, e.g. key PROG_RED
 *   quit                ends it (so does the end of input)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private Application app;
    private Activity activity;
    /**
     * Compared with each new dump, so an unchanged screen prints nothing.
     */
    private String lastScreen = "";
    private Bitmap lastPicture;

    @Test
    public void start() throws Exception {
        // Only starts the local server when no address is set, and it sets the address before the
        // app is built.
        if (System.getProperty("visibility.server", "").isEmpty()) {
            File data = new File(System.getProperty("standin.data", "target/stand-in-data"));
            data.mkdirs();
            StandInServer server = new StandInServer(0, data);
            server.start();
            System.setProperty("visibility.server", "http://127.0.0.1:" + server.getListeningPort());
            System.out.println("Stand-in server at " + System.getProperty("visibility.server") + ", data " + data);
        }
        app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        host.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        StoreOfferSync offers = Robolectric.buildService(StoreOfferSync.class).create().get();
        // The binder of one created instance is registered, so every bindService to StoreOfferSync
        // connects to that instance.
        host.setComponentNameAndServiceForBindService(new ComponentName(app, StoreOfferSync.class), offers.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Boolean.getBoolean is true only for the value "true", ignoring case. The clock is
        // registered before the activity is built, so the device is already attached when setup
        // runs.
        FakeUsbClock clock = Boolean.getBoolean("standin.clock") ? new FakeUsbClock(app) : null;
        activity = Robolectric.buildActivity(VisibilityActivity.class).setup().get();
        if (clock != null) {
            // serve() comes after setup because the reader it needs is the connection the
            // application holds once the activity is up.
            clock.serve((UsbClockReader) ((MyApplication) app).usbConnection);
        }

        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Added after the last line or after a read error, so the end of input stops the loop
            // just as quit does.
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        int startId = 0;
        while (true) {
            // Advances the main looper's clock by 100 ms and runs what falls due; with the 100 ms
            // sleep below, this keeps it near real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent started; (started = host.getNextStartedService()) != null; ) {
                // Each started intent gets a new service instance, found by its component's class
                // name; startIds count from 1.
                Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, started).create().startCommand(0, ++startId);
            }
            showScreen();
            // poll() does not wait, so at most one command runs per tick.
            String command = input.poll();
            if (command != null && !run(command.trim())) {
                return;
            }
            Thread.sleep(100);
        }
    }

    private boolean run(String command) {
        // Splits into at most three parts, so TEXT keeps its spaces: "type name Hello there" gives
        // type, name and "Hello there".
        String[] words = command.split(" ", 3);
        try {
            switch (words[0]) {
                case "quit":
                    return false;
                case "type":
                    ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                    break;
                case "tap":
                    find(words[1]).performClick();
                    break;
                case "key":
                    activity.onKeyDown(KeyEvent.keyCodeFromString("KEYCODE_" + words[1]), null);
                    break;
                default:
                    System.out.println("Unknown command: " + command);
            }
        } catch (RuntimeException e) {
            System.out.println("Cannot " + command + ": " + e);
        }
        return true;
    }

    /** The view with that id name in the topmost window that has it. */
    private View find(String idName) {
        // A full name such as android:id/button1 is resolved with its own package and type; a name
        // not found gives 0.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        // Searches from the last shown dialog backward, taking it as topmost, before falling back
        // to the activity.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog.findViewById(id);
            }
        }
        return activity.findViewById(id);
    }

    private void showScreen() throws Exception {
        StringBuilder screen = new StringBuilder();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        describe(root, screen);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                canvas.save();
                // Shifted to the dialog's screen position, then restored so the next dialog starts
                // from the origin.
                canvas.translate(at[0], at[1]);
                window.draw(canvas);
                canvas.restore();
                screen.append("-- dialog --\n");
                describe(window, screen);
            }
        }
        // Only the most recent toast is listed, once any toast has been shown.
        if (ShadowToast.getLatestToast() != null) {
            screen.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        if (!screen.toString().equals(lastScreen)) {
            lastScreen = screen.toString();
            System.out.print("== screen ==\n" + lastScreen);
        }
        // A pixel comparison, so redraws that change nothing do not rewrite the file; the first
        // frame is always saved.
        if (lastPicture == null || !bitmap.sameAs(lastPicture)) {
            lastPicture = bitmap;
            try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
    }

    private void describe(View view, StringBuilder screen) {
        // isShown() is false when this view or any ancestor is hidden, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint: an empty field with hint Name and no id prints "[] (Name)".
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty()) {
                String id = view.getId() == View.NO_ID ? "" : app.getResources().getResourceEntryName(view.getId());
                screen.append("[").append(id).append("] ").append(shown).append('\n');
            }
        } else if (view instanceof ViewFlipper) {
            screen.append("[page] ").append(((ViewFlipper) view).getDisplayedChild()).append('\n');
        }
        // ViewFlipper is a ViewGroup too, so its children are walked, and each hidden one returns
        // at the top.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
