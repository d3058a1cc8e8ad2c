/*
 * Station entry read from JSON, holding an id, title, logo URL, stream URL and a unicode string
 * that cannot change after construction.
 */
package com.prilenex.worldtv.server.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StationChannel implements Serializable {
    /**
     * Fields are public and final, so they are read directly without getters and set only by the
     * constructor or by Gson during parsing.
     */
    @SerializedName("id")
    @Expose
    public final int id;

    @SerializedName("title")
    @Expose
    public final String title;

    @SerializedName("logo_url")
    @Expose
    public final String logoUrl;

    @SerializedName("url")
    @Expose
    public final String url;

    @SerializedName("unicode")
    @Expose
    public final String unicode;

    public StationChannel(int id, String title, String logoUrl, String url, String unicode) {
        this.id = id;
        this.title = title;
        this.logoUrl = logoUrl;
        this.url = url;
        this.unicode = unicode;
    }
}
