/*
 * Stand-in for the exit dialog of an outside promotion/ad library: a plain dialog that asks
 * whether to leave the app, without the promotion content of the original.
 */
package com.promo.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user to confirm leaving; "Exit" calls {@link ExitListener#onExit()}, "Cancel" only
 * closes the dialog.
 */
public class ExitDialogFragment extends DialogFragment {

    public interface ExitListener {
        void onExit();
    }

    private ExitListener exitListener;

    /**
     * The library preloads its promotion content here; the stand-in has none to load.
     */
    public static void init(Context context) {
    }

    public ExitDialogFragment setExitListener(ExitListener exitListener) {
        this.exitListener = exitListener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("Do you want to exit?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitListener.onExit();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }
}
