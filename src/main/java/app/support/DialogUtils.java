/*
 * Builds and shows the app's standard dialogs and snackbars, one call each, using the platform
 * AlertDialog and ProgressDialog and the Material Snackbar. Null button texts are filled from the
 * platform's ok and cancel strings, so callers pass null to get the defaults. Only
 * showProgressDialog returns its dialog; the others are shown and forgotten, so their listeners
 * are the only way to react to them.
 */
package app.support;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public abstract class DialogUtils {

    /**
     * Shows a spinning progress dialog and returns it, so that the caller can set a cancel listener
     * and dismiss it.
     */
    public static ProgressDialog showProgressDialog(Context context, String message, boolean cancelable) {
        // ProgressDialog uses the spinner style by default, so no style call is needed.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // When cancelable is false, the back key and outside taps do not close the dialog, so the
        // caller must dismiss it.
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    /**
     * A message with one button. A null button text gives OK; a null listener only closes the
     * dialog.
     */
    public static void showMessageDialog(Context context, String title, String message, String button, DialogInterface.OnClickListener listener) {
        // The dialog closes on any button press, even with a null listener.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button != null ? button : context.getString(android.R.string.ok), listener)
                .show();
    }

    /**
     * A message with a positive and a negative button. Null texts give OK and Cancel; a null
     * negative listener leaves the negative button out.
     */
    public static void showConfirmDialog(Context context, String title, String message, String positive, String negative,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // The cancel listener fires on the back key or an outside tap, not on either button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive != null ? positive : context.getString(android.R.string.ok), positiveListener)
                .setOnCancelListener(cancelListener);
        // The positive button is always present; only the negative one depends on its listener.
        if (negativeListener != null) {
            builder.setNegativeButton(negative != null ? negative : context.getString(android.R.string.cancel), negativeListener);
        }
        builder.show();
    }

    /**
     * A list of items; a tap on one calls listener with its index and closes the dialog.
     */
    public static void showSingleChoiceDialog(Context context, DialogInterface.OnClickListener listener, String[] items) {
        // The back key or an outside tap closes the list without calling listener.
        new AlertDialog.Builder(context)
                .setItems(items, listener)
                .show();
    }

    /**
     * Shows view with a positive and a negative button. Null texts give OK and Cancel.
     */
    public static void showViewDialog(Context context, View view, String positive, String negative,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnClickListener negativeListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Unlike showConfirmDialog, this always adds the negative button, even with a null
        // listener.
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(positive != null ? positive : context.getString(android.R.string.ok), positiveListener)
                .setNegativeButton(negative != null ? negative : context.getString(android.R.string.cancel), negativeListener)
                .setOnCancelListener(cancelListener)
                .show();
    }

    public static void showLongSnackbar(View view, String text) {
        // Snackbar walks up from view to a suitable parent, so any view on the screen can be
        // passed.
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    public static void showShortSnackbar(View view, String text) {
        // Same as showLongSnackbar but with the short duration.
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }
}
