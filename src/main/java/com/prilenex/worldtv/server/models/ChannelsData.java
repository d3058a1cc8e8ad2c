/*
 * Gson-mapped record for one channel: ids, display names, country and language labels, stream URL,
 * and ad and NSFW flags. Several getters turn a null field into "" so callers can use the result
 * directly. A factory builds a channel whose stream URL cannot play, for exercising error
 * handling.
 */
package com.prilenex.worldtv.server.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChannelsData implements Serializable {
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("stream_id")
    private int streamId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("logo_url")
    private String logoUrl;

    @Expose
    @SerializedName("info")
    private String info;

    @Expose
    @SerializedName("country_unicode")
    private String countryUnicode;

    @Expose
    @SerializedName("native_name")
    private String nativeName;

    @Expose
    @SerializedName("country_name")
    private String countryName;

    @Expose
    @SerializedName("language_name")
    private String languageName;

    @Expose
    @SerializedName("stream_url")
    private String streamUrl;

    @Expose
    @SerializedName("quality")
    private String quality;

    @Expose
    @SerializedName("no_ad")
    private boolean noAd;

    @Expose
    @SerializedName("is_nsfw")
    private boolean isNsfw;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getInfo() {
        // Unlike the other null-safe getters, this one writes the "" back into the field, so later
        // reads see an empty string rather than null.
        if (info == null) info = "";
        return info;
    }

    @NonNull
    public String getCountryUnicode() {
        return countryUnicode == null ? "" : countryUnicode;
    }

    public String nativeName() {
        return nativeName;
    }

    public int getId() {
        return id;
    }

    @NonNull
    public String getLanguageName() {
        // Only the language name is trimmed, so " English " comes back as "English"; the country
        // name is returned as stored.
        return languageName == null ? "" : languageName.trim();
    }

    @NonNull
    public String getCountryName() {
        return countryName == null ? "" : countryName;
    }

    public int getStreamId() {
        return streamId;
    }

    public static ChannelsData getTestChannelWithError() {
        ChannelsData d = new ChannelsData();
        d.id = -1;
        d.countryName = "-";
        d.languageName = "-";
        // The stream URL has no scheme or host, so playback of this channel cannot succeed; fields
        // not set here stay null, zero or false.
        d.streamUrl = "kajhfklsjhf";
        d.name = "Will fail (debug)";
        return d;
    }

    public boolean canShowAd() {
        // Inverts the server's no_ad flag; a missing flag leaves the primitive false, so ads are
        // allowed by default.
        return !noAd;
    }

    public boolean isNsfw(){
        return isNsfw;
    }
}
