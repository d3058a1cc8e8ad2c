/*
 * Holds app settings read from JSON: a start URL, a script string, a flag for adding channels, and
 * a map from URL fragments to per-site stream counts. addChannels() decides whether the feature
 * applies. getWebsiteWithStreamData then matches a visited URL against the map. Two factories
 * build a filled sample configuration and an empty, disabled one.
 */
package com.prilenex.worldtv.server.models;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class AppConfigData implements Serializable {
    @SerializedName("js")
    @Expose
    private final String js;
    @SerializedName("websites_with_streams")
    @Expose
    private final Map<String, WebsiteWithStreamsData> websitesWithStreams;
    @SerializedName("start_url")
    @Expose
    private final String startUrl;
    @SerializedName("add_channels")
    @Expose
    private final boolean addChannels;

    public AppConfigData(String startUrl, String js, boolean addChannels, Map<String, WebsiteWithStreamsData> websitesWithStreams) {
        this.startUrl = startUrl;
        this.js = js;
        this.websitesWithStreams = websitesWithStreams;
        this.addChannels = addChannels;
    }

    public String getJs() {
        return js;
    }

    public Map<String, WebsiteWithStreamsData> getWebsitesWithStreams() {
        return websitesWithStreams;
    }

    public String getStartUrl() {
        return startUrl;
    }

    // Channels are only added when enabled and a start url is set
    public boolean addChannels() {
        // getStartUrl() is null-checked before equals so a missing start URL yields false instead
        // of throwing; the placeholder ("" and false) yields false, while the sample data (set URL
        // and true) yields true.
        return addChannels && getStartUrl() != null && !getStartUrl().equals("");
    }

    public static AppConfigData getTestAddChannelsData() {
        // HashMap keeps no insertion order, so if a URL contains several of these keys, which one
        // getWebsiteWithStreamData picks is not fixed by the order of these puts.
        Map<String, WebsiteWithStreamsData> m = new HashMap<>();
        m.put("github.com/iptv-org/iptv", new WebsiteWithStreamsData(5000));
        m.put("github.com/Free-IPTV/Countries", new WebsiteWithStreamsData(1800));
        m.put("github.com/Free-TV/IPTV", new WebsiteWithStreamsData(1500));
        m.put("github.com/sample-user/iptv-1", new WebsiteWithStreamsData(1000));

        // The js clicks the submit button on google, removes the "tvcap" element and clicks "L2AGLb"
        return new AppConfigData(
                "https://www.google.com/search?q=iptv+github",
                "try{document.querySelector('input[type=\"submit\"]')&&window.location.hostname.includes(\"google\")&&document.querySelector('input[type=\"submit\"]').click()," +
                        "document.querySelector(\"#tvcap\")&&document.querySelector(\"#tvcap\").remove()," +
                        "document.querySelector(\"#L2AGLb\")&&document.querySelector(\"#L2AGLb\").click()" +
                        "}catch(e){}",
                true, m
        );
    }

    @Nullable
    public WebsiteWithStreamsData getWebsiteWithStreamData(String url) {
        for (Map.Entry<String, WebsiteWithStreamsData> entry : websitesWithStreams.entrySet()) {
            if (url.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static AppConfigData getAddChannelsDataPlaceholder() {
        // Empty strings and false make addChannels() return false, and the empty map makes every
        // lookup return null.
        return new AppConfigData("", "", false, new HashMap<>());
    }

    public static class WebsiteWithStreamsData implements Serializable {
        /**
         * The JSON key is streams_count, while the getter reports the same int as a channel count.
         */
        @SerializedName("streams_count")
        @Expose
        private final int count;

        public WebsiteWithStreamsData(int count) {
            this.count = count;
        }

        public int getChannelsCount() {
            return count;
        }
    }
}
