package com.ralreria.Keroncong;

import android.os.AsyncTask;

/**
 * Common type of the screens' track-info task field. Results reach the callbacks only from
 * onPostExecute, so a cancelled task never calls back.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
