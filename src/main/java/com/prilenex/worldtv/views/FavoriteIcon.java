/*
 * Keeps a favourite flag and shows the matching drawable; both constructors start it unfavourited,
 * and each change goes through setFavorite so the image follows the flag.
 */
package com.prilenex.worldtv.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.prilenex.worldtv.R;

/**
 * The favourite star of a list row: filled when favourite, outlined otherwise.
 */
public class FavoriteIcon extends AppCompatImageView {
    private boolean favorite;

    public FavoriteIcon(Context context) {
        super(context);
        setFavorite(false);
    }

    public FavoriteIcon(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setFavorite(false);
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
        setImageResource(favorite ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Returns the new state.
     */
    public boolean toggleFavorite() {
        // Flips the flag through setFavorite, so an outlined star becomes filled and true is
        // returned.
        setFavorite(!favorite);
        return favorite;
    }
}
