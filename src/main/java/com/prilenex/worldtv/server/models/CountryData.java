/*
 * Holds one country and its channel list as read from JSON, with a nested Country type whose
 * string getters return "" in place of null. getCountryName builds a display label from the nested
 * fields. getChannels creates and keeps an empty list when none was sent.
 */
package com.prilenex.worldtv.server.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class CountryData implements Serializable {
    @Expose
    @SerializedName("country")
    private Country country;

    @Expose
    @SerializedName("channels")
    private List<ChannelsData> channels;

    public CountryData() {
    }

    public CountryData(List<ChannelsData> channels) {
        this.channels = channels;
    }

    public String getCountryName() {
        if (country == null) return "";
        if (country.unicode != null) {
            // Joins unicode and name with a space, so unicode "X" and name "Peru" give "X Peru".
            // Without unicode only the raw name field is returned, which is not null-checked here.
            return country.unicode + " " + country.name;
        }
        return country.name;
    }

    public List<ChannelsData> getChannels() {
        if (channels == null) {
            // The new list is stored, so additions made through the returned list are seen on
            // later calls.
            channels = new ArrayList<>();
        }
        return channels;
    }

    public static class Country implements Serializable {
        @Expose
        @SerializedName("id")
        private int id;

        @Expose
        @SerializedName("unicode")
        private String unicode;

        @Expose
        @SerializedName("name")
        private String name;

        @Expose
        @SerializedName("country_code")
        private String countryCode;

        public String getName() {
            return name == null ? "" : name;
        }

        public String getUnicode() {
            return unicode == null ? "" : unicode;
        }

        public String getCountryCode() {
            return countryCode == null ? "" : countryCode;
        }
    }
}
