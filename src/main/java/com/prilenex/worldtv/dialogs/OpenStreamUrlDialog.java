/*
 * Lets the user type a stream URL into a dialog prefilled with a given base URL or, through the
 * Context factory, the custom stream URL saved in preferences. The open button first compares the
 * text with three fixed spellings of the test playlist address. A match turns on tester mode and
 * the scraped-channels flag and starts the main activity. Any other text must pass isValidUrl
 * before it goes to the listener and the dialog closes, and text that fails only shows a toast.
 * The close button just dismisses.
 */
package com.prilenex.worldtv.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.activities.ActivityUtils;
import com.prilenex.worldtv.util.PreferenceUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class OpenStreamUrlDialog extends BaseCustomDialog {
    /**
     * May be null, in which case the URL field keeps whatever text the layout gives it.
     */
    final String baseStreamUrl;
    final OnOpenStreamUrl mOnOpenStreamUrl;

    public static OpenStreamUrlDialog create(Context context, OnOpenStreamUrl onOpenStreamUrl) {
        return new OpenStreamUrlDialog(PreferenceUtil.getInstance(context).getCustomStreamUrl(), onOpenStreamUrl);
    }

    public static OpenStreamUrlDialog create(String baseUrl, OnOpenStreamUrl onOpenStreamUrl) {
        return new OpenStreamUrlDialog(baseUrl, onOpenStreamUrl);
    }

    public interface OnOpenStreamUrl {
        void openStream(String streamUrl);
    }

    /**
     * Used when the system recreates the dialog. The listener is not restored, so a valid URL
     * then only dismisses it.
     */
    public OpenStreamUrlDialog() {
        this(null, null);
    }

    public OpenStreamUrlDialog(String baseStreamUrl, OnOpenStreamUrl openStreamUrl) {
        super(R.layout.dialog_open_stream_url, true, true, "OPEN_STREAM_URL_DIALOG");
        this.baseStreamUrl = baseStreamUrl;
        this.mOnOpenStreamUrl = openStreamUrl;
    }

    @Override
    public void onCreateView(Bundle arguments, View view) {
        EditText editTextUrl = view.findViewById(R.id.edit_text_url);
        AppCompatButton openStreamBtn = view.findViewById(R.id.open_stream_btn);
        ImageButton close = view.findViewById(R.id.close);
        if (baseStreamUrl != null) {
            editTextUrl.setText(baseStreamUrl);
        }
        openStreamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String streamUrl = editTextUrl.getText().toString();
                // The test playlist URL switches the app into tester mode
                if (streamUrl.equals("http://appvendor.example/test.m3u")
                        || streamUrl.equals("https://appvendor.example/test.m3u")
                        || streamUrl.equals("appvendor.example/test.m3u")) {
                    // This branch neither calls the listener nor dismisses the dialog; the two
                    // preference flags are written before the main activity is started from the
                    // application context.
                    PreferenceUtil.getInstance(getActivity()).setTesterMode(true);
                    PreferenceUtil.getInstance(getActivity()).setChannelsScraped(true);
                    ActivityUtils.INSTANCE.goToMainActivity(getActivity().getApplicationContext());
                } else {
                    if (isValidUrl(streamUrl)) {
                        if (mOnOpenStreamUrl != null) mOnOpenStreamUrl.openStream(streamUrl);
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), R.string.invalid_url, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * All three checks must pass: the java.net.URL constructor must not throw, URLUtil.isValidUrl
     * must accept the text, and Patterns.WEB_URL must match the whole string. For example,
     * "example.com/live.m3u8" has no scheme, so the URL constructor throws MalformedURLException
     * and the result is false.
     */
    public static boolean isValidUrl(String url) {
        boolean valid;
        try {
            new URL(url);
            if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches()) {
                valid = true;
            } else {
                valid = false;
            }
        } catch (MalformedURLException e) {
            valid = false;
        }
        return valid;
    }
}
