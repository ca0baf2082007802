/*
 * A periodic sync task that reports installed versions of tracked packages to a store-specific
 * endpoint and reads back proposed versions. execute records the version code and name of each
 * installed package in TrackedApps.packageNames, posts them through fetchVersions, and hands the
 * reply to applyUpgrades. It returns the current timestamp only when a response body arrived, and
 * null when the body was null or an IOException was thrown. getInterval asks for a run at most
 * once every 24 hours.
 */
package com.telvinia.visibility.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telvinia.visibility.pojo.AppVersionCode;
import com.telvinia.visibility.pojo.CurrentAppVersions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import unnamed.AppUtils;
import unnamed.CampaignDatabase;
import unnamed.CampaignPrefs;
import unnamed.TrackedApps;

public class UpgradeVersion implements GlobalSyncService.SyncTask {

    public Context context;
    public List<AppVersionCode> latestVersions = null;
    /**
     * execute appends the store id and a trailing slash, since Retrofit requires a base URL that
     * ends in "/".
     */
    public String baseUrl = "https://apiv2.retailer.example/v2/api/";

    public UpgradeVersion(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the package is not installed or its info can't be read.
     */
    public static String getVersionName(Context context, String packageName) {
        String version = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public Long execute(long currentTimeStampSecs, long lastSyncTimeStampSecs, CampaignDatabase database) {

        // Store id 42, for example, gives baseUrl + "42/", and the relative path "app_version"
        // resolves beneath it.
        Retrofit retrofit = AppUtils.createRetrofit(baseUrl + CampaignPrefs.getStoreId(context) + "/");
        try {
            List<CurrentAppVersions> list = new ArrayList<>();
            // Packages that are not installed are left out of the report rather than sent with
            // code 0.
            for (String packageName : TrackedApps.packageNames) {
                if (isInstalled(packageName, context)) {
                    list.add(new CurrentAppVersions(packageName, getVersionCode(context, packageName), getVersionName(context, packageName)));
                }
            }
            latestVersions = fetchVersions(retrofit, list);
            // Retrofit's body() is null for non-2xx replies, so an HTTP error counts as a failed
            // run and execute returns null.
            if (latestVersions != null) {
                applyUpgrades(latestVersions);
                return currentTimeStampSecs;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any NameNotFoundException means the package is absent, so false is returned. GET_ACTIVITIES
     * only widens the returned info.
     */
    public final boolean isInstalled(String packageName, Context context) {

        PackageManager packageManager = context.getPackageManager();

        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public final List<AppVersionCode> fetchVersions(Retrofit retrofit, List<CurrentAppVersions> list) throws IOException {

        UpgradeVersion.NewVersionAPI api = retrofit.create(UpgradeVersion.NewVersionAPI.class);
        // The store id travels in both the path and the query, together with the device id and
        // OAuth token from CampaignPrefs.
        Call<List<AppVersionCode>> call = api.generate(list, String.valueOf(CampaignPrefs.getStoreId(context)), CampaignPrefs.getDeviceId(context), CampaignPrefs.getOauthToken(context));
        // execute() is synchronous and blocks until the reply arrives, so this must run off the
        // main thread.
        Response<List<AppVersionCode>> responseBody = call.execute();
        return responseBody.body();
    }

    public final void applyUpgrades(List<AppVersionCode> list) {

        Map<String, Integer> versions_map = new HashMap<>();

        for (int i = 0; i < list.size(); i++) {
            int code = list.get(i).current_version_code;
            int newCode = list.get(i).proposed_version_code;
            String packageName = list.get(i).package_name;

            // Selects entries that have an upgrade_before value and a higher proposed code.
            // Current 10 with proposed 12 qualifies; 12 with 12 does not. A later entry for the
            // same package overwrites an earlier one.
            if (list.get(i).upgrade_before != null && code < newCode) {
                versions_map.put(packageName, newCode);
            }
        }
    }

    /**
     * Reads the int versionCode field. Returns 0 when the package can't be read.
     */
    public static int getVersionCode(Context context, String packageName) {
        int code = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            code = pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    public interface NewVersionAPI {
        @POST("app_version")
        Call<List<AppVersionCode>> generate(@Body List<CurrentAppVersions> list,
                                            @Query("store_id") String store_id,
                                            @Query("device_id") String device_id,
                                            @Query("access_token") String access_token);
    }

    @Override
    public String getName() {
        return "[UpgradeVersion]";
    }

    @Override
    public long getInterval() {
        // 86,400 seconds.
        return 24 * 3600;
    }

}
