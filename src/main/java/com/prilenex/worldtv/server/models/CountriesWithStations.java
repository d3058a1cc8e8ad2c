/*
 * Pairs a country with its stations, and wraps a list of such pairs under the JSON key data. No
 * getter returns null: missing lists become new empty lists, and a missing country becomes an
 * empty Country whose getters return "".
 */
package com.prilenex.worldtv.server.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CountriesWithStations implements Serializable {
    @SerializedName("country")
    @Expose
    CountryData.Country country;

    @SerializedName("stations")
    @Expose
    List<StationChannel> stations;

    public List<StationChannel> getStations() {
        // The fresh list is not stored, so items added to it are lost.
        return stations == null ? new ArrayList<>() : stations;
    }

    public CountryData.Country getCountry() {
        if (country == null) {
            return new CountryData.Country();
        }
        return country;
    }

    public static class CountriesWithStationsResponse implements Serializable {
        @SerializedName("data")
        @Expose
        private List<CountriesWithStations> data;

        public List<CountriesWithStations> getData() {
            return data == null ? new ArrayList<>() : data;
        }
    }
}
