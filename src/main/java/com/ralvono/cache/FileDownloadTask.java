/*
 * Downloads the file an IMMessage points to into the "file" sub-cache directory, named after the
 * message content, and publishes percent progress in IntPairCache under the message sequence.
 * onPreExecute stores 0, the read loop updates it and a natural end stores 100. onPostExecute
 * treats any value under 100 as failure unless the task was aborted. cancelDownload may run while
 * the loop is reading: it sets aborted, disconnects and drops the progress entry.
 */
package com.ralvono.cache;

import android.os.AsyncTask;

import com.ralvono.R;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.database.model.IMMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public final class FileDownloadTask extends AsyncTask {

	@Override
	protected final Object doInBackground(Object[] values) {
		return download();
	}
	
	@Override
	protected final void onPostExecute(Object obj) {
		// The returned error text or null is passed only to super; failure is judged from the
		// stored percent.
		String result = (String) obj;
		try {
			// get yields 0 for a missing entry, such as one removed by cancelDownload, and the
			// aborted check then suppresses the failure toast.
			int percent = IntPairCache.Holder.getInstance().get(message.sequence);
			if(percent<100 && !aborted){
				IntPairCache.Holder.getInstance().remove(message.sequence);
				AzStackUtils.showCenteredToast(AppState.appContext,AppState.appContext.getString(R.string.azstack_download_file_fail) + " "+message.content);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onPostExecute(result);
	}

	public FileDownloadTask(IMMessage message) {
		this.message = message;
	}

	public final void cancelDownload(){
		HttpURLConnection conn = connection;
		// Set before disconnecting so the read loop returns on its next chunk instead of
		// treating the closed stream as an error result. Also set when no connection exists yet.
		aborted = true;
		if(conn!=null){
			try{
				conn.disconnect();
				connection = null;		
			}catch(Exception e){
				
			}
		}
		IntPairCache.Holder.getInstance().remove(message.sequence);
	}
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		IntPairCache.Holder.getInstance().put(message.sequence, 0);
	}
	
	private String download() {       
        try {
        	String s = "url=" + message.source;
            URL url = new URL(message.source);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            connection = conn;
            conn.connect();

            // A non-200 reply returns its status text with progress still at 0, so onPostExecute
            // shows the failure toast.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();
            }
            int fileLength = conn.getContentLength();
            input = conn.getInputStream();
            File baseDir = new File(String.valueOf(AzStackUtils.getSubCacheDir(AppState.appContext,"file")));
            File localFile = new File(baseDir, message.content);
            // Canonical paths resolve "..", so a content name like "../x" is refused with an
            // IOException before anything is written.
            if (!isInsideDir(baseDir, localFile)) {
                throw new IOException("Invalid file name: " + message.content);
            }

            output = new FileOutputStream(localFile);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
            	// An abort noticed after a read returns without writing that chunk; the finally
            	// block still closes the streams.
            	if(aborted) return null;
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // getContentLength returns -1 when the server sends no length, so the stored
                // percent then stays 0 until the download completes. Long arithmetic keeps
                // total*100 from overflowing; for example, 250,000 of 1,000,000 bytes gives 25.
                if (fileLength > 0){               
                       int percent = (int) (total * 100 / fileLength);
                       this.publishProgress(percent);
                       IntPairCache.Holder.getInstance().put(message.sequence, percent);
                	}
                output.write(data, 0, count);    
            }
            if (!aborted && !isCancelled()) IntPairCache.Holder.getInstance().put(message.sequence, 100);
        } catch (SocketTimeoutException e) {
            // A timeout runs cancelDownload, which sets aborted and removes the entry, so it ends
            // quietly without the failure toast.
            e.printStackTrace();
            cancelDownload();
            return null;
        } catch (Exception e) {
            // Other failures return their text; progress is then under 100 and aborted is false,
            // so the toast appears.
            e.printStackTrace();
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            // connection is already null if cancelDownload ran, in which case nothing is
            // disconnected here.
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Appending the separator stops a sibling such as "/cache/file2/x" passing for the base
		// "/cache/file".
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	private IMMessage message;
	private InputStream input = null;
	private OutputStream output = null;
	/**
	 * cancelDownload and the background read loop may run on different threads, and volatile makes
	 * their writes to these fields visible to each other.
	 */
	private volatile HttpURLConnection connection = null;
	volatile boolean aborted = false;
}
