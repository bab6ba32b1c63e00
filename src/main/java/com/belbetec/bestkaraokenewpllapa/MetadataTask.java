package com.belbetec.bestkaraokenewpllapa;

import android.os.AsyncTask;

/** A background read of a track's info; the screens hold the running one and cancel it. */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
