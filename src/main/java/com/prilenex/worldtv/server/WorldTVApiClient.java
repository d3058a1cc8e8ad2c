/*
 * Builds backend URLs that carry a shared set of query parameters and sends HTTP requests through
 * RequestUtils, returning results either as StateLiveData or through listener callbacks. Every
 * backend call passes through getBackendUrl, which reads the stored country code, tester flag and
 * token from PreferenceUtil each time it runs. getPlaylistGroups chains requests: it fetches the
 * group list, then one playlist request per group, and posts a single result once all of them have
 * answered. The ID lookups POST a JSON body and turn the response array into model objects element
 * by element with Gson.
 */
package com.prilenex.worldtv.server;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.gson.Gson;
import com.prilenex.worldtv.livedata.StateData;
import com.prilenex.worldtv.livedata.StateLiveData;
import com.prilenex.worldtv.server.models.AppConfigData;
import com.prilenex.worldtv.server.models.ChannelsData;
import com.prilenex.worldtv.server.models.ChannelsResponse;
import com.prilenex.worldtv.server.models.CountriesWithStations;
import com.prilenex.worldtv.server.models.CountryResponse;
import com.prilenex.worldtv.server.models.KillSwitchResponse;
import com.prilenex.worldtv.server.models.PlaylistData;
import com.prilenex.worldtv.server.models.PlaylistGroupData;
import com.prilenex.worldtv.server.models.PlaylistGroupDataResponse;
import com.prilenex.worldtv.server.models.PlaylistResponse;
import com.prilenex.worldtv.server.models.StationChannel;
import com.prilenex.worldtv.server.models.StationChannelsResponse;
import com.prilenex.worldtv.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorldTVApiClient {
    private static final String TAG = "APIClient";
    /**
     * Host comes from a JVM system property, with the literal default used when the property is
     * unset.
     */
    private static final String BACKEND_DOMAIN = System.getProperty("worldtv.backend", "backend.example");
    /**
     * HTTPS stays on unless the property equals exactly "false"; unset, "FALSE" or any other value
     * all give true, since the comparison is case-sensitive.
     */
    public static final boolean BACKEND_HTTPS_ON = !"false".equals(System.getProperty("worldtv.backend.https"));

    /**
     * Each request method calls this, so every request gets its own new client with 15-second
     * connect, write and read timeouts.
     */
    private static OkHttpClient getHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS).build();
    }

    //<editor-fold desc="urls">
    private static String getBackendUrl(Context context, String path) {
        return getBackendUrl(context, path, null);
    }

    private static String getBackendUrl(Context context, String path, Map<String, String> queryParams) {
        // Only one leading slash is removed, so "/country" and "country" yield the same path
        // segment after the authority.
        if (path.startsWith("/")) path = path.substring(1);

        Uri.Builder uriBuilder = new Uri.Builder();

        // encodedAuthority and appendEncodedPath insert their text without escaping, so paths
        // taken from server data (such as playlist or group links) must already be URL-encoded.
        uriBuilder.scheme(BACKEND_HTTPS_ON?"https":"http").encodedAuthority(BACKEND_DOMAIN).appendEncodedPath(path);


        // When a map is passed in, it is modified in place, and the fixed keys below overwrite any
        // caller entries with the same names.
        if (queryParams == null) queryParams = new HashMap<>();
        queryParams.put("lang", Locale.getDefault().getLanguage());
        // Country is the stored or locale-derived code from getCountryCodeFromIp(Context), not a
        // fresh network lookup.
        queryParams.put("country", getCountryCodeFromIp(context));
        queryParams.put("package_id", "com.example.liveplayer");
        // The tester parameter is only present when tester mode is on; otherwise it is omitted
        // entirely rather than sent as false.
        if (PreferenceUtil.getInstance(context).testerMode()) {
            queryParams.put("tester", "true");
        }

        queryParams.put("vc", String.valueOf(36));
        queryParams.put("vn", "1.21.2");
        // Add auth token
        queryParams.put("token", PreferenceUtil.getInstance(context).getAppManagementToken());

        // Parameter order follows HashMap iteration, not insertion order; appendQueryParameter
        // percent-encodes each key and value.
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        return uriBuilder.build().toString();
    }


    //</editor-fold>

    public static String getCountryCodeFromIp(Context context) {
        // Synchronous lookup: an empty stored code falls back to the device locale's country, e.g.
        // a device set to en_US yields "US".
        String data = PreferenceUtil.getInstance(context).getCountryCode();
        return data.equals("") ?
                Locale.getDefault().getCountry()://Country code from device locale
                data;//Country code from ip if available
    }

    // CHANNELS
    public static StateLiveData<ChannelsResponse> loadChannels(Context context, PlaylistData playlist) {
        // The channels link comes from the playlist object and still goes through getBackendUrl,
        // so it gains the common query parameters.
        return RequestUtils.makeGetRequest(getHttpClient(), getBackendUrl(context, playlist.getChannelsLink()), ChannelsResponse.class);
    }

    //Get data of a country
    public static StateLiveData<CountryResponse> getCountryData(Context context, String countryCode) {
        return RequestUtils.makeGetRequest(getHttpClient(), getBackendUrl(context, "/country/" + countryCode), CountryResponse.class);
    }

    //Get IPTV sources
    public static StateLiveData<AppConfigData> getAddChannelsData(Context context) {
        // Both overloads request the same URL with the same trailing flag; this one hands back
        // live data, while the next one reports through the listener.
        return RequestUtils.makeGetRequest(getHttpClient(), getBackendUrl(context, "/iptvsources"), AppConfigData.class, true);
    }
    public static void getAddChannelsData(Context context, RequestUtils.OnResultListener<AppConfigData> listener) {
        RequestUtils.makeGetRequest(getHttpClient(), getBackendUrl(context, "/iptvsources"), AppConfigData.class, listener,true);
    }

    //Get playlist groups and load the playlists of each group
    public static StateLiveData<PlaylistGroupDataResponse> getPlaylistGroups(Context context) {
        Log.d(TAG, "getPlaylistGroups: ");
        // The group request starts as soon as this method runs, not when the returned live data is
        // first observed.
        StateLiveData<PlaylistGroupDataResponse> result = RequestUtils.makeGetRequest(getHttpClient(), getBackendUrl(context, "/playlists/groups"), PlaylistGroupDataResponse.class);
        // Wrapper live data that forwards nothing itself until the nested playlist requests below
        // have all finished.
        return new StateLiveData<PlaylistGroupDataResponse>() {
            @Override
            public void observe(LifecycleOwner owner, Observer<? super StateData<PlaylistGroupDataResponse>> observer) {
                super.observe(owner, observer);
                // Each call to observe registers another observer on the inner result, so
                // observing the wrapper twice runs the per-group fan-out twice.
                result.observe(owner, new Observer<StateData<PlaylistGroupDataResponse>>() {
                    @Override
                    public void onChanged(StateData<PlaylistGroupDataResponse> responseStateData) {
                        // Only SUCCESS and ERROR are handled; any other status of the inner
                        // request produces no post on the wrapper.
                        switch (responseStateData.getStatus()) {
                            case SUCCESS:
                                List<PlaylistGroupData> playlistGroupDataList = responseStateData.getData().getData();

                                int totalCount = playlistGroupDataList.size();
                                // With no groups, no callback would ever raise the counter to the
                                // total, so success is posted directly.
                                if (totalCount == 0) {
                                    postSuccess(responseStateData.getData());
                                    break;
                                }
                                // A one-element array lets the anonymous callbacks share and
                                // increment a counter, since captured locals must be effectively
                                // final.
                                int[] loadedCount = new int[]{0};
                                for (PlaylistGroupData playlistGroupData : playlistGroupDataList) {
                                    // Each group's playlist link is resolved through
                                    // getBackendUrl, so it receives the common parameters like
                                    // every other backend path.
                                    RequestUtils.makeGetRequest(getHttpClient(), getBackendUrl(context, playlistGroupData.getPlaylistLink()), PlaylistResponse.class, new RequestUtils.OnResultListener<PlaylistResponse>() {
                                        @Override
                                        public void success(PlaylistResponse value) {
                                            loadedCount[0]++;
                                            playlistGroupData.setPlaylists(value.getData());
                                            // Example: with three groups where two succeed and one
                                            // fails, the counter reaches 3 on whichever callback
                                            // arrives last, and the same response object is posted
                                            // with playlists set on the two successful groups.
                                            if (loadedCount[0] == totalCount) {
                                                postSuccess(responseStateData.getData());
                                            }
                                        }

                                        @Override
                                        public void failure(Exception e) {
                                            // A failed group still counts toward the total so the
                                            // wait ends; that group is left without playlists
                                            // assigned here and no error is posted.
                                            loadedCount[0]++;
                                            if (loadedCount[0] == totalCount) {
                                                postSuccess(responseStateData.getData());
                                            }
                                        }
                                    }, false);
                                }
                                break;
                            case ERROR:
                                // Failure of the group list itself is forwarded as-is, and no
                                // playlist requests are made.
                                postError(responseStateData.getError());
                                break;
                        }
                    }
                });
            }
        };
    }

    //Get the country code from the backend, falling back to the device locale
    public static void getCountryCodeFromIp(Context context, RequestUtils.OnResultListener<String> onResultListener) {
        Request request = new Request.Builder()
                .header("Accept", "application/json")
                .get()
                .url(getBackendUrl(context, "/country"))
                .build();

        RequestUtils.makeRequest(getHttpClient(), request, new RequestUtils.OnServerResponseListener() {
            @Override
            public void success(okhttp3.Response res) {
                try {
                    // Expects a body shaped like {"data":{"country_code":"de"}}; a missing key or
                    // malformed JSON throws and is reported through failure.
                    String data = new JSONObject(res.body().string()).getJSONObject("data").getString("country_code");
                    // Any value not exactly two characters falls back to the device locale; e.g.
                    // "de" becomes "DE", while "DEU" yields the locale's country.
                    if (data == null || data.length() != 2) {
                        onResultListener.success(Locale.getDefault().getCountry());
                    } else {
                        onResultListener.success(data.toUpperCase());
                    }
                } catch (Exception e) {
                    onResultListener.failure(e);
                }
            }

            @Override
            public void failure(Exception e) {
                onResultListener.failure(e);
            }
        });
    }

    // LOGS
    public static void reportChannel(Context context, ChannelsData channel, boolean isAdShown, String message, boolean success, RequestUtils.OnServerResponseListener listener) {
        // Ids below 1 are rejected before any JSON is built or request is sent; the listener may
        // be null here and is then skipped.
        if (channel.getId() < 1) {
            if (listener != null) listener.failure(new Exception("wrong id"));
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel_id", channel.getId());
            jsonObject.put("stream_id", channel.getStreamId());
            jsonObject.put("stream_url", channel.getStreamUrl());
            jsonObject.put("message", message);
            // The country sent is the stored or locale-derived code, not a new backend lookup.
            jsonObject.put("country_code", getCountryCodeFromIp(context));
            jsonObject.put("success", success);
            jsonObject.put("ad_displayed", isAdShown);

        } catch (JSONException e) {
            // The listener gets the JSON error and the request is not sent.
            if (listener != null) listener.failure(e);
            return;
        }

        // The listener is handed straight to the POST, so it receives the raw server response.
        RequestUtils.makePostRequest(getHttpClient(), getBackendUrl(context, "/channels/report"), jsonObject.toString(), listener);
    }


    /**
     * Calls a fixed plain-HTTP address outside the backend, so none of the common query parameters
     * or the token are attached; the raw response text is passed to the listener unparsed.
     */
    public static void getIP(RequestUtils.OnResultListener<String> listener) {
        Request request = new Request.Builder()
                .url("http://icanhazip.com/")
                .get()
                .build();

        RequestUtils.makeRequest(getHttpClient(), request, new RequestUtils.OnServerResponseListener() {
            @Override
            public void success(okhttp3.Response res) {
                try {
                    String data = res.body().string();
                    listener.success(data);
                } catch (Exception e) {
                    listener.failure(e);
                }
            }

            @Override
            public void failure(Exception e) {
                listener.failure(e);
            }
        });
    }

    public static StateLiveData<StationChannelsResponse> getStationChannels(Context context) {
        return RequestUtils.makeGetRequest(getHttpClient(), getBackendUrl(context, "/stations"), StationChannelsResponse.class);
    }
    public static StateLiveData<CountriesWithStations.CountriesWithStationsResponse> getCountriesWithStations(Context context) {
        return RequestUtils.makeGetRequest(getHttpClient(), getBackendUrl(context, "/stations-by-country"), CountriesWithStations.CountriesWithStationsResponse.class);
    }
    /**
     * The kill-switch path embeds the same fixed package id that getBackendUrl also sends as a
     * query parameter.
     */
    public static StateLiveData<KillSwitchResponse> checkKillSwitch(Context context) {
        return RequestUtils.makeGetRequest(getHttpClient(), getBackendUrl(context, "/killswitch/com.example.liveplayer"), KillSwitchResponse.class);
    }

    /**
     * A null set is treated as empty, and the request is still sent with an empty id array.
     */
    public static void loadChannelsInIds(Context context, Set<Integer> ids, RequestUtils.OnResultListener<List<ChannelsData>> onResultListener) {
        if(ids == null){
            ids=new HashSet<>();
        }
        Log.d(TAG, "loadChannelsInIds: ids count: "+ids.size());

        List<Integer> idList = new ArrayList<>(ids);

        // Builds the body {"data":{"ids":[...]}}, with ids in the set's iteration order.
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray idArray = new JSONArray();

        for (Integer id : idList) {
            idArray.put(id);
        }

        try {
            data.put("ids", idArray);
            body.put("data", data);
        } catch (JSONException e) {
            onResultListener.failure(e);
            return;
        }

        RequestUtils.makePostRequest(getHttpClient(), getBackendUrl(context, "/channels"), body.toString(), new RequestUtils.OnServerResponseListener() {
            @Override
            public void success(okhttp3.Response res) {
                try {
                    Gson gson=new Gson();
                    List<ChannelsData> channels = new ArrayList<>();
                    // The response must have a top-level "data" array; each element is
                    // re-serialised and parsed by Gson, and any parse error fails the whole call
                    // instead of skipping that element.
                    JSONArray channelsJsonArray = new JSONObject(res.body().string()).getJSONArray("data");
                    Log.d(TAG, "success: channelsJsonArray: "+channelsJsonArray.length());
                    for (int i = 0; i < channelsJsonArray.length(); i++) {
                        ChannelsData channel = gson.fromJson(channelsJsonArray.get(i).toString(), ChannelsData.class);
                        // A JSON null element parses to a null object and is dropped, so the
                        // returned list can be shorter than the array.
                        if (channel != null) channels.add(channel);
                    }
                    onResultListener.success(channels);
                } catch (Exception e) {
                    onResultListener.failure(e);
                }
            }

            @Override
            public void failure(Exception e) {
                onResultListener.failure(e);
            }
        });
    }
    /**
     * Same flow as loadChannelsInIds, but POSTs to the "/stations" path that getStationChannels
     * fetches with GET, and parses StationChannel objects.
     */
    public static void loadStationsInIds(Context context, Set<Integer> ids, RequestUtils.OnResultListener<List<StationChannel>> onResultListener) {
        if(ids == null){
            ids=new HashSet<>();
        }
        Log.d(TAG, "loadStationsInIds: ids count: "+ids.size());

        List<Integer> idList = new ArrayList<>(ids);

        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray idArray = new JSONArray();

        for (Integer id : idList) {
            idArray.put(id);
        }

        try {
            data.put("ids", idArray);
            body.put("data", data);
        } catch (JSONException e) {
            onResultListener.failure(e);
            return;
        }

        RequestUtils.makePostRequest(getHttpClient(), getBackendUrl(context, "/stations"), body.toString(), new RequestUtils.OnServerResponseListener() {
            @Override
            public void success(okhttp3.Response res) {
                try {
                    Gson gson=new Gson();
                    List<StationChannel> stations = new ArrayList<>();
                    JSONArray channelsJsonArray = new JSONObject(res.body().string()).getJSONArray("data");
                    Log.d(TAG, "success: channelsJsonArray: "+channelsJsonArray.length());
                    for (int i = 0; i < channelsJsonArray.length(); i++) {
                        StationChannel station = gson.fromJson(channelsJsonArray.get(i).toString(), StationChannel.class);
                        // Null entries are skipped here too, so the stations list may have fewer
                        // items than the response array.
                        if (station != null) stations.add(station);
                    }
                    onResultListener.success(stations);
                } catch (Exception e) {
                    onResultListener.failure(e);
                }
            }

            @Override
            public void failure(Exception e) {
                onResultListener.failure(e);
            }
        });
    }


}
