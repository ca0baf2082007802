/*
 * Static helpers for building Retrofit clients, checking network, permissions and input formats,
 * showing dialogs, deriving device ids, naming downloaded media files and formatting dates. The
 * media-path helpers join a fixed directory under the app's files dir with a prefix, the campaign
 * id and an MD5 of the URL. The same URL therefore always maps to the same file. All date output
 * goes through formatDate with DATE_PATTERN.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.HttpUrl;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppUtils {
    /**
     * The registered store's id, cached for code without a Context; 0 until registration.
     */
    public static long storeId;

    /**
     * The one date-time pattern of the server's API, always in UTC.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Java system property with a server base URL such as http://127.0.0.1:8099. When set, it
     * replaces the scheme, host and port of every API base URL; the path stays.
     */
    public static final String SERVER_PROPERTY = "visibility.server";

    /**
     * Builds a client that decodes bodies with Gson; Retrofit requires baseUrl to end with a
     * slash.
     */
    public static Retrofit createRetrofit(String baseUrl) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && !server.isEmpty()) {
            // HttpUrl.get throws IllegalArgumentException on a malformed property or baseUrl.
            HttpUrl target = HttpUrl.get(server);
            // Only scheme, host and port come from the property; the path and query of baseUrl are
            // kept, so a base path /v1/ stays /v1/ on the override server.
            baseUrl = HttpUrl.get(baseUrl).newBuilder()
                    .scheme(target.scheme()).host(target.host()).port(target.port()).build().toString();
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no default network exists, which counts as offline.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isValidPhoneNumber(String phone) {
        // matches needs the whole string to match, so this accepts exactly ten digits with no
        // spaces or prefix; a null phone throws NullPointerException.
        return phone.matches("\\d{10}");
    }

    public static boolean isValidOtp(String otp) {
        // Accepts four to six digits, e.g. "12345" passes and "123" fails.
        return otp.matches("\\d{4,6}");
    }

    /** Shows text in a plain dialog with an OK button. */
    public static void showMessage(Activity activity, String text, boolean cancelable) {
        // A null listener on OK just dismisses the dialog; cancelable decides whether back or an
        // outside tap also closes it.
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The phone's device id, or null without READ_PHONE_STATE or when the phone has none. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context context) {
        // The permission check comes first so the call below runs only when permission is granted,
        // which is why the lint warning is suppressed.
        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    /** A device id made of the MAC address's hex digits, e.g. "02:00:00:00:00:00" gives "020000000000". */
    public static String deviceIdFromMac(String macAddress) {
        // Locale.US makes the uppercasing independent of the device's language.
        return macAddress.replace(":", "").toUpperCase(Locale.US);
    }

    /** The file that CampaignSync.downloadResource writes for a campaign's image. */
    public static String getImagePath(Context context, long campaignId, String url) {
        return resourcePath(context, "campaign", campaignId, url);
    }

    /** The file that CampaignSync.downloadResource writes for a campaign's video. */
    public static String getVideoPath(Context context, long campaignId, String url) {
        return resourcePath(context, "video", campaignId, url);
    }

    private static String resourcePath(Context context, String prefix, long campaignId, String url) {
        // Only builds the path; nothing here creates the visibilityresources directory.
        File resourcesDirectory = new File(context.getFilesDir().getPath() + File.separator + "visibilityresources/");
        // The file name is prefix, campaign id and the 32-digit URL hash, e.g. campaign 42's image
        // starts with campaign42; a null hash would append the text null.
        return new File(resourcesDirectory, prefix + campaignId + getUrlHash(url)).getPath();
    }

    /** A store offer's imageUrl already is the path of its stored image. */
    public static String getProductImagePath(String imageUrl) {
        return imageUrl;
    }

    public static String getDrawablePath(int resourceId) {
        // An android.resource URI that Android resolves to the resource with this numeric id in
        // the app's package.
        return "android.resource://com.telvinia.visibility/" + resourceId;
    }

    public static boolean isShowOnlyActive() {
        return true;
    }

    /** Epoch milliseconds in the API's date pattern. */
    public static String toTimestamp(long millis) {
        return formatDate(new Date(millis), false);
    }

    /**
     * Same output as toTimestamp: UTC in DATE_PATTERN.
     */
    public static String formatUpdateTime(long millis) {
        return formatDate(new Date(millis), false);
    }

    /** The date in the API's pattern, in UTC, or in the device's time zone when local is set. */
    public static String formatDate(Date date, boolean local) {
        // A new formatter is made on each call because SimpleDateFormat holds mutable state and
        // cannot be shared across threads; e.g. 0 ms formats as 1970-01-01 00:00:00 in UTC.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        if (!local) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.format(date);
    }

    /** The MD5 digest of the URL in hex, or null when MD5 is missing. */
    public static String getUrlHash(String url) {
        try {
            // The URL is hashed as UTF-8 bytes; a null url throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // Signum 1 makes BigInteger read the digest as positive, and %032x pads with leading
            // zeros, so the result always has 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
