/*
 * Runs a single upload of campaign status updates on the IntentService worker thread. onCreate
 * opens the shared CampaignDatabase with the application context. Each handled intent then builds
 * a CampaignsAPI and, only when stored credentials load, creates a CampaignSync that pushes
 * statuses from that database. Any failure inside the sync is printed and swallowed, so the
 * completion log line is written either way.
 */
package com.telvinia.visibility.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telvinia.visibility.domains.CampaignsAPI;

import unnamed.CampaignDatabase;
import unnamed.CampaignSync;

public class ForceSyncStatusService extends IntentService {

    public Context context;
    public CampaignDatabase database;
    public String tag = "[FORCE SYNC STATUS]";

    public ForceSyncStatusService() {
        super("Force Sync Sevice");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // This runs before any onHandleIntent call, so the handler can rely on the database field
        // being set.
        database = CampaignDatabase.getInstance(context, false);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.v(tag,"Syncing status updates");

        String baseURl= "https://brands.retailer.example/api/";
        String v2URl = "https://apiv2.retailer.example/v2/api/";
        CampaignsAPI api = new CampaignsAPI(baseURl,v2URl, context);
        // Without loaded credentials nothing is uploaded and the intent is simply finished.
        if (api.loadStoreCredentials(context) == true) {

            CampaignSync sync = null;
            try {
                sync = new CampaignSync(context, database);
                sync.uploadStatuses(database);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.v(tag,"Syncing complete");
    }
}
