/*
 * Gson model for a "data" array of ChannelsData. getData never returns null: an absent or null
 * field gives a new empty list.
 */
package com.prilenex.worldtv.server.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChannelsResponse implements Serializable {
    @SerializedName("data")
    @Expose
    private List<ChannelsData> data;

    public List<ChannelsData> getData() {
        return data == null ? new ArrayList<>() : data;
    }
}
