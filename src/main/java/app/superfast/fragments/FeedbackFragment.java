/*
 * Keeps a running count of profile additions in the private "feedback" preferences file.
 */
package app.superfast.fragments;

import android.content.Context;
import android.content.SharedPreferences;

public class FeedbackFragment {

    /** Counts the profiles added, in the app's preferences. */
    public static void recordProfileAdd(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
        // A missing count starts from 0; apply saves in the background.
        prefs.edit().putInt("profile_add_count", prefs.getInt("profile_add_count", 0) + 1).apply();
    }
}
