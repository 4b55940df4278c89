/*
 * Shows one shared file, image or audio clip passed in the intent as an IMFile, along with its
 * sender, time, size and conversation. onCreate copies the file into an IMMessage for AudioPlayer
 * and FileDownloadTask, checks the app cache for a local copy, and saves the resulting fileName
 * and sendStatus through AppState.messageDao. A BackgroundTask then fills fileList from every
 * stored file, and the file view's click handler does nothing until that list is non-empty.
 * Downloads report their progress through IntPairCache, which a 100ms Timer polls; onPause cancels
 * whichever timer is current.
 */
package com.ralvono.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.FileDownloadTask;
import com.ralvono.cache.IntPairCache;
import com.ralvono.cache.TaskCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMFile;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AudioPlayer;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FileDetailActivity extends CusActionbarActivity
{
    /**
     * Tag passed to BackgroundTask; doWork loads the file list only when args[0] equals it.
     */
    private static final String GET_All_FILE = "get_all_file";
    private View fileView;
    private View audioView;

    TextView storageView;
    ImageView fileIconView;
    private ImageView photoView;

    private ImageView avatarView;
    private TextView nameView; //sender or receiver

    private TextView timeView;

    private TextView fileNameView;
    private TextView fileSizeView;

    private TextView shareInView;
    private AzContact contact;

    //AUDIO
    private TextView audioTimeView;

    /**
     * Holds either the audio playback timer or the download polling timer, whichever was created
     * last; onPause cancels it.
     */
    Timer timer;
    Handler handler; // Update UI
    private TimerTask timerTask; // Scheduler
    private IMMessage message;

    private ImageView playView;
    private ProgressBar progressBar;
    View downloadProgressView;
    /**
     * Filled on the background thread by doWork and read by the file view's click handler; clicks
     * are ignored while it is empty.
     */
    private ArrayList<IMFile> fileList = new ArrayList<IMFile>();
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.azstack_activity_file_detail);
        getSupportActionBar().setTitle(R.string.azstack_file_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // FILE
        fileView = findViewById(R.id.v_file);
        audioView = findViewById(R.id.v_audio);
        downloadProgressView = findViewById(R.id.pr_download);
        avatarView = (ImageView) findViewById(R.id.im_avatar);
        fileIconView = (ImageView) findViewById(R.id.im_icon_file);
        photoView = (ImageView) findViewById(R.id.im_photo);
        nameView = (TextView) findViewById(R.id.tv_name);
        timeView = (TextView) findViewById(R.id.tv_time);
        fileNameView = (TextView) findViewById(R.id.tv_file_name);
        fileSizeView = (TextView) findViewById(R.id.tv_file_size);
        shareInView = (TextView) findViewById(R.id.tv_share_in);
            //AUDIO
        audioTimeView = (TextView) findViewById(R.id.tv_time_audio);
        playView = (ImageView) findViewById(R.id.im_play);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        storageView = (TextView)findViewById(R.id.tv_storate);
        // The extra is read under the key "message"; when it is missing, no view is filled and no
        // click handlers are set, but the background load still runs.
        final IMFile imFile = getIntent().getParcelableExtra("message");


        if (imFile != null)
        {
            // A minimal IMMessage copy carrying only the fields that audio playback and the
            // download task read from it.
            message = new IMMessage();
            message.sequence = imFile.sequence;
            message.progress = imFile.progress;
            message.fileName = imFile.fileName;
            message.content = imFile.content;
            message.receiverId = imFile.receiverId;
            message.source = imFile.source;


                // IMAGE
            if (imFile.getCategory() == 2)
            {
                photoView.setVisibility(View.VISIBLE);
                fileIconView.setVisibility(View.GONE);
                AzStackUtils.displayPlaceholderImage(imFile.source, photoView);
                audioView.setVisibility(View.GONE);
                fileView.setVisibility(View.VISIBLE);
            }
                // FILE
            else if (imFile.getCategory() == 1)
            {
                fileIconView.setVisibility(View.VISIBLE);
                //FILE
                audioView.setVisibility(View.GONE);
                fileView.setVisibility(View.VISIBLE);

            }
                // AUDIO
            else if(imFile.getCategory() == 3)
            {
                audioView.setVisibility(View.VISIBLE);
                fileView.setVisibility(View.GONE);
            }
            // The local copy lives in the "file" sub-directory of the app cache, under the name
            // stored in content.
            File localFile = new File(AzStackUtils.getSubCacheDir(AppState.appContext, "file"), imFile.content);
            if (localFile.exists())
            {
                fileIconView.setImageResource(R.drawable.emma_ic_file);
                storageView.setText(localFile.getAbsolutePath());
                storageView.setVisibility(View.VISIBLE);
                // fileName still equal to source means the local path has not been recorded yet,
                // so it is stored once with sendStatus 1 and saved.
                if (imFile.fileName.equals(imFile.source))
                {
                    imFile.fileName = localFile.getAbsolutePath();
                    imFile.sendStatus = 1;
                    AppState.messageDao.updateFile(imFile);
                }
            }
            else
            {
                // With no local copy, the record is reset to "not downloaded" (sendStatus 0,
                // fileName back to source) and saved, so later clicks start a download.
                fileIconView.setImageResource(R.drawable.emma_ic_download);
                imFile.sendStatus = 0;
                imFile.fileName = imFile.source;
                AppState.messageDao.updateFile(imFile);
            }
            int senderId = imFile.senderId;
            // When direction is 3, the sender id is read from the width field instead of senderId.
            if (imFile.direction == 3)
                senderId = imFile.width;

            // The contact found here is also used by the avatar and name click handlers below.
            contact = ContactIdCache.Holder.getInstance().getContactById(senderId);
                // SenderName
            nameView.setText(contact.getPinyin());
                // SenderAvatar
            AzStackUtils.displayContactAvatar(this, contact, avatarView);
                // Time
            timeView.setText(AzStackUtils.formatRelativeTime(imFile.time, this));

            // The label is the text after the last dot plus " file", e.g. "report.pdf" gives "pdf
            // file"; a name with no dot yields the whole name plus " file", and a null content
            // leaves it empty.
            String mime = "";
            try
            {
                if (imFile.content != null)
                {
                    String pieces[] = imFile.content.split("\\.");
                    if (pieces != null && pieces.length > 0)
                        mime = pieces[pieces.length - 1] + " file";
                }
            }
            catch (Exception e)
            {

            }

            // The orientation field carries the size in KB. Example: 2048 gives 2048/1024 = 2 > 0,
            // so "2.00MB"; 500 gives 0, so "500.00KB". String.format follows the default locale,
            // so the decimal separator can vary.
            int sizeKb = imFile.orientation;
            String sizeStr=sizeKb/1024>0?String.format("%.2f",sizeKb/1024f)+"MB":String.format("%.2f",(float)sizeKb)+"KB";
            // The size is appended only when positive, e.g. "pdf file - 2.00MB".
            if (sizeKb > 0)
                mime += " - " + sizeStr;

            // Audio shows a fixed "audio" label as its name and puts content in both the size and
            // time labels, with the progress bar reset to zero.
            if(imFile.getCategory() == 3)
            {
                fileNameView.setText(R.string.azstack_audio);
                getSupportActionBar().setTitle(R.string.azstack_audio);
                fileSizeView.setText(imFile.content);
                audioTimeView.setText(imFile.content);
                progressBar.setProgress(0);
            }
            else
            {
                fileNameView.setText(imFile.content);
                getSupportActionBar().setTitle(imFile.content);
                fileSizeView.setText(mime);
            }
            // The conversation is keyed by the other party: the receiver when senderId equals
            // AppState.currentUserId, otherwise the sender.
            int convId = imFile.senderId == AppState.currentUserId ? imFile.receiverId : imFile.senderId;
            // Looked up by the other party's id together with the file's direction; when no
            // conversation is found, the "share in" label keeps its layout text.
            Conversation conversation = AppState.messageDao.getConversation(convId, imFile.direction);

            if (conversation != null)
            {
                shareInView.setText(getString(R.string.azstack_share_in, conversation.icon));
            }

            avatarView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The contact's remark field is what the user listener receives as the user
                    // identifier.
                    VStackClient.getInstance().getUserListener().viewUserInfo(contact.remark);
                }
            });

            nameView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    VStackClient.getInstance().getUserListener().viewUserInfo(contact.remark);
                }
            });


            audioView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The read flag decides whether the click starts playback or stops it.
                    if (!imFile.read)
                    {
                        // A non-null AppState.mediaPlayer means a clip is already playing; only
                        // one clip may play at a time, so the user gets an error toast instead.
                        if (AppState.mediaPlayer == null)
                        {
                            //                Play voice.
                            AudioPlayer.initHandler();
                            timer = new Timer();
                            // A final copy is needed for the anonymous Runnable; it also keeps
                            // that playback bound to this timer if the field is later replaced.
                            final Timer playTimer = timer;
                            Thread thread = new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    AudioPlayer.playAsync(message, audioTimeView, playView, progressBar, playTimer);
                                }
                            });
                            thread.start();
                        }
                        else
                        {
                            AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_play_multi_voice_error));
                        }
                    }
                    else
                    {
                        //Stop voice.
                        AudioPlayer.stopPlayback(message, audioTimeView, playView, progressBar, timer);
                    }
                }
            });


            fileView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Nothing happens until the background load in doWork has filled fileList.
                    if (fileList.size() != 0)
                    {
                        // An image opens the photo pager, positioned by sequence on this image,
                        // with every loaded file converted to an IMMessage.
                        if (imFile.getCategory() == 2)
                        {
                            AzStackUtils.prepare();
                            Intent intent = new Intent(FileDetailActivity.this, ViewPagerPhotoActivity.class);
                            intent.putExtra("currentPhoto", imFile.sequence);

                            ArrayList<IMMessage> listPhoto = new ArrayList<>();
                            for (IMFile convert : fileList)
                            {
                                IMMessage imMessage = new IMMessage();
                                imMessage.sequence = convert.sequence;
                                imMessage.fileName = convert.fileName;
                                imMessage.source = convert.source;
                                imMessage.content = convert.content;
                                listPhoto.add(imMessage);
                            }

                            intent.putParcelableArrayListExtra("listPhoto", listPhoto);
                            // NEW_TASK is added to the intent even though it is launched from this
                            // activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        else
                        {
                            // Presence in the cache is checked again on each click, because the
                            // file may have been downloaded or deleted since onCreate.
                            File localFile = new File(AzStackUtils.getSubCacheDir(AppState.appContext, "file"), imFile.content);
                            if (localFile.exists())
                            {
                                if (imFile.fileName.equals(imFile.source))
                                {
                                    imFile.fileName = localFile.getAbsolutePath();
                                    imFile.sendStatus = 1;
                                    AppState.messageDao.updateFile(imFile);
                                }
                            }
                            else
                            {
                                imFile.sendStatus = 0;
                                imFile.fileName = imFile.source;
                                AppState.messageDao.updateFile(imFile);
                            }
                            if (imFile.sendStatus == 0)
                            {
                                AzStackUtils.prepare();
                                // IntPairCache holds the progress percent of each download by
                                // sequence; an entry already present means a download is under
                                // way, so no second task is started.
                                if (!IntPairCache.Holder.getInstance().contains(imFile.sequence))
                                {
                                    AzStackUtils.prepare();
                                    FileDownloadTask task = new FileDownloadTask(message);
                                    // From Honeycomb on, the thread pool executor lets this
                                    // download run alongside other AsyncTasks instead of queuing
                                    // behind them.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    else
                                        task.execute();


                                    // The task is registered by sequence so that other code can
                                    // find it in TaskCache.
                                    TaskCache.Holder.getInstance().putTask(imFile.sequence, task);
                                    timer = new Timer();
                                    // Created on the UI thread in this click, so the timer thread
                                    // can post view updates back to the UI thread through it.
                                    handler = new Handler();
                                    timerTask = new TimerTask()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // While a progress entry exists, the spinner
                                                    // replaces the icon; at 100 the entry is removed,
                                                    // the record is saved as downloaded, polling stops
                                                    // and the saved path is shown.
                                                    if (IntPairCache.Holder.getInstance().contains(imFile.sequence))
                                                    {
                                                        downloadProgressView.setVisibility(View.VISIBLE);
                                                        fileIconView.setVisibility(View.GONE);
                                                        if (IntPairCache.Holder.getInstance().get(imFile.sequence) == 100)
                                                        {
                                                            IntPairCache.Holder.getInstance().remove(imFile.sequence);
                                                            downloadProgressView.setVisibility(View.GONE);
                                                            fileIconView.setVisibility(View.VISIBLE);
                                                            fileIconView.setImageResource(R.drawable.emma_ic_file);
                                                            try
                                                            {
                                                                imFile.sendStatus = 1;
                                                                AppState.messageDao.updateFile(imFile);
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                e.printStackTrace();
                                                            }

                                                            if (timer != null)
                                                            {
                                                                timer.cancel();
                                                                timer.purge();
                                                            }
                                                            File localFile = new File(AzStackUtils.getSubCacheDir(AppState.appContext, "file"), imFile.content);
                                                            AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_done_download, localFile.getAbsolutePath()));
                                                            storageView.setText(localFile.getAbsolutePath());
                                                            storageView.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // When there is no entry, for example before the
                                                        // task has reported any progress, the icon stays
                                                        // visible and polling continues.
                                                        downloadProgressView.setVisibility(View.GONE);
                                                        fileIconView.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                        }
                                    };
                                    // The first poll runs at once, then every 100ms until it
                                    // reaches 100 or onPause cancels it.
                                    timer.schedule(timerTask, 0, 100);
                                }
                            }
                            else if (imFile.sendStatus == 1)
                            {
                                AzStackUtils.prepare();
                                // sendStatus 1 means a local copy is expected; if it has vanished,
                                // the record goes back to 0, a download-complete broadcast with
                                // status 0 is sent, and the download icon returns.
                                if (localFile.exists())
                                    AzStackUtils.openFile(localFile.getAbsolutePath());
                                else
                                {
                                    imFile.sendStatus = 0;
                                    BroadcastSender.sendDownloadComplete(imFile.sequence, imFile.sendStatus);
                                    AppState.messageDao.updateFile(imFile);
                                    downloadProgressView.setVisibility(View.GONE);
                                    fileIconView.setVisibility(View.VISIBLE);
                                    fileIconView.setImageResource(R.drawable.emma_ic_download);
                                    AzStackUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_file_not_found_download_again));
                                }
                            }
                            else if (imFile.sendStatus == 2)
                            {
                                //Open directly.
                                AzStackUtils.openFile(imFile.fileName);
                            }
                        }
                    }
                }
            });
        }

        // Arguments are (tag, null); doWork reads args[0] to decide what to load.
        new BackgroundTask(this).execute(GET_All_FILE, null);
    }


    @Override
    public void doWork(Object... args)
    {
        if(((String) args[0]).equals(GET_All_FILE))
        {
            // Only messages of type 3, 4 or 11 are kept; the list is appended to, not cleared, on
            // each run.
            List<IMFile> file = AppState.messageDao.getAllFiles();
            for (int i=0; i<file.size(); i++)
            {
                if (file.get(i).type == 3 || file.get(i).type == 4 || file.get(i).type == 11)
                {
                    fileList.add(file.get(i));
                }
            }
        }
    }

    @Override
    public void end(Object[] args)
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cancelling stops the download polling or playback timer, and purge drops its cancelled
        // tasks from the queue.
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Zải quyết trường hợp người dùng click vào icon Back ỏ trên action bar
        switch (item.getItemId())
        {
            // The action bar's up arrow goes through onBackPressed, which in the base class
            // finishes the activity.
            case android.R.id.home:
                // Sử dụng onBackPressed để có thể tận dụng luôn :)
                onBackPressed();
        }

        // Returns true for every item, so no item is passed on to the default handling.
        return true;
    }
}
