package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.os.AsyncTask;

/**
 * The common type of the track info lookups, so that a screen can keep and cancel whichever one runs.
 * A cancelled task calls nothing back (AsyncTask skips onPostExecute after cancel).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
