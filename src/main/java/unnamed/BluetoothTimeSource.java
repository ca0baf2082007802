/*
 * Stand-in for the Bluetooth clock, a device that is not rebuilt here: it never has a reading, so
 * ClockSyncTask falls through to its next source.
 */
package unnamed;

public class BluetoothTimeSource {
    /**
     * Always false, so a caller that checks it first never reads getTime.
     */
    public boolean isTimeAvailable() {
        return false;
    }

    /**
     * Always 0.
     */
    public long getTime() {
        return 0;
    }
}
