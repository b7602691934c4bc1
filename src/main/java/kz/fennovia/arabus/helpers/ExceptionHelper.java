package kz.fennovia.arabus.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import kz.fennovia.arabus.R;

/**
 * Shows a caught error to the user. A PurchaseException carries no message, so it is told as the
 * need for the full version.
 */
public final class ExceptionHelper {

    private static ExceptionHelper mInstance = null;

    public static ExceptionHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ExceptionHelper();
        }
        return mInstance;
    }

    /**
     * A dialog needs an activity's window; a receiver's application context gets a toast instead.
     */
    public void displayException(@NonNull final Context context, @NonNull final Exception exception) {
        exception.printStackTrace();
        final String message = exception instanceof PurchaseException
                ? context.getString(R.string.full_version_required) : exception.getLocalizedMessage();
        if (context instanceof Activity) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setCancelable(true)
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
