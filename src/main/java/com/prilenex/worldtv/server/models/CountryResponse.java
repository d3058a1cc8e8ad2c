/*
 * Wraps the country payload under the JSON key data; getData creates and keeps an empty
 * CountryData when it is missing, so it never returns null.
 */
package com.prilenex.worldtv.server.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class CountryResponse implements Serializable {

    @Expose
    @SerializedName("data")
    private CountryData data;

    public CountryData getData() {
        if (data == null) data = new CountryData();
        return data;
    }
}
