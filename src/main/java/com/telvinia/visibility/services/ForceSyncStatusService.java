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
    public CampaignDatabase config;
    public String tag = "[FORCE SYNC STATUS]";

    public ForceSyncStatusService() {
        super("Force Sync Sevice");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        config = CampaignDatabase.getInstance(context, false);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.v(tag,"Syncing status updates");

        String baseURl= "https://brands.retailer.example/api/";
        String v2URl = "https://apiv2.retailer.example/v2/api/";
        CampaignsAPI api = new CampaignsAPI(baseURl,v2URl, context);
        if (api.loadStoreCredentials(context) == true) {

            CampaignSync sync = null;
            try {
                sync = new CampaignSync(context, config);
                sync.uploadStatuses(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.v(tag,"Syncing complete");
    }
}
