/*
 * Downloads one URI per queued intent into a file or directory and reports each stage as a local
 * broadcast: downloading, progress, downloaded, error or cancelled. Each broadcast carries the
 * extras of the intent that started it. onHandleIntent reads the extras and calls downloadFile,
 * which holds a Wi-Fi lock and hands the transfer to Downloader with a ProgressReporter. Cancel
 * requests are caught in onStartCommand, on the main thread, before they are queued. They set the
 * shared volatile cancelled flags, and the reporter returns its flag from onProgress. onCreate
 * must run before any broadcast, because every broadcast goes through broadcastManager.
 */
package com.Ixririx.mustafa;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Set by a matching cancel or by onDestroy and never cleared in this class.
	 */
	private volatile boolean cancelled;
	/**
	 * timestamp and fromUri describe the current download. They are written on the worker thread
	 * and read by onStartCommand on the main thread to match cancels.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	/**
	 * The reporter for the current download, replaced for each one, so that cancel and onDestroy
	 * can set its flag.
	 */
	ProgressReporter progressListener;
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file once it is downloaded, or at once if it exists and overwrite is off.
	 * Returns null if either argument is null, or if an IOException occurred and an error was
	 * broadcast. A directory target gets a name guessed from the URI: a URI ending in
	 * /a/report.pdf with target dir gives dir/report.pdf. The IllegalArgumentException is not
	 * caught here.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteIfExists, Intent launchIntent) {

		if (fromUri != null && toPath != null) {

			File toFile = new File(toPath);
			if (toFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				else
					toFile = new File(toFile, filename);
			}

			if (overwriteIfExists || !toFile.exists()) {
				// Keeps Wi-Fi awake during the transfer. Because the lock is not
				// reference-counted, one release in finally frees it, and a failed acquire is only
				// logged so the download still runs.
				WifiManager.WifiLock wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

				try {
					if (wifiLock != null) {
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException ex) {
							ex.printStackTrace();
						}
					}

					String toPathAbsolute = toFile.getAbsolutePath();

					Intent intent = new Intent();
					intent.setAction("com.Ixririx.mustafa.FileDownloader.broadcast.DOWNLOADING");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The caller's extras are copied first, so the fixed keys below overwrite any
					// extras with the same name.
					if (launchIntent != null)
						intent.putExtras(launchIntent.getExtras());
					intent.putExtra("com.Ixririx.mustafa.extra.FROM_URI", fromUri);
					intent.putExtra("com.Ixririx.mustafa.extra.TO_PATH", toPathAbsolute);
					broadcastManager.sendBroadcast(intent);

					progressListener = new ProgressReporter(fromUri, new Intent(launchIntent));
					Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

					return toFile;
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), launchIntent);
				} finally {
					// Runs on both the success return and the IOException path.
					if (wifiLock != null && wifiLock.isHeld())
						wifiLock.release();
				}
			} else
				return toFile; // Already exists
		}
		return null;
	}

	private void broadcastCancelled(String fromUri, Intent launchIntent) {
		Intent intent = new Intent();
		intent.setAction("com.Ixririx.mustafa.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (launchIntent != null)
			intent.putExtras(launchIntent.getExtras());
		intent.putExtra("com.Ixririx.mustafa.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent launchIntent) {
		Intent intent = new Intent();
		intent.setAction("com.Ixririx.mustafa.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (launchIntent != null)
			intent.putExtras(launchIntent.getExtras());
		intent.putExtra("com.Ixririx.mustafa.extra.FROM_URI", fromUri);
		intent.putExtra("com.Ixririx.mustafa.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Turns Downloader callbacks into progress broadcasts; totalBytes stays 0 until setTotalBytes
	 * is called.
	 */
	final class ProgressReporter implements Downloader.ProgressListener {

		private long totalBytes;
		private String fromUri;
		private Intent launchIntent;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent launchIntent) {
			this.fromUri = fromUri;
			this.launchIntent = launchIntent;
		}

		@Override
		public final int getChunkSize() {
			// Returns 5% of the total but never less than 2,097,152. A total of 100,000,000 gives
			// 5,000,000; a total of 10,000,000 or 0 gives 2,097,152.
			return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024); // at least 2MB chunks
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Broadcasts only while not cancelled, and returns the flag so Downloader learns of a
			// cancel on its next progress call.
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, launchIntent);
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent launchIntent) {
		Intent intent = new Intent();
		intent.setAction("com.Ixririx.mustafa.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (launchIntent != null)
			intent.putExtras(launchIntent.getExtras());
		intent.putExtra("com.Ixririx.mustafa.extra.FROM_URI", fromUri);
		intent.putExtra("com.Ixririx.mustafa.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.Ixririx.mustafa.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the current reporter before teardown, so a running transfer
		// sees the cancel at its next progress callback.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel that matched no running download is still queued here, where it does nothing.
		if ("com.Ixririx.mustafa.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Stored in fields before downloading so that onStartCommand can match cancels against
		// them.
		fromUri = intent.getStringExtra("com.Ixririx.mustafa.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.Ixririx.mustafa.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.Ixririx.mustafa.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.Ixririx.mustafa.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.Ixririx.mustafa.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite is the default when the extra is absent.
		boolean overwriteIfExists = intent.getBooleanExtra("com.Ixririx.mustafa.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteIfExists, intent);

		// A cancel takes precedence over the completion broadcast, even after downloadFile has
		// returned.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		if (toFile != null) {
			String toPathAbsolute = toFile.getAbsolutePath();

			// Broadcast completion
			Intent complete = new Intent();
			complete.setAction("com.Ixririx.mustafa.FileDownloader.broadcast.DOWNLOADED");
			complete.addCategory(Intent.CATEGORY_DEFAULT);
			complete.putExtras(intent.getExtras());
			complete.putExtra("com.Ixririx.mustafa.extra.FROM_URI", fromUri);
			complete.putExtra("com.Ixririx.mustafa.extra.TO_PATH", toPathAbsolute);
			broadcastManager.sendBroadcast(complete);
		}

	}

	/**
	 * Sees every intent before it is queued, while the worker may be busy. A cancel matches if it
	 * names no URI, or names the current non-empty URI with a timestamp that is not older; a zero
	 * on either side also matches. Against a running timestamp of 7, a cancel with 5 is ignored
	 * and one with 7 or 9 cancels. Every intent still goes to super.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.Ixririx.mustafa.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.Ixririx.mustafa.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.Ixririx.mustafa.extra.TIMESTAMP", 0);
				boolean timestampMatch = true;
				if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
					timestampMatch = false;
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatch)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(this.fromUri, intent);
					this.stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
