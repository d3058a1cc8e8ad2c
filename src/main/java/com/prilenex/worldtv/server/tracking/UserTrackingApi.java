/*
 * Collects the install referrer, advertising ID and device details, posts them as JSON to a
 * tracking endpoint and hands back the bot flag and token from the reply. postUserInfo reads the
 * WebView user agent on the calling thread and then starts a thread that asks
 * getGooglePlayReferrer for the referrer. That lookup's success callback starts a second thread,
 * which builds the body and enqueues an OkHttp POST. Results reach the caller only through
 * OnResultListener, on a background thread. The referrer lookup reports its errors as an "error"
 * field inside success, so the post goes ahead whenever the referrer service finishes setup.
 */
package com.prilenex.worldtv.server.tracking;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONObject;

public class UserTrackingApi {
    private static final String TAG = "UserTrackingApi";
    /**
     * Sent in every payload as "user_tracking_version".
     */
    private static int USER_TRACKING_VERSION = 1;

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * A fresh client is built on each call, so posts share no connection pool or dispatcher; each
     * phase of a request may wait up to 15 seconds before failing.
     */
    private static OkHttpClient getHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }


    /**
     * Gson fills this from the reply's "data" object; a field missing from the reply leaves bot
     * false and token null.
     */
    public static class ApiResponse {
        @SerializedName("bot")
        @Expose
        boolean bot;

        @SerializedName("token")
        @Expose
        String token;

        public String getToken() {
            return token;
        }

        public boolean isBot() {
            return bot;
        }
    }


    /**
     * Connects to the Play install referrer service and, once setup finishes, passes a JSON object
     * holding either "referrer" or "error" to listener.success; this method never calls
     * listener.failure.
     */
    public static void getGooglePlayReferrer(Context context, OnResultListener<JSONObject> listener) {

        JSONObject jsonUserInfo = new JSONObject();

        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                try {
                    // Response codes not listed here, such as DEVELOPER_ERROR, add no key, so the
                    // listener gets an empty object.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            jsonUserInfo.put("referrer", referrerClient.getInstallReferrer().getInstallReferrer());
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            jsonUserInfo.put("error", "FEATURE_NOT_SUPPORTED");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established.
                            jsonUserInfo.put("error", "SERVICE_UNAVAILABLE");
                            break;
                    }
                    listener.success(jsonUserInfo);

                } catch (Exception e) {
                    try {
                        jsonUserInfo.put("error", e.getMessage());
                    } catch (Exception e2) {
                        Log.e(TAG, "onInstallReferrerSetupFinished: ", e2);
                    }
                    listener.success(jsonUserInfo);
                }
                // Runs after both paths, so the connection is closed once the listener has
                // returned.
                referrerClient.endConnection();
            }

            // A disconnect is ignored: no reconnect is tried and the listener is not called from
            // here.
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Returns the charge as a percentage from BATTERY_PROPERTY_CAPACITY, or -1 when the service
     * lookup or property read throws an Exception.
     */
    private static int getBatteryLevel(Context context) {
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            return batLevel;
        } catch (Exception e) {
            Log.e(TAG, "getBatteryLevel: ", e);
            return -1;
        }
    }

    /**
     * Callback pair used by both the referrer lookup and the upload; which thread calls it depends
     * on the method that takes it.
     */
    public interface OnResultListener<T> {
        void success(T obj);

        void failure(Exception e);

    }

    /**
     * A WebView is created first, so this must run on the main thread; the network work itself
     * runs on threads started below.
     */
    public static void postUserInfo(Context context, String userId, OnResultListener<ApiResponse> listener) {

        // The WebView exists only to read its default user agent string and is destroyed at once.
        WebView webView = new WebView(context);
        WebSettings webSettings = webView.getSettings();
        String webViewUserAgent = webSettings.getUserAgentString();
        webView.destroy();


        new Thread(new Runnable() {
            @Override
            public void run() {
                getGooglePlayReferrer(context, new OnResultListener<JSONObject>() {
                    @Override
                    public void success(JSONObject source) {
                        // A further thread is started because the referrer callback may arrive on
                        // the main thread, and getAdvertisingIdInfo throws when called there.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // post to server..., construct json body
                                JSONObject jsonUserInfo = new JSONObject();
                                JSONObject jsonData = new JSONObject();


                                // When the lookup fails, the ID stays null and the exception
                                // message is sent instead; put with a null value leaves the key
                                // out of the body.
                                String advertisingId = null;
                                String advertisingIdError = null;
                                try {
                                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                                    advertisingId = idInfo.getId();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    advertisingIdError = e.getMessage();
                                }


                                try {
                                    // "data" is attached before it is filled; the outer object
                                    // holds a reference, so later puts still appear, giving a body
                                    // like {"data":{"uuid":...}}.
                                    jsonUserInfo.put("data", jsonData);
                                    jsonData.put("uuid", userId);
                                    jsonData.put("advertising_id", advertisingId);
                                    jsonData.put("advertising_id_error", advertisingIdError);
                                    jsonData.put("source", source);
                                    jsonData.put("webview_user_agent", webViewUserAgent);
                                    // Version code, version name and app ID are fixed literals,
                                    // not read from the installed package.
                                    jsonData.put("version_code", 36);
                                    jsonData.put("version_name", "1.21.2");
                                    jsonData.put("app_id", "com.prilenex.worldtv");
                                    jsonData.put("os", "android");
                                    jsonData.put("android_sdk", Build.VERSION.SDK_INT);
                                    jsonData.put("os_version", Build.VERSION.RELEASE);
                                    // Country and language come from the default locale, e.g. "US"
                                    // and "en" for en_US.
                                    jsonData.put("country_code", Locale.getDefault().getCountry());
                                    jsonData.put("language", Locale.getDefault().getLanguage());
                                    jsonData.put("battery_level", getBatteryLevel(context));
                                    jsonData.put("manufacturer", Build.MANUFACTURER);
                                    jsonData.put("model", Build.MODEL);
                                    jsonData.put("brand", Build.BRAND);
                                    jsonData.put("user_tracking_version", USER_TRACKING_VERSION);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The JSON text is produced when OkHttp writes the body, which
                                // happens after every field has been set.
                                RequestBody body = new RequestBody() {
                                    @Override
                                    public MediaType contentType() {
                                        return MediaType.parse("application/json; charset=utf-8");
                                    }

                                    @Override
                                    public void writeTo(BufferedSink sink) throws IOException {
                                        sink.write(jsonUserInfo.toString().getBytes());
                                    }
                                };

                                // The endpoint comes from the system property
                                // "worldtv.tracking.url", with a built-in default when that
                                // property is unset.
                                Request.Builder builder = new Request.Builder();
                                builder
                                        .header("content-type", "application/json")
                                        .header("Accept", "application/json")
                                        .url(System.getProperty("worldtv.tracking.url", "https://tracking.example/user"))
                                        .post(body);

                                Request request = builder.build();
                                try {
                                    // enqueue returns at once, and the callbacks run on OkHttp's
                                    // dispatcher thread; this catch covers only throws from
                                    // building or enqueueing the call.
                                    getHttpClient().newCall(request).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            listener.failure(e);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            try {
                                                // A 2xx reply must look like
                                                // {"data":{"bot":...,"token":...}}; getJSONObject
                                                // throws when "data" is missing or is not an object,
                                                // and that lands in the catch below.
                                                if (response.isSuccessful()) {


                                                    // string() reads the whole body and closes it.
                                                    String json = response.body().string();
                                                    JSONObject jsonResp = new JSONObject(json);
                                                    JSONObject jsonData = jsonResp.getJSONObject("data");
                                                    ApiResponse apiResponse = new Gson().fromJson(jsonData.toString(), ApiResponse.class);

                                                    if (apiResponse != null) {
                                                        listener.success(apiResponse);
                                                    } else {
                                                        listener.failure(new Exception("error parsing response"));
                                                    }

                                                } else {
                                                    // For a non-2xx status the body is not read, only
                                                    // closed. The method, URL and status code are
                                                    // reported instead.
                                                    response.close();
                                                    listener.failure(new Exception(request.method() + " " + request.url() + " , response code: " + response.code()));
                                                }
                                            } catch (Exception e) {
                                                listener.failure(e);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    listener.failure(e);
                                }


                            }
                        }).start();
                    }

                    @Override
                    public void failure(Exception e) {
                        // Referrer stuff is not important if it fails. Do nothing.
                    }

                });
            }
        }).start();


    }


}
