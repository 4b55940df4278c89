/*
 * Shows the call history for one contact or one phone number and offers call, message,
 * contact-info and delete actions. onCreate reads the intent extras, builds or looks up `contact`,
 * fills the header and wires the buttons. onResume reloads `messages` and rebuilds the history
 * rows on every resume, and the delete button removes exactly the messages loaded there. Behaviour
 * splits on callType: for 20 the contact is built from the extras and calls are queried by phone
 * number with raw SQL, while other types take the contact from ContactIdCache and load messages
 * through the message DAO. Dialing a number needs CALL_PHONE; when it is missing it is requested
 * with code 15 and the call is placed in onRequestPermissionsResult.
 */
package com.ralvono.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.dao.MessageDatabase;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.DateHelper;
import com.ralvono.view.dialog.MessageDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentDetailActivity extends CusActionbarActivity {

    private View callButton, messageButton, infoButton, deleteButton;

    private TextView nameView, phoneView;

    private LinearLayout historyLayout;

    private String contactName;

    private int contactUserId;

    private String azStackUserId;

    String phoneNumber;

    /**
     * Read from the "type" extra, defaulting to 20 when absent; it selects every branch in this
     * class.
     */
    int callType;

    /**
     * For type 20 a new AzContact built from the extras, otherwise the cached contact for
     * contactUserId.
     */
    AzContact contact = null;

    /**
     * Rows currently shown; the delete action removes exactly these, so it depends on onResume
     * having run.
     */
    List<IMMessage> messages = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.azstack_activity_recent_detail);

        azStackUserId = getIntent().getStringExtra("azStackUserId");
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        contactName = getIntent().getStringExtra("name");
        // A missing "userId" extra reads as 0.
        contactUserId = getIntent().getIntExtra("userId", 0);
        callType = getIntent().getIntExtra("type", 20);

        // type 20: call out to a phone number
        if (callType == 20) {
            contact = new AzContact();
            contact.setPinyin(contactName);
            // The azStackUserId extra goes into remark, which the call, message and info actions
            // pass to VStackClient as the user id.
            contact.remark = azStackUserId;
        } else {
            contact = ContactIdCache.Holder.getInstance().getContactById(contactUserId);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.azstack_call_details);

        callButton = findViewById(R.id.btn_call);
        messageButton = findViewById(R.id.btn_message);
        infoButton = findViewById(R.id.btn_view_contact_info);
        deleteButton = findViewById(R.id.btn_delete_history);

        nameView = (TextView) findViewById(R.id.tv_name);
        phoneView = (TextView) findViewById(R.id.tv_phone_number);

        historyLayout = (LinearLayout) findViewById(R.id.v_history);

        // For type 20 the message and info buttons are hidden, leaving only call and delete
        // reachable.
        if (callType == 20) {
            messageButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);
            nameView.setText(getString(R.string.azstack_call_out) + " " + contact.getPinyin());
        } else {
            nameView.setText(getString(R.string.azstack_call) + " " + contact.getPinyin());
        }
        phoneView.setText(phoneNumber);

        // The phone row is hidden when the number is null or empty.
        if (phoneNumber == null || phoneNumber.length() == 0) {
            phoneView.setVisibility(View.GONE);
        }

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 20 offers a choice dialog titled with the number instead of placing a
                // VStackClient call.
                if (callType == 20) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(RecentDetailActivity.this);
                    alert.setTitle("" + phoneNumber);

                    alert.setItems(getResources().getStringArray(R.array.list_action_callout), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 1 dials and index 2 copies the number; any other index,
                            // including 0, does nothing.
                            switch (which) {
                                case 1:
                                    try {
                                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));

                                        // Without CALL_PHONE the request is made with code 15 and
                                        // this click ends; onRequestPermissionsResult places the
                                        // call if the user grants it.
                                        if (ActivityCompat.checkSelfPermission(RecentDetailActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 15);
                                            return;
                                        }
                                        RecentDetailActivity.this.startActivity(callIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(RecentDetailActivity.this, R.string.azstack_error, Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case 2:
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    // The number is copied as plain text under the label "phone".
                                    ClipData clip = ClipData.newPlainText("phone", phoneNumber);
                                    clipboard.setPrimaryClip(clip);
                                    break;
                            }

                        }
                    });

                    alert.show();
                } else {
                    // Other types call through VStackClient using remark as the user id, with the
                    // name and display name taken from the contact.
                    VStackClient.getInstance().startCall(RecentDetailActivity.this,
                            contact.remark,
                            contact.getPinyin(),
                            contact.getDisplayName(),
                            0L);
                }
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VStackClient.getInstance().startChat(RecentDetailActivity.this, contact.remark, contact.getPinyin(), contact.getDisplayName());
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                VStackClient.getInstance().getUserListener().viewUserInfo(contact.remark);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel passes a null callback; OK deletes each loaded message by messageId and
                // then closes the screen.
                MessageDialog dialog = new MessageDialog(RecentDetailActivity.this);
                dialog.setContent(getString(R.string.azstack_clear_all_history));
                dialog.setNegativeButton(getString(R.string.azstack_cancel), null);
                dialog.setPositiveButton(getString(R.string.azstack_ok), new MessageDialog.ClickCallback() {
                    @Override
                    public void onClick() {
                        // Only the loaded rows are deleted, so for type 20 at most the 100 newest
                        // matching calls are removed.
                        for (IMMessage m : messages) {
                            AppState.messageDao.deleteMessage(m.messageId);
                        }
                        finish();
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (callType == 20) {
            // latest calls out to this phone number, newest first
            MessageDatabase database = AppState.messageDao;
            List<IMMessage> callMessages = new ArrayList<>();
            // String.valueOf turns a null number into the text "null", so the query then matches
            // rows with that literal value.
            String[] args = {String.valueOf(phoneNumber), "20"};
            // LIMIT 100 caps the history at the 100 highest ids.
            Cursor cursor = database.writableDb.rawQuery("SELECT * FROM messages WHERE phone_number =? AND type = ?  ORDER BY id DESC LIMIT 100",
                    args);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        callMessages.add(MessageDatabase.readMessage(cursor));
                    } while (cursor.moveToNext());
                }
                // The cursor is closed once read; a null cursor leaves the list empty.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            messages = callMessages;
        } else {
            messages = AppState.messageDao.loadRecentMessagesForUser(contactUserId);
        }

        // The section is hidden when there is no history, and clearing it first keeps repeated
        // resumes from stacking duplicate rows.
        if (messages.size() > 0) {
            historyLayout.setVisibility(View.VISIBLE);
        } else {
            historyLayout.setVisibility(View.GONE);
        }
        historyLayout.removeAllViews();
        for (IMMessage message : messages) {
            try {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View tv = inflater.inflate(R.layout.azstack_row_call_history, null);
                TextView dateView = (TextView) tv.findViewById(R.id.tv_date);
                TextView timeView = (TextView) tv.findViewById(R.id.tv_time);
                TextView callTimeView = (TextView) tv.findViewById(R.id.tv_call_time);
                ImageView stateView = (ImageView) tv.findViewById(R.id.im_state);

                // localPath must hold a 14-digit yyyyMMddHHmmss string (year, month, day, hour,
                // minute, second); a parse failure throws and only that row is skipped.
                SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMddHHmmss");
                Date localDateTime = dateFormatGmt.parse(message.localPath);

                // The date line is the weekday name plus dd/MM/yyyy, the time line is HH:mm, and
                // the message content is shown as the call time.
                dateView.setText(DateHelper.getWeekdayName(localDateTime, getBaseContext()) + ", " + DateHelper.formatDateMillis(localDateTime.getTime(), "dd/MM/yyyy"));
                timeView.setText(DateHelper.formatDateMillis(localDateTime.getTime(), "HH:mm"));
                callTimeView.setText(message.content);

                // Type 16 shows the miss icon when duration is 7 and the call-to icon otherwise,
                // type 17 shows the sent icon, and every other type hides the icon.
                switch (message.type) {
                    case 16:
                        stateView.setVisibility(View.VISIBLE);
                        if (message.duration == 7) {
                            stateView.setImageResource(R.drawable.azstack_ic_call_miss);
                        } else {
                            stateView.setImageResource(R.drawable.azstack_ic_call_to);
                        }

                        break;
                    case 17:
                        stateView.setVisibility(View.VISIBLE);
                        stateView.setImageResource(R.drawable.azstack_ic_call_sent);
                        break;
                    default:
                        stateView.setVisibility(View.GONE);
                        break;
                }

                historyLayout.addView(tv);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        // Returns true for every item; only the up arrow has an effect, acting as back.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again rather than reading grantResults, and the call is placed
        // only if it is now granted; a failure shows the error toast.
        if (requestCode == 15) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                try {
                    startActivity(callIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.azstack_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
