/*
 * Runs File.delete for a single path on an AsyncTask worker and passes its boolean result to the
 * listener on the main thread.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

	interface DeleteResultListener {
		void onDeleteResult( boolean deleted );
	}

	private final DeleteResultListener listener;

	FileDeleter( DeleteResultListener listener ) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground( String... paths ) {
		// Only paths[0] is used; delete returns false when nothing was removed, for example when
		// the path does not exist.
		return new File( paths[0] ).delete();
	}

	@Override
	protected void onPostExecute( Boolean deleted ) {
		listener.onDeleteResult( deleted );
	}
}
