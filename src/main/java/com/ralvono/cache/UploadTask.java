/*
 * Uploads a file as a multipart POST and delivers the server's answer to the matching message.
 * onPreExecute sets progress to 0 in IntPairCache under the message id, and the entity listener
 * updates it while sending. uploadFile then reads a JSON reply, returning its "data" string on
 * success and setting errorCode otherwise. onPostExecute writes the result onto the message in
 * MessageCache and onto the matching database row, then broadcasts it, or parks the result in
 * MessageCache when the message is not there yet.
 */
package com.ralvono.cache;

import android.content.ContentValues;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.ProgressMultipartEntity;
import com.ralvono.util.Urls;
import com.ralvono.database.dao.MessageDatabase;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.SyncRecord;
import com.ralvono.service.BroadcastSender;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadTask extends AsyncTask {

	@Override
	protected final Object doInBackground(Object[] e) {
		return uploadFile();
	}

	@Override
	protected final void onPostExecute(Object e) {
		Object result = (String) e;
		String res = (String) result;
		if (MessageCache.Holder.getInstance().containsMessage(messageId)) {
			IMMessage m = MessageCache.Holder.getInstance().getMessage(messageId);
			if (m.type != 3 && m.type != 7 && m.type != 14) {
				int messageType = m.type;
			}
			// Only directions 1, 2 and 3 get the result on the cached copy; other directions leave
			// its hash unchanged.
			if (m.direction == 3) {
				m.hash = (res);
			} else if (m.direction == 1) {
				m.hash = (res);
			} else if (m.direction == 2) {
				m.hash = (res);
			}

			// The database row is found by sequence but updated by its id, with the result going
			// into the file_thumb_video column of messages.
			IMMessage other = AppState.messageDao.getMessageBySequence(m.sequence);
			if (other != null) {
				other.hash = (res);
				MessageDatabase dao = AppState.messageDao;
				ContentValues values = new ContentValues();
				values.put("file_thumb_video", other.hash);
				dao.writableDb.update("messages", values, "id = ?", new String[]{String.valueOf(other.messageId)});
				BroadcastSender.sendNewFile(other);
			}
		} else {
			MessageCache.Holder.getInstance().putResult(messageId, res);
		}
		super.onPostExecute(result);
	};

	@Override
	protected final void onProgressUpdate(Object[] values) {
	}

	public UploadTask(int messageId, String tag, int type, SyncRecord attachment, String filePath) {
		this.messageId = messageId;
		this.tag = tag;
		this.type = type;
		this.attachment = attachment;
		this.filePath = filePath;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		IntPairCache.Holder.getInstance().put(messageId, 0);
	}
	
	private String uploadFile() {
		String serverResponse = null;
		client = new DefaultHttpClient();
		post = new HttpPost(Urls.uploadFileUrl);

		try {
			ProgressMultipartEntity reqEntity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
				@Override
				public final void onProgress(long progress) {
					// Percent of totalBytes, so 512,000 of 2,048,000 bytes gives 25; totalBytes is
					// set before execute starts sending.
					int percent = (int) ((progress / (float) totalBytes) * 100);
					IntPairCache.Holder.getInstance().put(messageId, percent);
				}
			});

			File file = new File(filePath);
			reqEntity.addPart("fileToUpload", new FileBody(file));
			reqEntity.addPart("uid", new StringBody(AppState.currentUserId + "", ContentType.TEXT_PLAIN));
			reqEntity.addPart("msgId", new StringBody(messageId + "", ContentType.TEXT_PLAIN));

			// The hash part is the MD5 hex of the message id, a fixed string and the user id,
			// joined in that order.
			reqEntity.addPart("hash", new StringBody(AzStackUtils.md5Hex(messageId + "<UPLOAD_HASH_SALT>" + AppState.currentUserId),
					ContentType.TEXT_PLAIN));
			post.setEntity(reqEntity);
			totalBytes = reqEntity.getContentLength();
			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();
			final int statusCode = response.getStatusLine().getStatusCode();
			// A non-200 status gives text that is not JSON, so the parse below fails and, unless
			// parseErrorIgnored is set, errorCode becomes -3.
			if (statusCode == HttpStatus.SC_OK) {
				serverResponse = EntityUtils.toString(resEntity);
			} else {
				serverResponse = "Error occurred! Http Status Code: " + statusCode;
			}

		} catch (Resources.NotFoundException e) {
			serverResponse = e.toString();
			errorCode = -2;
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = -3;
			serverResponse = null;
		} finally {
			// The connection manager is shut down on every path, including the failures caught
			// above.
			client.getConnectionManager().shutdown();
		}

		String result = null;
		if (serverResponse != null) {
			try{
				JSONObject json = new JSONObject(serverResponse);
				int status = json.getInt("status");
				// A positive status yields "data"; -1003 maps to errorCode -1, and any other
				// non-positive status maps to -3.
				if(status > 0){
					result = json.getString("data");
				} else {
					errorCode = -3;
					if (json.getInt("status") == -1003) {
						errorCode = -1;
					} 
				}
			} catch(JSONException ex){
				ex.printStackTrace();
				if(!parseErrorIgnored){
					errorCode = -3;
				}
			}
		}

		return result;
	}

	HttpPost post;
	HttpClient client;
	String filePath;
	long totalBytes = 0;
	int messageId;
	int type;
	/**
	 * Stays 0 after success; otherwise uploadFile sets it to -1, -2 or -3.
	 */
	int errorCode;
	String tag;
	SyncRecord attachment;
	/**
	 * When false, a reply that fails JSON parsing counts as errorCode -3.
	 */
	boolean parseErrorIgnored = false;
}
