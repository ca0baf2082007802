/*
 * Stand-in for the USB clock, a device: a fake clock on Robolectric's USB shadows, attached by the
 * start on -Dstandin.clock=true and used by the tests.
 */
package com.telvinia.visibility.start;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;

import unnamed.UsbClockReader;

import static org.robolectric.Shadows.shadowOf;

/**
 * A USB clock on Robolectric's USB shadows. It reads the 64-byte frames UsbClockReader transfers,
 * answers a read request "( G" with "[ G" and its time in the reader's read buffer (where a real
 * read transfer puts it) and takes its time from a set frame "( S", keeping the last one and
 * printing the date and time it now holds.
 */
public class FakeUsbClock {
    /** day, date, month, year, hour, minute, seconds: Friday 15 January 2027, 09:30:05 */
    private final byte[] time = {5, 15, 1, 27, 9, 30, 5};

    /**
     * Added to the shadow UsbManager in the constructor, so it is listed as soon as this object
     * exists.
     */
    public final UsbDevice device;
    /**
     * Copy of the whole 64-byte set frame; volatile because the serving thread writes it while
     * tests read it from another thread.
     */
    public volatile byte[] lastSet;

    public FakeUsbClock(Context context) {
        // Control interface 0 and data interface 1; the data interface has bulk endpoints 0x01
        // (out) and 0x81 (in) with 64-byte packets, the frame size.
        UsbInterface data = new UsbInterface(1, 0, "data", 10, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "clock", 0, 50);
        configuration.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, "control", 2, 0, 0), data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Clock maker", "Clock", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /**
     * Answers the frames of the reader that opened this clock, on a thread of its own. A reply
     * stands for one read transfer: once the reader's read has passed it, it is cleared.
     */
    public void serve(UsbClockReader reader) {
        // Bytes the reader sends through its shadow connection arrive on this stream.
        InputStream frames = shadowOf(reader.usbConnection).getOutgoingDataStream();
        Thread thread = new Thread(() -> {
            byte[] frame = new byte[64];
            try {
                while (true) {
                    // Polls every millisecond until a whole 64-byte frame is queued, then reads
                    // until the buffer is full.
                    if (frames.available() < frame.length) {
                        Thread.sleep(1);
                        continue;
                    }
                    for (int read = 0; read < frame.length; ) {
                        read += frames.read(frame, read, frame.length - read);
                    }
                    if (frame[0] == '[') {
                        UsbClockReader.readBuffer[0] = 0;
                    } else if (frame[0] == '(' && frame[1] == 'G') {
                        System.arraycopy(time, 0, UsbClockReader.readBuffer, 2, time.length);
                        UsbClockReader.readBuffer[1] = 'G';
                        // The marker is written last, after the time bytes and 'G', so byte 0
                        // shows '[' only once the rest of the reply is in place.
                        UsbClockReader.readBuffer[0] = '[';
                    } else if (frame[0] == '(' && frame[1] == 'S') {
                        // Bytes 2 to 8 of the set frame become the new time, so the next read
                        // request is answered with it.
                        System.arraycopy(frame, 2, time, 0, time.length);
                        lastSet = frame.clone();
                        // Index 0 of time is not printed; the year, month and date come from
                        // indexes 3, 2 and 1.
                        System.out.printf("USB clock set: 20%02d-%02d-%02d %02d:%02d:%02d%n",
                                time[3], time[2], time[1], time[4], time[5], time[6]);
                    }
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                // the reader closed the connection
            }
        });
        // A daemon thread, so this loop, which never returns on its own, does not keep the JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
    }
}
