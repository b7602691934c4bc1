/*
 * Keeps loaded typefaces, sends the local purchase broadcast and builds the training result
 * dialog, all from one shared instance created on first use. Typefaces are keyed by file name in a
 * map that lives as long as that instance. Each font is loaded on its first request and reused
 * after that.
 */
package kz.fennovia.arabus.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import kz.fennovia.arabus.Constants;
import kz.fennovia.arabus.R;

/**
 * Fonts from assets, the purchase request and the training result dialog.
 */
public final class UtilitiesHelper {

    private static UtilitiesHelper mInstance = null;

    /**
     * Keys are file names under assets/fonts. Entries are never removed while the instance lives.
     */
    private final Map<String, Typeface> mTypefaces = new HashMap<>();

    public static UtilitiesHelper getInstance() {
        if (mInstance == null) {
            mInstance = new UtilitiesHelper();
        }
        return mInstance;
    }

    /**
     * Each font is read from assets/fonts once and kept.
     */
    private Typeface getTypeface(@NonNull final Context context, @NonNull final String name) {
        Typeface typeface = mTypefaces.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
            mTypefaces.put(name, typeface);
        }
        return typeface;
    }

    public Typeface getArabicTypeFace(@NonNull final Context context) {
        return getTypeface(context, "Arabic.ttf");
    }

    public Typeface getHelveticaNeueThin(@NonNull final Context context) {
        return getTypeface(context, "HelveticaNeueThin.ttf");
    }

    public Typeface getHelveticaNeueThinItalic(@NonNull final Context context) {
        return getTypeface(context, "HelveticaNeueThinItalic.ttf");
    }

    /**
     * HomeActivity's billing code listens for this broadcast and starts the purchase.
     */
    public void purchase(@NonNull final Context context) {
        // LocalBroadcastManager delivers only inside this process, to receivers registered for
        // ACTION_PURCHASE. If no receiver is registered, the request goes nowhere.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constants.ACTION_PURCHASE));
    }

    /**
     * Shows right answers of total; closing the dialog closes the training screen.
     */
    public void displayTrainingFinishDialog(@NonNull final Activity activity, final int trueAnswerCount, final int count) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.training_result)
                .setMessage(String.format(activity.getString(R.string.format_training_result), trueAnswerCount, count))
                .setCancelable(true)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Close and back both dismiss the dialog, since it is cancelable, and
                        // every dismissal finishes the activity. The result is therefore the last
                        // thing the training screen shows.
                        activity.finish();
                    }
                })
                .create()
                .show();
    }
}
