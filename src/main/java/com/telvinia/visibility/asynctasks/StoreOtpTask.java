/*
 * Runs one store OTP request off the main thread, either asking the server to generate an OTP for
 * a store phone or verifying an OTP to register this device, and reports the outcome to callbacks.
 * Both constructors show a non-cancelable progress dialog. doInBackground chooses the call from
 * its first argument and keeps the parsed response in a field. onPostExecute dismisses the dialog
 * and reads those fields to pick the callback. Both calls post the device id and store phone, and
 * generation also sends device details.
 */
package com.telvinia.visibility.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Window;

import com.telvinia.visibility.R;
import com.telvinia.visibility.pojo.ApiDeviceRegistrationResponse;
import com.telvinia.visibility.pojo.GenerateStoreOTPAPIResponse;
import com.telvinia.visibility.pojo.OtpGenerationInput;
import com.telvinia.visibility.services.UpgradeVersion;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

import unnamed.AppUtils;
import unnamed.CampaignPrefs;
import unnamed.ResultCallback;
import unnamed.SyncCallback;

public class StoreOtpTask extends AsyncTask<String, Void, Integer> {
    public Context mContext;
    public SyncCallback resultListener;
    public ResultCallback successListener;
    public ProgressDialog progressDialog;
    public int otp = 0;
    public int requestMode;
    public long storePhone;
    public ApiDeviceRegistrationResponse verifyResponse = null;
    public GenerateStoreOTPAPIResponse generateResponse = null;

    /**
     * The generation form sets only resultListener, so it must not be used for verification, whose
     * success path calls successListener. Because it shows the dialog, construction needs a thread
     * with a Looper, normally the main thread.
     */
    public StoreOtpTask(Context context, SyncCallback listener, int requestMode, long storePhone) {
        this.mContext = context;
        this.resultListener = listener;
        this.requestMode = requestMode;
        this.storePhone = storePhone;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(mContext.getResources().getString(R.string.generate_store_otp));
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The verification form adds the callback that receives the registration response, and its
     * dialog text names verification instead.
     */
    public StoreOtpTask(Context context, SyncCallback listener, int requestMode, long storePhone, ResultCallback result) {
        this.mContext = context;
        this.resultListener = listener;
        this.successListener = result;
        this.requestMode = requestMode;
        this.storePhone = storePhone;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(mContext.getResources().getString(R.string.verify_store_otp));
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public Integer doInBackground(String... params) {
        Retrofit retrofit = AppUtils.createRetrofit("https://api.store.example/v2/api/");
        try {
            // A non-blank first argument is an OTP to verify and must parse as an int; null or
            // blank text requests a new OTP instead. At least one argument must be passed.
            if (params[0] != null && !params[0].trim().isEmpty()) {
                this.otp = Integer.parseInt(params[0]);
                verifyResponse = verifyOtp(retrofit);
                // Success means the server status equals Success, ignoring case. Any other status,
                // a missing body or a missing status falls through to 0.
                if (verifyResponse != null && verifyResponse.status != null && verifyResponse.status.equalsIgnoreCase("Success")) {
                    return 1;
                }
            } else {
                generateResponse = generateOtp(retrofit);
                if (generateResponse != null && generateResponse.status != null && generateResponse.status.equalsIgnoreCase("Success")) {
                    return 1;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Paths are relative to the base URL given to createRetrofit, and both calls send their input
     * object as the request body.
     */
    public interface StoreOTPAPI {
        @POST("otp_generation")
        Call<GenerateStoreOTPAPIResponse> generate(@Body OtpGenerationInput input);

        @POST("device_registration")
        Call<ApiDeviceRegistrationResponse> verify(@Body OtpGenerationInput.ApiDeviceRegistrationInput input);
    }

    public final GenerateStoreOTPAPIResponse generateOtp(Retrofit retrofit) throws IOException {
        StoreOTPAPI storeOtpApi = retrofit.create(StoreOTPAPI.class);
        OtpGenerationInput networkInput = new OtpGenerationInput();
        networkInput.device_id = CampaignPrefs.getDeviceIdOrEmpty(mContext);
        networkInput.store_phone = this.storePhone;
        networkInput.device_type = "visibility";
        networkInput.os_version = String.valueOf(Build.VERSION.SDK_INT);
        networkInput.build_nos = UpgradeVersion.getVersionName(mContext, mContext.getPackageName());
        networkInput.model_no = Build.MODEL;
        // execute runs the call synchronously on this background thread. body is null for a
        // non-2xx response, which doInBackground treats as failure.
        return storeOtpApi.generate(networkInput).execute().body();

    }

    public final ApiDeviceRegistrationResponse verifyOtp(Retrofit retrofit) throws IOException {
        StoreOTPAPI storeOtpApi = retrofit.create(StoreOTPAPI.class);
        OtpGenerationInput.ApiDeviceRegistrationInput networkInput = new OtpGenerationInput.ApiDeviceRegistrationInput();
        networkInput.device_id = CampaignPrefs.getDeviceIdOrEmpty(mContext);
        networkInput.store_phone = this.storePhone;
        networkInput.otp = this.otp;
        return storeOtpApi.verify(networkInput).execute().body();
    }

    @Override
    public void onPostExecute(Integer result) {
        progressDialog.dismiss();
        // requestMode, not which call ran, picks the failure messages: mode 1 reports generation
        // errors and any other mode reports verification errors. When the server sent a status, it
        // is passed through as the message.
        switch (result) {
            case 0:
                if (this.requestMode == 1) {
                    if (generateResponse != null && generateResponse.status != null) {
                        resultListener.onRequestFailed(generateResponse.status, requestMode);
                    } else
                        resultListener.onRequestFailed(mContext.getResources().getString(R.string.error_generate_otp), requestMode);
                } else {
                    if (verifyResponse != null && verifyResponse.status != null) {
                        resultListener.onRequestFailed(verifyResponse.status, requestMode);
                    } else
                        resultListener.onRequestFailed(mContext.getResources().getString(R.string.default_error_verify_otp), requestMode);
                }
                break;
            case 1:
                // A non-null verifyResponse here means verification ran and succeeded, so the
                // registration response goes to successListener. A successful generation only
                // signals resultListener.
                if (verifyResponse != null) {
                    successListener.onDeviceRegistered(verifyResponse);
                    break;
                }
                resultListener.onRequestSuccess("Sucess", requestMode);
                break;
        }
    }
}
