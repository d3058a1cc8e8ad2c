/*
 * Tracks favorite station ids in one process-wide set read once from preferences, and publishes a
 * title-sorted list of those stations from the server through LiveData. toggleFavorite and
 * setFavorite change the set on a new thread, refetching the list when an id is added and
 * filtering the cached list when one is removed, then save the set. isFavorite answers from the
 * in-memory set, so it reflects a change before it is saved.
 */
package com.prilenex.worldtv.server;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilenex.worldtv.server.models.StationChannel;
import com.prilenex.worldtv.util.PreferenceUtil;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class FavoriteStationsHelper {
    private static final String TAG = "FavoriteStatUtilsLogs";

    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile FavoriteStationsHelper sInstance = null;
    @Nullable
    private List<StationChannel> channels;
    private final MutableLiveData<List<StationChannel>> channelsMutableData = new MutableLiveData<>();
    @Nullable
    private Set<Integer> favoritesIds;

    private FavoriteStationsHelper(Context context) {
        // Observers first receive null, before any server answer.
        channelsMutableData.postValue(channels);
        loadFavoritesFromPreferences(context);
        loadFavoriteStations(context);

    }

    /**
     * The context from the first call builds the instance and triggers the first station load.
     */
    public static FavoriteStationsHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (FavoriteStationsHelper.class) {
                if (sInstance == null) {
                    sInstance = new FavoriteStationsHelper(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Reads preferences only while the set is still null; later calls keep the in-memory set,
     * changes included.
     */
    private void loadFavoritesFromPreferences(Context context) {
        if (favoritesIds != null) {
            return;
        }
        this.favoritesIds = PreferenceUtil.getInstance(context).getFavoriteStations();
    }

    /**
     * Picks the opposite of the current in-memory state: for id 5 already in the set this
     * schedules a removal, otherwise an addition.
     */
    public void toggleFavorite(Context context, int id) {
        setFavorite(context, id, !isFavorite(context, id));
    }

    public void setFavorite(Context context, int channelId, boolean favorite) {
        Log.d(TAG, "setFavorite: id: "+channelId+", set favorite: "+favorite);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    loadFavoritesFromPreferences(context);

                    if (favorite) {
                        favoritesIds.add(channelId);
                        // Adding needs the new station's data, so every favorite is fetched again.
                        loadFavoriteStations(context);
                    } else {
                        favoritesIds.remove(channelId);
                        // Before the first answer there is no list to filter yet.
                        if (channels != null) {
                            Iterable<StationChannel> filtered = Iterables.filter(channels, new Predicate<StationChannel>() {
                                @Override
                                public boolean apply(StationChannel station) {
                                    return station.id != channelId;
                                }
                            });
                            // Materializes the lazy filtered view, dropping every station whose id
                            // equals channelId.
                            channels = Lists.newArrayList(filtered);
                            channelsMutableData.postValue(channels);
                        }
                    }
                    Log.d(TAG, "setFavorites: " + favoritesIds);
                    // Reached only if the steps above did not throw.
                    PreferenceUtil.getInstance(context).setFavoriteStations(favoritesIds);
                } catch (Exception e) {
                    Log.e(TAG, "setFavorite: ", e);
                }
            }
        }).start();

    }


    public boolean isFavorite(Context context, int channelId) {
        loadFavoritesFromPreferences(context);
        return favoritesIds.contains(channelId);
    }


    private void loadFavoriteStations(Context context) {
        // Uses the current id set; failures are only logged and the posted list stays unchanged.
        WorldTVApiClient.loadStationsInIds(context, favoritesIds, new RequestUtils.OnResultListener<List<StationChannel>>() {
            @Override
            public void success(List<StationChannel> channels) {
                Log.d(TAG, "success: channels: " + channels.size());
                FavoriteStationsHelper.this.channels = channels;

                try {
                    // Title order; if comparing throws, the list is still posted, maybe unsorted.
                    Collections.sort(FavoriteStationsHelper.this.channels, (channel1, channel2) -> channel1.title.compareTo(channel2.title));
                } catch (Exception e) {
                    Log.e(TAG, "sort favorites: ", e);
                }
                channelsMutableData.postValue(FavoriteStationsHelper.this.channels);
            }

            @Override
            public void failure(Exception ex) {
                Log.e(TAG, "failure: ", ex);
            }
        });
    }

    public LiveData<List<StationChannel>> getFavoriteStations() {
        return channelsMutableData;
    }
}
