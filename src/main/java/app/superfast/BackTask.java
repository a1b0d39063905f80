/*
 * Does nothing in its background step, so its only effect is calling the activity's
 * InitiateLocationWindow on the main thread once the task has run.
 */
package app.superfast;

import android.os.AsyncTask;

/**
 * Started in onCreate; when done it builds the location window.
 */
public class BackTask extends AsyncTask<Void, Void, Void> {
    private final Activity_Main activity;

    public BackTask(Activity_Main activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.InitiateLocationWindow();
    }
}
