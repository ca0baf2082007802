/*
 * Client for the campaign backend, built on two Retrofit instances. The one from baseUrl fetches
 * campaigns and acknowledges downloads, and the one from statusBaseUrl uploads status. The
 * constructor reads the store id, device id and OAuth token from CampaignPrefs into public fields,
 * and every request sends those three as query parameters. Each call runs synchronously with
 * execute(), blocking the caller, and returns the response body. Retrofit gives that body as null
 * for a non-success HTTP status, and network failures surface as IOException.
 */
package com.telvinia.visibility.domains;

import android.content.Context;
import android.util.Log;

import com.telvinia.visibility.pojo.CampaignsResponse;
import com.telvinia.visibility.pojo.StatusUpdate;
import com.telvinia.visibility.pojo.VisibilityDownloadAck;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import unnamed.AppUtils;
import unnamed.CampaignPrefs;

public class CampaignsAPI {

    public Retrofit retrofit = null;
    public Retrofit statusRetrofit = null;

    /**
     * Credentials default to 0 and empty strings, the same values loadStoreCredentials restores
     * when the store is not registered.
     */
    public long storeId = 0;
    public String deviceId = "";
    public String accessToken = "";

    public interface CampaignsAPISync {
        @GET("getVisibilities")
        Call<List<CampaignsResponse>> getNewCampaigns(@Query("store_id") long storeId,
                                                      @Query("device_id") String deviceId,
                                                      @Query("access_token") String accessToken,
                                                      @Query("timestamp") String timestamp);
    }

    public interface VisibilityStatusAPI {
        @POST("{storeId}/visibility_status")
        Call<DefaultAPIResponse> uploadVisibilityStatus(@Path("storeId") long storeId,@Query("store_id") long queryStoreId,
                                                        @Query("device_id") String deviceId,
                                                        @Query("access_token") String accessToken,
                                                        @Body List<StatusUpdate> statusUpdate);
    }
    public static class DefaultAPIResponse {
        public String status;
    }

    /**
     * Credentials are loaded last and the boolean result is ignored, so a client for an
     * unregistered store is still built and sends requests with store_id 0.
     */
    public CampaignsAPI(String baseUrl, String statusBaseUrl, Context context) {
        retrofit = AppUtils.createRetrofit(baseUrl);
        statusRetrofit = AppUtils.createRetrofit(statusBaseUrl);
        loadStoreCredentials(context);
    }

    public boolean loadStoreCredentials(Context context) {
        storeId = CampaignPrefs.getStoreId(context);
        deviceId = CampaignPrefs.getDeviceId(context);
        accessToken = CampaignPrefs.getOauthToken(context);

        // Any missing piece resets all three, so the fields never hold a partial set: a stored id
        // of 42 with a null token leaves storeId at 0.
        if (deviceId == null || accessToken == null || storeId == 0) {
            Log.e("[CampaignsAPI]", "Store not registered: " + storeId);
            deviceId = "";
            accessToken = "";
            storeId = 0;
            return false;
        }
        return true;
    }

    public final CampaignsAPISync createSyncApi() {
        return retrofit.create(CampaignsAPISync.class);
    }

    public DefaultAPIResponse uploadStatusUpdates(List<StatusUpdate> statusUpdate) throws IOException {
        VisibilityStatusAPI visibilityStatusAPI = statusRetrofit.create(VisibilityStatusAPI.class);
        // storeId fills both the {storeId} path segment and the store_id query parameter.
        Call<DefaultAPIResponse> apiResponseCall = visibilityStatusAPI.uploadVisibilityStatus(storeId, storeId, deviceId,
                accessToken, statusUpdate);
        return apiResponseCall.execute().body();
    }

    public List<CampaignsResponse> fetchNewCampaigns(long sinceUnixTimestamp) throws IOException {
        CampaignsAPISync retroSync = createSyncApi();
        String timestampString = AppUtils.toTimestamp(sinceUnixTimestamp);
        Call<List<CampaignsResponse>> callCampaignResponse =
                retroSync.getNewCampaigns(storeId, deviceId, accessToken, timestampString);
        Response<List<CampaignsResponse>> response = callCampaignResponse.execute();
        return response.body();
    }

    public String buildQueryString() {
        // The null checks cover the public fields being assigned directly, since
        // loadStoreCredentials only leaves empty strings. For store 7, device d1 and token t the
        // result is store_id=7&device_id=d1&access_token=t.
        if (storeId == 0 || deviceId == null || accessToken == null) {
            return "";
        }
        return "store_id=" + storeId + "&device_id=" + deviceId + "&access_token=" + accessToken;
    }

    public interface VisibilityDownloadAckAPI {
        @POST("acknowledgeDownload")
        Call<DefaultAPIResponse> uploadVisibilityDownloadAck(@Query("store_id") long storeId,
                                                                 @Query("device_id") String deviceId,
                                                                 @Query("access_token") String accessToken,
                                                                 @Body List<VisibilityDownloadAck> downloadAck);
    }

    public DefaultAPIResponse uploadDownloadAcks(List<VisibilityDownloadAck> downloadAck) throws IOException {

        // Acknowledgements go through the main retrofit client, not statusRetrofit.
        VisibilityDownloadAckAPI visibilityDownloadAckAPI = retrofit.create(VisibilityDownloadAckAPI.class);
        Call<DefaultAPIResponse> apiResponseCall = visibilityDownloadAckAPI.uploadVisibilityDownloadAck(storeId, deviceId,
                accessToken, downloadAck);
        return apiResponseCall.execute().body();
    }
}
