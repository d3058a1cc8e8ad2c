/*
 * Groups playlists under a slug and name, with an icon URL and a playlist link, all read from
 * JSON. getPlaylists creates and keeps an empty list when none was sent, so later additions
 * persist. getSlug returns "" for null, but getName and getPlaylistLink return the raw value.
 */
package com.prilenex.worldtv.server.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PlaylistGroupData implements Serializable {

    /**
     * slug and name are public, so other code may write them directly, bypassing the setter for
     * name.
     */
    @Expose
    @SerializedName("slug")
    public String slug;

    public String getSlug() {
        return slug == null ? "" : slug;
    }

    @Expose
    @SerializedName("name")
    public String name;

    @SerializedName("icon_url")
    @Expose
    private String iconUrl;
    @SerializedName("playlist_link")
    @Expose
    private String playlistLink;
    @SerializedName("playlists")
    @Expose
    private List<PlaylistData> playlists;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlaylists(List<PlaylistData> playlists) {
        this.playlists = playlists;
    }

    public List<PlaylistData> getPlaylists() {
        if (playlists == null) {
            playlists = new ArrayList<>();
        }
        return playlists;
    }

    public String getPlaylistLink() {
        return playlistLink;
    }

    public void setPlaylistLink(String playlistLink) {
        this.playlistLink = playlistLink;
    }
}
