package com.pelrivo.android.library.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows the app's dialogs. Given an activity, a dialog is shown on its UI thread (callers may be on other threads);
 * any other context can't show a dialog and throws.
 */
public class DialogHelper {

    /**
     * A dialog with title, message and an OK button.
     */
    public static void showDialog(Context context, String title, String message) {
        // With a null listener the OK button only closes the dialog.
        showDialog(context, title, message, null);
    }

    /**
     * A dialog with title, message and an OK button that calls the listener (if any) and closes the dialog.
     */
    public static void showDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        show(context, new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener));
    }

    /**
     * A dialog with title, message, a positive button that calls the listener and a negative button that only closes it.
     */
    public static void showDialog(Context context, String title, String message, String positiveText,
                                  String negativeText, DialogInterface.OnClickListener listener) {
        show(context, new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(negativeText, null));
    }

    /**
     * A message for the user to read: title, message and an OK button.
     */
    public static void showMessage(Context context, String title, String message) {
        // The same dialog as showDialog without a listener.
        showDialog(context, title, message, null);
    }

    /**
     * An alert (with the alert icon): title, message and an OK button that calls the listener (if any).
     */
    public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        show(context, new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener));
    }

    /**
     * A question to confirm: both buttons call the listener, with {@link DialogInterface#BUTTON_POSITIVE} or
     * {@link DialogInterface#BUTTON_NEGATIVE}.
     */
    public static void showConfirmDialog(Context context, String title, String message, String positiveText,
                                         String negativeText, DialogInterface.OnClickListener listener) {
        show(context, new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(negativeText, listener));
    }

    /**
     * The builder is final so the Runnable can show it later on the UI thread.
     */
    private static void show(Context context, final AlertDialog.Builder builder) {
        // runOnUiThread runs at once when called on the UI thread and posts otherwise, so callers
        // on any thread may use this.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        } else {
            // Not an activity: shown on the calling thread; as the class says, such a context
            // throws.
            builder.show();
        }
    }
}
