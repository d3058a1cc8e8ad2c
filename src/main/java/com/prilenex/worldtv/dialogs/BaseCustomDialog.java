/*
 * Base for layout-backed dialog fragments. A subclass passes a layout, a cancelable flag and a
 * fragment tag to the constructor, then wires the inflated view in onCreateView. onCreateDialog
 * calls that hook before wrapping the view in an AlertDialog. show attaches the fragment through
 * the activity's support fragment manager under the tag.
 */
package com.prilenex.worldtv.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

public abstract class BaseCustomDialog extends AppCompatDialogFragment {
    final boolean cancelable;
    final int resLayout;
    static final String TAG = "BaseCustomDialog";
    private final String dialogTag;

    public abstract void onCreateView(@Nullable Bundle arguments, View view);

    public BaseCustomDialog(int resLayout, boolean cancelable, boolean modal, String dialogTag) {
        this.resLayout = resLayout;
        this.cancelable = cancelable;
        this.dialogTag = dialogTag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(resLayout, null);
        // The subclass hook runs before the dialog is created, so all view setup belongs there;
        // arguments may be null when none were set.
        onCreateView(getArguments(), view);
        final Dialog dialog = builder.setView(view).create();
        // Both the dialog and the fragment are marked, so neither back nor an outside tap closes a
        // non-cancelable dialog.
        if (!cancelable) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            setCancelable(false);
        }
        return dialog;
    }

    public void show(AppCompatActivity activity) {
        // Failures while showing, such as after the activity state has been saved, are logged and
        // the dialog simply does not appear.
        try {
            show(activity.getSupportFragmentManager(), dialogTag);
        } catch (Exception e) {
            Log.e(TAG, "show: ", e);
        }
    }
}
