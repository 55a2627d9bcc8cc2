package com.ralreria.Keroncong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the callback gets true when every path is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onComplete(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			final File file = new File(path);
			if (!file.delete() && file.exists()) {
				result = false;
			}
		}
		return (result);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onComplete(result);
	}
}
