/*
 * Uploads one message's file as a multipart POST, then on the UI thread either sends the file
 * message with the returned data or marks the message failed. onPreExecute puts progress 0 under
 * messageId in IntPairCache, the upload listener updates that entry, and cancel() or failure
 * removes it. upload() runs in the background and reports any failure as a null result plus a
 * resultCode, which onPostExecute reads. If MessageCache already holds the message, a successful
 * body is used at once; otherwise it is stored there via putResult.
 */
package com.ralvono.cache;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;

import com.ralvono.R;
import com.ralvono.database.dao.MessageDatabase;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.SyncRecord;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.ProgressMultipartEntity;
import com.ralvono.util.Urls;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileUploadTask extends AsyncTask<Void, Void, String> {

    /**
     * Các trạng thái lỗi:
     *  -1: File quá lớn
     *  -2: File tạm không tồn tại
     *  -3: Lỗi không upload được file
     *   0: Không có thông tin lỗi hiện tại (bị cancel, hoặc thành công)
     */
    int resultCode;

    /**
     * messageId keys the progress entry, the database row and the MessageCache entry.
     * conversationId is used only on the failure path.
     */
    int messageId;
    String filePath;
    int conversationId;
    /**
     * Supplies the checksum and count passed to the send calls for directions 1, 3 and 4.
     */
    SyncRecord uploadConfig;

    /**
     * upload() sets these on the background thread and cancel() clears them, possibly from another
     * thread. Aborting httpPost makes a pending execute throw.
     */
    HttpClient httpClient;
    HttpPost httpPost;

    /**
     * Set just before execute, so the progress listener can turn bytes sent into a percentage.
     */
    long contentLength = 0;


    /**
     * Only cancel() sets this flag. It suppresses the error toast and stops a JSON failure from
     * overwriting resultCode.
     */
    boolean cancelled = false;

    public FileUploadTask(int messageId, String filePath, int conversationId, SyncRecord config) {
        this.messageId = messageId;
        this.filePath = filePath;
        this.conversationId = conversationId;
        this.uploadConfig = config;
    }

    /**
     * This overloads AsyncTask.cancel(boolean) and does not call it, so onPostExecute still runs.
     * The aborted request ends in upload's catch with a null result and resultCode -3. The failure
     * branch then marks the message failed without a toast and falls through to the MessageCache
     * check, which either returns or stores a null result.
     */
    public void cancel() {
        cancelled = true;
        if (httpPost != null) {
            httpPost.abort();
            httpPost = null;
        }
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
        httpClient = null;
        IntPairCache.Holder.getInstance().remove(messageId);
    }

    @Override
    protected String doInBackground(Void... params) {
        return upload();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        IntPairCache.Holder.getInstance().put(this.messageId, 0);
    }

    @Override
    protected void onPostExecute(String bodyResponse) {
        // A null body means failure or cancellation. The current user's sent row is looked up by
        // msg_id and from_user_id.
        if (bodyResponse == null) {
            IntPairCache.Holder.getInstance().remove(messageId);
            String[] args = {String.valueOf(messageId), String.valueOf(AppState.currentUserId)};
            Cursor cursor = AppState.messageDao.writableDb.rawQuery("SELECT * FROM messages WHERE msg_id = ? AND from_user_id = ?", args);
            IMMessage messageDb;
            if (cursor != null && cursor.moveToFirst()) {
                messageDb = MessageDatabase.readMessage(cursor);
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            else {
                messageDb = null;
                if (cursor != null) {
                    cursor.close();
                }
            }
            Conversation conversation = null;
            if (messageDb != null) {
                // Stores -3 in duration and persists it through updateMessageDelivery before the
                // failure broadcast.
                messageDb.duration = -3;
                AppState.messageDao.updateMessageDelivery(messageDb);
                conversation = AppState.messageDao.getConversation(conversationId, messageDb.direction);
                // The conversation count becomes -3 only when localPath sorts at or after
                // conversation.draft under String.compareTo.
                if (conversation != null && messageDb.localPath.compareTo(conversation.draft) >= 0) {
                    conversation.count = -3;
                    AppState.messageDao.updateConversationCount(conversation);
                }
                BroadcastSender.sendMessageFailed(messageId, conversationId);
            }

            // The toast text follows resultCode. A cancelled task shows no toast and skips this
            // return.
            if (!cancelled) {
                if (resultCode == -1) {
                    AzStackUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_file_too_large));
                }
                else if (resultCode == -2) {
                    AzStackUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_file_not_found));
                }
                else if (resultCode == -3) {
                    AzStackUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_upload_error));
                }
                return;
            }
        }
        // If the message is already cached and a body came back, the file message is sent now.
        // Otherwise the result is
        // stored under messageId so it can be looked up later.
        if (MessageCache.Holder.getInstance().containsMessage(messageId)) {
            if (bodyResponse == null) {
                return;
            }
            IMMessage message = MessageCache.Holder.getInstance().getMessage(messageId);

            // Defaults to 1; message types 7, 14 and 22 map to 2, 8 and 9.
            int fileType = 1;
            if (message.type == 7) {
                fileType = 2;
            }
            else if (message.type == 14) {
                fileType = 8;
            }
            else if (message.type == 22) {
                fileType = 9;
            }

            // Direction 3 sends with the room name from RoomInfoCache. Direction 1 sends a direct
            // file message. Direction 2 puts the body into source and sends only while
            // ChatRoomState has a room. Direction 4 uses the name from UserInfoCache. Any other
            // direction sends nothing but the row below is still updated.
            if (message.direction == 3) {
                ContactGroup group = RoomInfoCache.Holder.getInstance().getRoom(message.receiverId);
                AppState.sessionManager.sendGroupFileMessage(message, uploadConfig.checksum, uploadConfig.count, bodyResponse, fileType, group.name);
            }
            else if (message.direction == 1) {
                AppState.sessionManager.sendFileMessage(message, uploadConfig.checksum, uploadConfig.count, bodyResponse, fileType);
            }else if(message.direction == 2){
            	message.source = bodyResponse;
            	if(ChatRoomState.Holder.getInstance().room!=null){
            		AppState.sessionManager.sendRoomMessage(message,ChatRoomState.Holder.getInstance().room.id);
            	}
            }else if (message.direction == 4) {
                ContactGroup group = UserInfoCache.Holder.getInstance().getUser(message.receiverId);
                AppState.sessionManager.sendBroadcastFileMessage(message, uploadConfig.checksum, uploadConfig.count, bodyResponse, fileType, group.name);
            }
            
            // The stored row is found by sequence, its file_url column is set to the body, and the
            // updated object is broadcast as a new file.
            IMMessage messageDb = AppState.messageDao.getMessageBySequence(message.sequence);
            if (messageDb != null){
            	     messageDb.source = bodyResponse;
            	     ContentValues values = new ContentValues();
            	     values.put("file_url", messageDb.source);
            	     AppState.messageDao.writableDb.update("messages", values, "id = ?", new String[]{String.valueOf(messageDb.messageId)});
            	     BroadcastSender.sendNewFile(messageDb);
            }
        }
        else {
            MessageCache.Holder.getInstance().putResult(messageId, bodyResponse);
        }
        super.onPostExecute(bodyResponse);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    private String upload() {

        String result = null;
        // A new client is created for each upload; the finally block shuts its connection manager
        // down on every outcome.
        httpClient = new DefaultHttpClient();
        httpPost = new HttpPost(Urls.uploadFileUrl);
        try {
            ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
				
				@Override
				public void onProgress(long bytes) {
					// Example: 512 of 2048 bytes gives (512 / 2048) * 100 = 25.
					int progress = (int)(((float) bytes / contentLength) * 100);
					IntPairCache.Holder.getInstance().put(messageId, progress);
				}
			});

            File file = new File(filePath);
            // This return still runs the finally block, and the null result skips JSON parsing, so
            // resultCode stays -2.
            if (!file.exists()) {
                resultCode = -2;
                return null;
            }
            FileBody fileBody = new FileBody(file);
            multipartEntity.addPart("fileToUpload", fileBody);
            multipartEntity.addPart("uid", new StringBody("" + AppState.currentUserId, ContentType.TEXT_PLAIN));
            multipartEntity.addPart("msgId", new StringBody("" + messageId, ContentType.TEXT_PLAIN));
            // The hash is the MD5 hex of messageId, a fixed string and the current user id,
            // concatenated in that order.
            multipartEntity.addPart("hash", new StringBody(AzStackUtils.md5Hex(messageId + "<UPLOAD_HASH_SALT>" + AppState.currentUserId), ContentType.TEXT_PLAIN));

            httpPost.setEntity(multipartEntity);

            contentLength = multipartEntity.getContentLength();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            int statusCode = response.getStatusLine().getStatusCode();
            // Any other status produces a plain-text message that the JSON step below cannot
            // parse. It ends as null with resultCode -3 unless the task was cancelled.
            if (statusCode == 200) {
                String serverResponse = EntityUtils.toString(entity);
                result = serverResponse;
            }
            else {
                result = "Error occurred! Http Status Code: " + statusCode;
            }

        }
        catch (Resources.NotFoundException e) {
            // This text also fails JSON parsing below, so unless the task was cancelled resultCode
            // ends as -3 rather than -2.
            result = e.toString();
            resultCode = -2;
        }
        catch (Exception e) {
            e.printStackTrace();
            result = null;
            resultCode = -3;
        }
        finally {
            // The field is read once into a local because cancel() can set it to null between the
            // check and the call.
            HttpClient client = httpClient;
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                // A positive status replaces the result with the data string, so
                // {"status":1,"data":"x"} returns "x". A zero or negative status gives null with
                // resultCode -3, or -1 for status -1003.
                if (json.getInt("status") > 0) {
                    String data = json.getString("data");
                    result = data;
                }
                else {
                    result = null;
                    resultCode = -3;
                    if (json.getInt("status") == -1003) {
                        // File quá lớn
                        resultCode = -1;
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                result = null;
                if (!cancelled)
                    resultCode = -3;
            }
        }
        return result;
    }

}
