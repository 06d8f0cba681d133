package com.Ixririx.mustafa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

// Fetches a URL into a file over HTTP(S), reporting progress to a listener that can stop it
public class Downloader {

	public interface ProgressListener {
		// Bytes between two onProgress calls
		int getChunkSize();

		// Called with the bytes so far; returning true stops the transfer
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * Writes the body of a successful reply to toFile. A reply that is not a success, or whose
	 * content type is one of unacceptableMimeTypes, throws IOException and writes nothing. A
	 * failed or stopped transfer leaves no file at toFile.
	 */
	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		// HttpURLConnection does not follow a redirect to another protocol, such as http to https.
		// Such a reply is not 2xx and throws.
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		File partFile = new File(toFile.getPath() + ".part");
		try {
			int responseCode = connection.getResponseCode();
			// The request is sent here. A failing code throws before any file is created.
			if (responseCode < 200 || responseCode > 299)
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// For example, "Text/HTML; charset=UTF-8" gives "text/html", so the set must hold
				// lower-case types.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType))
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
			}
			// -1 when the server sends no length.
			listener.setTotalBytes(connection.getContentLengthLong());
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				// The first report comes after one chunk. A chunk size of 0 or less reports after
				// every read.
				long nextReport = listener.getChunkSize();
				int count;
				while (!stopped && (count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// For example, with a chunk of 65536 and reads of 8192 bytes, this reports
					// about every 8th read.
					if (progressBytes >= nextReport) {
						stopped = listener.onProgress(progressBytes);
						nextReport = progressBytes + listener.getChunkSize();
					}
				}
				// The total is always reported at the end, possibly repeating the last in-loop
				// report.
				if (!stopped)
					stopped = listener.onProgress(progressBytes);
			}
			// A stopped transfer returns without throwing, so a caller tells it from success only
			// through its listener.
			if (!stopped && !partFile.renameTo(toFile))
				throw new IOException("Unable to write " + toFile);
		} finally {
			// After a rename the part file is gone and this does nothing. Otherwise it removes the
			// partial data.
			partFile.delete();
			connection.disconnect();
		}
	}
}
