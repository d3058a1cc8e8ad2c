/*
 * Reads a package id from JSON under either packageId or package_id, and reports a missing value
 * as "".
 */
package com.prilenex.worldtv.server.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class KillSwitchResponse implements Serializable {
    @SerializedName(value = "packageId", alternate = { "package_id" })
    @Expose
    private String packageId;

    public String getPackageId() {
        return packageId != null ? packageId : "";
    }
}
