/*
 * One playlist as read from JSON: id, name, country code, a link for its channels, and an optional
 * inline channel list. The channel list is created and kept on first read, so callers may add to
 * it. The country code getter returns "" for null, while name and link are returned as stored.
 */
package com.prilenex.worldtv.server.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PlaylistData implements Serializable {
    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("country_code")
    private String countryCode;
    @Expose
    @SerializedName("channels_link")
    private String channelsLink;
    @Expose
    @SerializedName("channels")
    private List<ChannelsData> channels;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChannelsLink() {
        return channelsLink;
    }

    public void setChannelsLink(String channelsLink) {
        this.channelsLink = channelsLink;
    }

    /**
     * Passing null here is allowed; the next getChannels call then creates a fresh empty list.
     */
    public void setChannels(List<ChannelsData> channels) {
        this.channels = channels;
    }

    public List<ChannelsData> getChannels() {
        if (channels == null) {
            channels = new ArrayList<>();
        }
        return channels;
    }

    public String getCountryCode() {
        return countryCode == null ? "" : countryCode;
    }
}
