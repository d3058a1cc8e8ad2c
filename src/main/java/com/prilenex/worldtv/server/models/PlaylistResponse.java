/*
 * Gson model for a "data" array of PlaylistData. getData never returns null: an absent or null
 * field gives a new empty list.
 */
package com.prilenex.worldtv.server.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlaylistResponse implements Serializable {
    @SerializedName("data")
    @Expose
    private List<PlaylistData> data;

    public List<PlaylistData> getData() {
        return data == null ? new ArrayList<>() : data;
    }
}
