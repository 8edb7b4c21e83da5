/*
 * Shows modal alert dialogs that the user can only close with their buttons: a single OK message,
 * or a yes/no confirmation whose choice is passed to the caller's listeners.
 */
package info.dataset.commonlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

@SuppressWarnings({"EmptyMethod", "UnusedParameters"})
public final class cl_Dialogs {

    public static void ShowMessage(Context context, String Title, String message, DialogInterface.OnClickListener okListener) {

        AlertDialog D = new AlertDialog.Builder(context).create();
        D.setTitle(Title);
        // Turning off cancel stops the back key and outside taps from closing the dialog, so it
        // always ends through the OK button.
        D.setCancelable(false);
        D.setMessage(message);

        // btnPositive Button
        D.setButton(AlertDialog.BUTTON_POSITIVE, "OK", okListener);

        // Showing Alert Message
        D.show();
    }

    public static void Confirm(Context context, String Title, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {

        // Unlike ShowMessage, this keeps the Builder; its show() creates and displays the dialog
        // in one call.
        AlertDialog.Builder D = new AlertDialog.Builder(context);
        D.setTitle(Title);
        D.setCancelable(false);
        D.setMessage(message);

        // btnPositive Button
        D.setPositiveButton("Si", yesListener);

        // btnNegative Button
        D.setNegativeButton("No", noListener);

        // Showing Alert Message
        D.show();
    }
}
