/*
 * One-entry array of package names; the array itself can be modified.
 */
package unnamed;

/**
 * Packages whose installed versions UpgradeVersion reports.
 */
public class TrackedApps {
    public static final String[] packageNames = {"com.telvinia.visibility"};
}
