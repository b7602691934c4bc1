/*
 * Shared string keys and character sets. The intent extra and the broadcast action names are used
 * with LocalBroadcastManager and intents across the app.
 */
package kz.fennovia.arabus;

public final class Constants {

    static final String EXTRA_FOCUS_SEARCH = "focusSearch";

    /**
     * Local broadcast action. The article screen sends it after a toggle, and the article screen,
     * dictionary and favorites lists reload on receiving it.
     */
    static final String ACTION_REFRESH = "actionRefresh";
    static final String ACTION_REFRESH_TRAINING = "actionRefreshTraining";
    static final String ACTION_FINISH = "actionFinish";
    public static final String ACTION_PURCHASE = "actionPurchase";
    static final String ACTION_PURCHASED = "actionPurchased";


    /**
     * ARABIC_LETTERS and EASY_ARABIC_LETTERS both hold 34 characters and share their first 25.
     * ALL_ARABIC_LETTERS is ARABIC_LETTERS with two more characters in front, 36 in all.
     */
    public static final String ARABIC_LETTERS = "\u0636\u0635\u062b\u0642\u0641\u063a\u0639\u0647\u062e\u062d\u062c\u0634\u0633\u0628\u0644\u062a\u0646\u0645\u0643\u0638\u0637\u0630\u062f\u0632\u0631\u0627\u0623\u0625\u0622\u064a\u0649\u0626\u0648\u0624";

    public static final String ARRAY_DELIMITER = ",";

    public static final String EASY_ARABIC_LETTERS = "\u0636\u0635\u062b\u0642\u0641\u063a\u0639\u0647\u062e\u062d\u062c\u0634\u0633\u0628\u0644\u062a\u0646\u0645\u0643\u0638\u0637\u0630\u062f\u0632\u0631\u0627\u0627\u0627\u0627\u064a\u064a\u064a\u0648\u0648";

    public static final String ALL_ARABIC_LETTERS = "\u0621\u0629\u0636\u0635\u062b\u0642\u0641\u063a\u0639\u0647\u062e\u062d\u062c\u0634\u0633\u0628\u0644\u062a\u0646\u0645\u0643\u0638\u0637\u0630\u062f\u0632\u0631\u0627\u0623\u0625\u0622\u064a\u0649\u0626\u0648\u0624";

}
