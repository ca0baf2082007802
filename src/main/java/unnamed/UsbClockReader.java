/*
 * Drives a USB clock device over bulk transfers and reports its time to an Android Handler. The
 * constructor opens the device, claims interface 1, starts a worker thread running run(), and
 * schedules a timer that queues a read command every second. Commands pass through the shared
 * writeBuffer and the pendingWrite flag under the writeBuffer lock. Every 50 ms the worker sends
 * any pending frame, then reads a reply, and for a clock reply fills dateInstance and posts
 * message 1 to the handler. setDateInstance queues a set-time command the same way, and close only
 * signals the worker, which releases the device once its loop ends.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telvinia.visibility.pojo.DateInstance;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class UsbClockReader extends UsbClockConnection implements Runnable {

    /**
     * Static, so all instances share these buffers; writeBuffer is also the lock that guards
     * queued commands and pendingWrite.
     */
    public static byte readBuffer[] = new byte[64];
    public static byte writeBuffer[] = new byte[64];
    public UsbManager usbManager = null;
    public UsbDeviceConnection usbConnection;
    public UsbInterface usbInterface;
    public final Handler handler;
    public Thread workerThread;
    @SuppressLint("UseValueOf")
	public Boolean closed = new Boolean(false);
    public boolean connected = false;
    public DateInstance dateInstance = new DateInstance();
    /**
     * Nonzero while writeBuffer holds a command the worker has not taken yet; the worker resets it
     * to 0 when it takes the command to send.
     */
    public int pendingWrite = 0;
    public Timer timer = null;
    
    public class PollTask extends TimerTask {
        public PollTask() {}

        @Override
        public void run() {
            // Skipped while a write is pending, so a queued set-time command is not overwritten by
            // a read request. The lock keeps setDateInstance from queueing between check and write.
            synchronized (writeBuffer) {
                if (pendingWrite == 0)
                    requestClockRead();
            }
        }
    }

    public UsbClockReader(Context context, UsbDevice device, Handler handler) {
        super();
        this.handler = handler;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbInterface = device.getInterface(1);
        usbConnection = usbManager.openDevice(device);
        // If the device cannot be opened or claimed, the constructor returns with connected false
        // and with no worker thread or timer.
        if (usbConnection == null) return;
        boolean claimed = usbConnection.claimInterface(usbInterface, true);
        if (!claimed) {
            usbConnection.close();
            return;
        }
        workerThread = new Thread(this);
        workerThread.start();
        connected = true;
        timer = new Timer();
        // The first poll runs 3000 ms after construction, then one runs every 1000 ms.
        timer.schedule(new PollTask(), 3000, 1000);     // request the clock every second after 3 s
    }

    /**
     * Called only from run after its loop ends, so the connection is closed on the worker thread
     * after its last transfer.
     */
    public final void releaseResources() {
        usbConnection.releaseInterface(usbInterface);
        usbConnection.close();
        usbManager = null;
        closed = true;
        usbConnection = null;
        usbInterface = null;
    }

    /**
     * Only bytes 0, 1 and 9 are written here; callers are expected to hold the writeBuffer lock,
     * as PollTask does.
     */
    public void requestClockRead() {
        writeBuffer[0] = 40;  //  '('
        writeBuffer[1] = 71;  //  'G'
        writeBuffer[9] = 41;     //  ')'
        pendingWrite = 1;
    }

    /**
     * Does not touch the USB connection; the worker sees closed on its next loop check and then
     * calls releaseResources.
     */
    @Override
    public void close() {
        if (timer != null) timer.cancel();
        timer = null;
        connected = false;
        synchronized (closed) {
            closed = true;
        }
    }

    /**
     * Clears only the two header bytes, which is enough for the next command to overwrite them.
     */
    public final void clearWriteBuffer() {
        writeBuffer[0] = 0;
        writeBuffer[1] = 0;
    }

    public final boolean isClosed() {
        synchronized (closed) {
            return closed;
        }
    }

    @Override
    public void run() {
        // Shared by the send and read steps, so when readEndpoint is null the check below sees the
        // send result.
        int numberOfBytes = 0;
        UsbEndpoint readEndpoint;
        UsbEndpoint writeEndpoint;
        // Endpoint 0 is used for output and endpoint 1 for input; if the lookup throws, both stay
        // null and every transfer is skipped while the loop keeps polling closed.
        try {
            writeEndpoint = usbInterface.getEndpoint(0);
            readEndpoint = usbInterface.getEndpoint(1);
        } catch (Exception e) {
            readEndpoint = null;
            writeEndpoint = null;
        }
        while (!isClosed()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // SEND
            if (pendingWrite != 0) {
                // The command is taken out of writeBuffer under its lock, so one queued while this
                // transfer runs stays pending for the next loop.
                byte[] frame;
                synchronized (writeBuffer) {
                    frame = writeBuffer.clone();
                    pendingWrite = 0;
                    clearWriteBuffer();
                }
                // Resends the same frame while bulkTransfer returns a negative value (failure or
                // the 1000 ms timeout), stopping early if the reader is closed.
                do {
                    if (writeEndpoint != null)
                        numberOfBytes = usbConnection.bulkTransfer(writeEndpoint, frame, frame.length, 1000);
                } while (numberOfBytes < 0 && !isClosed());
            }
            // READ
            if (readEndpoint != null)
                numberOfBytes = usbConnection.bulkTransfer(readEndpoint, readBuffer, readBuffer.length, 1000);
            if (numberOfBytes <= 0)
                continue;
            // A clock reply has two header bytes, then day, date, month, year, hour, minute and
            // seconds in bytes 2 to 8.
            if (readBuffer[0] == 91 && readBuffer[1] == 71) {
                dateInstance.day = readBuffer[2];
                dateInstance.date = readBuffer[3];
                dateInstance.month = readBuffer[4];
                dateInstance.year = readBuffer[5];
                dateInstance.hour = readBuffer[6];
                dateInstance.minute = readBuffer[7];
                dateInstance.seconds = readBuffer[8];
                dateInstance.status = 0;
                Message message = handler.obtainMessage(1);
                Bundle bundle = new Bundle();
                Calendar calendar = Calendar.getInstance();
                // Clearing first leaves milliseconds at zero so the timestamp depends only on the
                // reply bytes.
                calendar.clear();
                calendar.set(Calendar.ERA, GregorianCalendar.AD);
                // Year is an offset from 2000 and month is one-based; for example year 24, month
                // 3, date 15 gives 2024 with Calendar month 2, which is March 15.
                calendar.set(dateInstance.year + 2000, dateInstance.month - 1, dateInstance.date, dateInstance.hour, dateInstance.minute, dateInstance.seconds);
                bundle.putLong("CURRENT_TIMESTAMP",calendar.getTime().getTime());
                bundle.putByte("CURRENT_YEAR" , dateInstance.year);
                bundle.putByte("CURRENT_DAY" , dateInstance.date);
                bundle.putByte("CURRENT_MONTH" , dateInstance.month);
                bundle.putByte("CURRENT_HOUR" , dateInstance.hour);
                bundle.putByte("CURRENT_MINUTE" , dateInstance.minute);
                bundle.putByte("CURRENT_SECONDS" , dateInstance.seconds);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }
        releaseResources();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setDateInstance(DateInstance dateInstance) {
        this.dateInstance = dateInstance;
        this.dateInstance.status = 1;
        // Uses the same framing bytes as requestClockRead, with bytes 2–8 in the order a clock
        // reply uses. Written under the lock that the poll and the worker take.
        synchronized (writeBuffer) {
            writeBuffer[0] = 40;
            writeBuffer[1] = 83;
            writeBuffer[2] = this.dateInstance.day;
            writeBuffer[3] = this.dateInstance.date;
            writeBuffer[4] = this.dateInstance.month;
            writeBuffer[5] = this.dateInstance.year;
            writeBuffer[6] = this.dateInstance.hour;
            writeBuffer[7] = this.dateInstance.minute;
            writeBuffer[8] = this.dateInstance.seconds;
            writeBuffer[9] = 41;
            pendingWrite = 1;
        }
    }
}
