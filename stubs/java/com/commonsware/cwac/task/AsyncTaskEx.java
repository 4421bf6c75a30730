// Stand-in for CommonsWare's cwac-task AsyncTaskEx (not served by any registry): hands on to
// android.os.AsyncTask, which does the real work.
package com.commonsware.cwac.task;

import android.os.AsyncTask;

public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
