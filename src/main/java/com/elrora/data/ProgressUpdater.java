package com.elrora.data;

/**
 * Told how far the creation of the database has come, for a progress bar while it is set up.
 */
public interface ProgressUpdater {

	void onProgress(int done, int total);
}
