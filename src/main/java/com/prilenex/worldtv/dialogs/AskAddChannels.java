/*
 * Asks whether to search for more channels, logging an analytics event when the dialog opens and
 * another for whichever button is pressed. Yes starts SearchChannelsActivity with the given
 * AppConfigData; No only dismisses.
 */
package com.prilenex.worldtv.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.activities.SearchChannelsActivity;
import com.prilenex.worldtv.server.models.AppConfigData;
import com.prilenex.worldtv.tracking.FirebaseEvents;
import com.prilenex.worldtv.tracking.TrackEvent;

public class AskAddChannels {
    public static void show(AppCompatActivity activity, AppConfigData appConfigData) {
        // The open event is tracked before the dialog is built, so it is logged even if showing
        // fails.
        FirebaseEvents.INSTANCE.trackEvent(activity, TrackEvent.DialogAddMoreChannelsOpened);
        new AlertDialog
                .Builder(activity)
                .setTitle(R.string.do_you_want_to_search_more_channels)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirebaseEvents.INSTANCE.trackEvent(activity, TrackEvent.DialogAddMoreChannelsYesClicked);

                        // The config travels in the intent extras as a serializable value under
                        // the key "app_config".
                        Intent intent = new Intent(activity, SearchChannelsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("app_config", appConfigData);
                        intent.putExtras(bundle);
                        // There is no explicit dismiss here; AlertDialog closes itself after a
                        // button click by default.
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirebaseEvents.INSTANCE.trackEvent(activity, TrackEvent.DialogAddMoreChannelsNoClicked);
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.ic_tv)
                .show();
    }
}
