package com.mivorio.dev230101.app214423;

import android.os.AsyncTask;

/**
 * Background lookup of a track's details for the track info dialog; its result goes to a callback
 * on the main thread, and a cancelled task gives none.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
