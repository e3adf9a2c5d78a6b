/*
 * Shows the guidelines text in an AlertDialog whose buttons depend on forRegister. Only the
 * register case acts when the user accepts.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import hk.dorvira.forum.LoginActivity;
import hk.dorvira.forum.R;

/**
 * Shows the forum guidelines. Opened for registration, its accept button starts the register
 * request of the LoginActivity that opened it.
 */
public class GuidelinesDialog {
    private Activity activity;
    private boolean forRegister;

    public GuidelinesDialog(Activity activity, boolean forRegister) {
        this.activity = activity;
        this.forRegister = forRegister;
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.forum_guidelines);
        if (forRegister) {
            // The cast requires activity to be a LoginActivity whenever forRegister is true;
            // otherwise the click throws ClassCastException.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((LoginActivity) activity).attemptRegister();
                }
            });
            // Cancel only closes the dialog, so registration does not start.
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            // In view-only mode, the single button just closes the dialog.
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }
}
