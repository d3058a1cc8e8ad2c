/*
 * Keeps one process-wide set of favorite channel ids, read once from preferences, and a
 * name-sorted list of those channels loaded from the server and published through LiveData.
 * Construction reads the ids and starts the first load. setFavorite changes the set on a new
 * thread, refetching the whole list when adding and filtering the cached list when removing, then
 * saves the set. isFavorite reads the same set, so it sees a change before the save.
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
import com.prilenex.worldtv.server.models.ChannelsData;
import com.prilenex.worldtv.util.PreferenceUtil;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class FavoriteChannelsHelper {
    private static final String TAG = "FavoritesUtilsLogs";

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile FavoriteChannelsHelper sInstance = null;
    @Nullable
    private List<ChannelsData> channels;
    private final MutableLiveData<List<ChannelsData>> channelsMutableData = new MutableLiveData<>();
    /**
     * Null until loadFavorites first runs; afterwards the same set is changed in place and saved.
     */
    @Nullable
    private Set<Integer> favoritesIds;

    private FavoriteChannelsHelper(Context context) {
        // Posts the still-null list, so the first value observers get is null.
        channelsMutableData.postValue(channels);
        loadFavorites(context);
        loadFavoriteChannels(context);
    }

    /**
     * Only the first caller's context builds the instance; contexts passed in later calls are
     * ignored here.
     */
    public static FavoriteChannelsHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (FavoriteChannelsHelper.class) {
                if (sInstance == null) {
                    sInstance = new FavoriteChannelsHelper(context);
                }
            }
        }
        return sInstance;
    }

    private void loadFavorites(Context context) {
        if (favoritesIds != null) {
            return;
        }
        this.favoritesIds = PreferenceUtil.getInstance(context).getFavoriteChannels();
    }

    /**
     * Returns at once; the work runs on a new thread, and any exception there is only logged,
     * which also skips the save below.
     */
    public void setFavorite(Context context, int channelId, boolean favorite) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    loadFavorites(context);

                    if (favorite) {
                        favoritesIds.add(channelId);
                        // A new favorite needs its channel data, so the whole list is fetched
                        // again instead of patched.
                        loadFavoriteChannels(context);
                    } else {
                        favoritesIds.remove(channelId);
                        // Before the first answer there is no list to filter yet.
                        if (channels != null) {
                            Iterable<ChannelsData> filtered = Iterables.filter(channels, new Predicate<ChannelsData>() {
                                @Override
                                public boolean apply(ChannelsData channelsData) {
                                    return channelsData.getId() != channelId;
                                }
                            });
                            // Copies the lazy filtered view into a list; removing 7 from channels
                            // with ids 3 and 7 posts a list holding only 3.
                            channels = Lists.newArrayList(filtered);
                            channelsMutableData.postValue(channels);
                        }
                    }
                    Log.d(TAG, "setFavorites: " + favoritesIds);
                    PreferenceUtil.getInstance(context).setFavoriteChannels(favoritesIds);
                } catch (Exception e) {
                    Log.e(TAG, "setFavorite: ", e);
                }
            }
        }).start();

    }


    public boolean isFavorite(Context context, int channelId) {
        loadFavorites(context);
        return favoritesIds.contains(channelId);
    }

    /**
     * Sorts the caller's list in place. Collections.sort is stable, so for [A, B*, C, D*] with *
     * marking favorites the result is [B*, D*, A, C]. Errors are only logged.
     */
    public void moveFavoritesToTheTop(Context context, List<ChannelsData> channels) {
        try {
            //sort favorites first, keeping the rest in place
            Collections.sort(channels, (o1, o2) -> {
                boolean favorite1 = isFavorite(context, o1.getId());
                boolean favorite2 = isFavorite(context, o2.getId());
                if (favorite1 != favorite2) {
                    return favorite1 ? -1 : 1;
                }
                return 0;
            });
        } catch (Exception e) {
            Log.e(TAG, "onCreate: ", e);
        }
    }

    private void loadFavoriteChannels(Context context) {
        // Fetches the channels whose ids are in the current set; a failure is only logged and
        // leaves the posted list as it was.
        WorldTVApiClient.loadChannelsInIds(context, favoritesIds, new RequestUtils.OnResultListener<List<ChannelsData>>() {
            @Override
            public void success(List<ChannelsData> channels) {
                Log.d(TAG, "success: channels: " + channels.size());
                FavoriteChannelsHelper.this.channels = channels;

                // If sorting throws, the list is still posted, possibly unsorted.
                try {
                    Collections.sort(FavoriteChannelsHelper.this.channels, (channelsData, t1) -> channelsData.getName().compareTo(t1.getName()));
                } catch (Exception e) {
                    Log.e(TAG, "sort favorites: ", e);
                }
                channelsMutableData.postValue(FavoriteChannelsHelper.this.channels);
            }

            @Override
            public void failure(Exception ex) {
                Log.e(TAG, "failure: ", ex);
            }
        });
    }

    public LiveData<List<ChannelsData>> getFavoriteChannels() {
        return channelsMutableData;
    }
}
