/*
 * Adapts a Worker to AsyncTask: start() runs on the UI thread first, then doWork(params) on a
 * background thread, and end() receives the same params array, since doInBackground returns its
 * input.
 */
package com.ralvono.util;

import android.os.AsyncTask;

public final class BackgroundTask extends AsyncTask<Object, Object[], Object[]> {
	private Worker worker;

	public BackgroundTask(final Worker worker) {
		super();
		this.worker = worker;
	}

	@Override
	protected final Object[] doInBackground(final Object... params) {
		worker.doWork(params);
		return params;
	}

	@Override
	protected final void onPostExecute(final Object[] result) {
		super.onPostExecute(result);
		worker.end(result);
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		worker.start();
	}
}
