/*
 * Wraps OkHttp calls for JSON endpoints. makeRequest sends any request and reports either a
 * successful response or a failure to an OnServerResponseListener. The GET helpers add Gson
 * parsing into a given class, and the LiveData overload turns that result into a StateLiveData.
 * Callbacks run on OkHttp's callback thread, not the main thread. makePostRequest sends a raw JSON
 * string, and checkResponseCode only probes whether a URL answers with a success code.
 */
package com.prilenex.worldtv.server;

import android.util.Log;

import com.google.gson.Gson;
import com.prilenex.worldtv.livedata.StateLiveData;

import java.io.IOException;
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

public class RequestUtils {
    private static final String TAG = "RequestUtils";

    /**
     * Gets the raw Response on success; the receiver must read or close its body.
     */
    public interface OnServerResponseListener {
        void success(Response res);

        void failure(Exception ex);
    }

    /**
     * On the GET path, failure covers network errors, non-success codes and parse failures alike.
     */
    public interface OnResultListener<T> {
        void success(T data);

        void failure(Exception ex);
    }


    /**
     * Same as the main overload with the whole body parsed into clazz.
     */
    public static <T> StateLiveData<T> makeGetRequest(OkHttpClient client, String url, Class<T> clazz) {
        return makeGetRequest(client, url, clazz, false);
    }

    /**
     * When unwrapData is true, the body must be an object whose "data" field holds
     * the payload. For {"data": {"x": 1}}, only {"x": 1} is parsed into clazz.
     */
    public static <T> StateLiveData<T> makeGetRequest(OkHttpClient client, String url, Class<T> clazz, boolean unwrapData) {
        Log.d(TAG, "makeGetRequest: " + url);
        // Returned before the request finishes and holds no value until the answer posts success
        // or error; no loading state is posted.
        StateLiveData<T> result = new StateLiveData<>();
        makeGetRequest(client, url, clazz, new OnResultListener<T>() {
            @Override
            public void success(T data) {
                result.postSuccess(data);
            }

            @Override
            public void failure(Exception ex) {
                result.postError(ex);
            }
        }, unwrapData);
        return result;
    }

    /**
     * Asks for JSON and reports a null parse result as a failure naming the URL.
     */
    public static <T> void makeGetRequest(OkHttpClient client, String url, Class<T> clazz, OnResultListener<T> onResultListener, boolean unwrapData) {
        Log.d(TAG, "makeGetRequest: " + url);
        Request request = new Request.Builder().header("Accept", "application/json").get().url(url).build();
        makeRequest(client, request, new RequestUtils.OnServerResponseListener() {
            @Override
            public void success(Response response) {
                T res = parseResponse(response, clazz, unwrapData);
                if (res != null) {
                    onResultListener.success(res);
                } else {
                    onResultListener.failure(new Exception("makeGetRequest: res == null, url: " + url));
                }
            }

            @Override
            public void failure(Exception ex) {
                onResultListener.failure(ex);
            }
        });
    }


    /**
     * Reading the body with string() consumes and closes it, so the response can't be read twice.
     * Any error, such as malformed JSON or a missing data object when unwrapping, is logged and
     * gives null; Gson also gives null for an empty body.
     */
    public static <T> T parseResponse(Response response, Class<T> clazz, boolean unwrapData) {
        Gson gson = new Gson();
        try {
            String json = response.body().string();
            if (unwrapData) {
                JSONObject jsonObject = new JSONObject(json);
                json = jsonObject.getJSONObject("data").toString();
            }
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            Log.e(TAG, "parseResponse: ", e);
            return null;
        }
    }

    /**
     * A null listener makes outcomes silently dropped. The new thread only enqueues the call; the
     * callbacks then run on OkHttp's dispatcher thread.
     */
    public static void makeRequest(OkHttpClient client, Request request, OnServerResponseListener onServerResponseListener) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (onServerResponseListener != null) {
                                onServerResponseListener.failure(e);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // isSuccessful means a 2xx code; only then is the still-open response
                            // passed on.
                            if (response.isSuccessful()) {
                                if (onServerResponseListener != null) {
                                    onServerResponseListener.success(response);
                                }
                            } else {
                                // Other codes close the response here and become a failure whose
                                // message holds the URL and the code, for example 404.
                                response.close();
                                String msg = "GET " + request.url() + " , response code: " + response.code();
                                if (onServerResponseListener != null) {
                                    onServerResponseListener.failure(new Exception(msg));
                                }
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception ex) {
            // Only errors from starting the thread reach here; call failures arrive through
            // onFailure.
            if (onServerResponseListener != null) {
                onServerResponseListener.failure(ex);
            }
        }
    }

    public static void makePostRequest(OkHttpClient client, String url, String json, OnServerResponseListener onServerResponseListener) {
        // Writes the string's bytes as the body and declares a JSON media type.
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/json; charset=utf-8");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(json.getBytes());
            }
        };

        Request request = new Request.Builder()
                .header("content-type", "application/json")
                .header("Accept", "application/json")
                .post(requestBody)
                .url(url)
                .build();

        makeRequest(client, request, onServerResponseListener);
    }


    /**
     * Builds a fresh client using one timeout for connect, write and read. A non-2xx answer is
     * reported as success(false), so failure means no answer, such as a timeout after
     * timeoutInSeconds, or a malformed URL caught below.
     */
    public static void checkResponseCode(String url, int timeoutInSeconds, OnResultListener<Boolean> onResponseListener) {

        try {
            new OkHttpClient.Builder()
                    .connectTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                    .writeTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                    .readTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                    .build()
                    .newCall(new Request.Builder()
                            .url(url)
                            .build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException exception) {
                            onResponseListener.failure(exception);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The result is reported before the response is closed, and the body
                            // is never read.
                            onResponseListener.success(response.isSuccessful());
                            response.close();
                        }
                    });
        } catch (Exception ex) {
            onResponseListener.failure(ex);
        }

    }
}
