/*
 * Wraps a station list under the JSON key data; getChannels creates and keeps an empty list when
 * it is missing, so it never returns null.
 */
package com.prilenex.worldtv.server.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class StationChannelsResponse {
    @SerializedName("data")
    @Expose
    private List<StationChannel> channels;

    public List<StationChannel> getChannels() {
        if (channels == null) channels = new ArrayList<>();
        return channels;
    }
}
