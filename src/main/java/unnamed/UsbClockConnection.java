/*
 * Abstract handle for a USB clock. create() always builds a UsbClockReader, so callers check
 * isConnected() rather than null, then send times with setDateInstance and finish with close().
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import com.telvinia.visibility.pojo.DateInstance;

/**
 * An open connection to a USB clock. Readings arrive on the handler given to create.
 */
public abstract class UsbClockConnection {

    /** Opens the device as a UsbClockReader; it reports isConnected() false if it cannot. */
    public static UsbClockConnection create(Context context, UsbDevice device, Handler handler) {
        // Never returns null, even when the device cannot be opened.
        return new UsbClockReader(context, device, handler);
    }

    public abstract void close();

    public abstract boolean isConnected();

    /** Writes the date and time to the clock. */
    public abstract void setDateInstance(DateInstance dateInstance);
}
