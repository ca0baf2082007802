/*
 * Keeps campaign and authentication values in the private preferences file "visibility_campaigns",
 * opened once by getPrefs and kept in the static prefs field. Every accessor calls getPrefs first,
 * so whichever call runs first opens the file. The keys for device id, OAuth token and store id
 * are read from string resources at each call, while the other keys are literal strings. Each
 * write uses commit, which saves to disk before returning.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvinia.visibility.R;

import java.util.Date;

public class CampaignPrefs {
    /**
     * Stays set for the life of the process once getPrefs has opened it; later Context arguments
     * are then used only for string resources.
     */
    public static SharedPreferences prefs;

    public static void setDeviceId(String deviceId, Context context) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getResources().getString(R.string.device_id), deviceId);
        // commit blocks until the write is on disk; its boolean result is ignored here and in
        // every other setter.
        editor.commit();
    }

    public static void setAuthComplete(boolean authComplete, Context context) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auth_complete", authComplete);
        editor.commit();
    }

    public static boolean isAuthComplete(Context context) {
        prefs = getPrefs(context);
        // Reads false until setAuthComplete(true, ...) has been called.
        return prefs.getBoolean("auth_complete", false);
    }

    public static String getOauthToken(Context context) {
        prefs = getPrefs(context);
        // Null when saveAuthentication has never stored a token.
        return prefs.getString(context.getResources().getString(R.string.oauth), null);
    }

    public static long getStoreId(Context context) {
        prefs = getPrefs(context);
        // Returns 0 when no store id has been saved.
        return prefs.getLong(context.getResources().getString(R.string.store_id), 0);
    }

    public static void setStoreScreenId(Context context, int id) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("store_screen_id", id);
        editor.commit();
    }

    public static int getStoreScreenId(Context context) {
        prefs = getPrefs(context);
        return prefs.getInt("store_screen_id", 0);
    }

    public static String getDeviceId(Context context) {
        prefs = getPrefs(context);
        return prefs.getString(context.getResources().getString(R.string.device_id), null);
    }

    public static String getDeviceIdOrEmpty(Context context) {
        prefs = getPrefs(context);
        // Same key as getDeviceId, but an unset id gives "" instead of null.
        return prefs.getString(context.getResources().getString(R.string.device_id), "");
    }

    public static void saveAuthentication(Context context, String oauthToken, long storeId, String
            deviceId) {
        prefs = getPrefs(context);
        // Token, device id and store id go into one editor, so a single commit saves all three.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getResources().getString(R.string.oauth), oauthToken);
        editor.putString(context.getResources().getString(R.string.device_id), deviceId);
        editor.putLong(context.getResources().getString(R.string.store_id), storeId);
        editor.commit();
    }

    // Stores the counts together with the current time as the running time.
    public static void saveCampaignStats(Context context, long numOfCampaigns, long numOfStoreOffers) {
        prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Milliseconds since the epoch at the moment of saving, stored next to the two counts.
        editor.putLong("running_time", new Date().getTime());
        editor.putLong("no_of_campaigns", numOfCampaigns);
        editor.putLong("no_of_storeoffers", numOfStoreOffers);
        editor.commit();
    }

    public static SharedPreferences getPrefs(Context context) {
        // Not synchronized; concurrent first calls may both open the file, and Android returns the
        // same SharedPreferences object for the same name.
        if (prefs == null) {
            prefs = context.getSharedPreferences(
                    "visibility_campaigns", Context.MODE_PRIVATE);
        }
        return prefs;
    }


}
