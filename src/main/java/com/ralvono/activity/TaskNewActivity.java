/*
 * Shows an always-editable form for a new task with a grid of attachments and hides the action bar
 * in favour of its own OK and Cancel views. refreshAttachments keeps a placeholder entry with
 * progress 10 at the end of the attachments list. Tapping it checks storage permissions on API 23
 * and above and opens FileExplorerActivity with request code 1, or requests the permissions with
 * code 0 and opens the explorer from onRequestPermissionsResult. The returned path is added before
 * the placeholder as an image (progress 4) or other file (progress 0), and the grid is rebound.
 * Unlike the detail screen there is no edit mode, so taps and deletes are always honoured.
 */
package com.ralvono.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.adapter.AttachmentAdapter;
import com.ralvono.database.model.TransferTask;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TaskNewActivity extends CusActionbarActivity {
    /**
     * Created once by the first refreshAttachments call and refreshed through setItems afterwards.
     */
    private AttachmentAdapter attachmentAdapter;
    private ExpandableHeightGridView attachGrid;
    //Attachments
    List<TransferTask> attachments = new ArrayList<>();

    private EditText titleInput;
    private EditText assignInput;
    private EditText descriptionInput;
    private TextView fromDateView;
    private TextView toDateView;
    private TextView okView;
    private TextView cancelView;

    private ImageView addAttachmentButton;
    private ImageView addPhotoButton;

    private Calendar fromCalendar;
    private Calendar toCalendar;

    private int fromYear = -1;
    private int fromMonth = -1;
    private int fromDay = -1;

    private int toYear = -1;
    private int toMonth = -1;
    private int toDay = -1;
    private int pendingCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.azstack_activity_task_new);
        // The action bar is hidden; OK and Cancel in the layout take its place.
        getSupportActionBar().hide();

        fromCalendar = Calendar.getInstance();
        toCalendar = Calendar.getInstance();

        attachGrid = (ExpandableHeightGridView) findViewById(R.id.gv_attach);
        attachGrid.setExpanded(true);
        // Screen width over the pixel size of 100dp, minus one; a width of 1080 and dpToPx of 300
        // give 3, so 2 columns.
        attachGrid.setNumColumns(AppState.screenSize.x / AzStackUtils.dpToPx(this,100) - 1);

        titleInput = (EditText) findViewById(R.id.et_title);
        assignInput = (EditText) findViewById(R.id.et_assign);
        descriptionInput = (EditText) findViewById(R.id.et_description);
        fromDateView = (TextView) findViewById(R.id.tv_from_date);
        toDateView = (TextView) findViewById(R.id.tv_to_date);
        okView = (TextView) findViewById(R.id.tv_ok);
        cancelView = (TextView) findViewById(R.id.tv_cancel);

        addAttachmentButton = (ImageView) findViewById(R.id.im_add_schedule_1);
        addPhotoButton = (ImageView) findViewById(R.id.im_add_schedule_2);

        // Seeds the placeholder and binds the adapter before the click listener can index into
        // attachments.
        refreshAttachments();

        attachGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes attachments directly because the adapter shares this
                    // list.
                    TransferTask attachment = attachments.get(position);
                    // There is no edit-mode check here, so the placeholder always starts the pick
                    // flow.
                    if (attachment.progress == 10) {
                        // From API 23 both storage permissions must be granted at run time before
                        // the explorer opens.
                        if (Build.VERSION.SDK_INT >= 23) {
                            List<String> permissions = new ArrayList<>();
                            if (ContextCompat.checkSelfPermission(TaskNewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                            }
                            if (ContextCompat.checkSelfPermission(TaskNewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }

                            // Request code 1 matches the case handled in onActivityResult.
                            if (permissions.size() == 0) {
                                Intent intent = new Intent(TaskNewActivity.this, FileExplorerActivity.class);
                                intent.setType("*/*");
                                startActivityForResult(intent, 1);
                            } else {
                                // Only missing permissions are requested; code 0 matches
                                // onRequestPermissionsResult.
                                String[] per = new String[permissions.size()];
                                for (int k = 0; k<permissions.size(); k++) {
                                    per[k] = permissions.get(k);
                                }

                                ActivityCompat.requestPermissions(TaskNewActivity.this, per, 0);

                            }
                        } else {
                            Intent intent = new Intent(TaskNewActivity.this, FileExplorerActivity.class);
                            intent.setType("*/*");
                            startActivityForResult(intent, 1);
                        }
                    } else if (attachment.progress == 4) {
                        AzStackUtils.openPhotoViewer(getBaseContext(), "file:///" + attachment.localPath);
                    } else {
                        // Any other progress value is opened as a plain file.
                        AzStackUtils.openFile(attachment.localPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        assignInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        // OK and Cancel both only call onBackPressed.
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Makes sure the list exists and ends with one placeholder, creates the adapter on first use
     * or refreshes it, and scrolls to the end.
     */
    private void refreshAttachments() {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }

        // Only the last entry is checked, so an empty list or one ending in a real file gets a
        // placeholder appended.
        if (attachments.size() == 0 || attachments.get(attachments.size()-1).progress != 10) {
            TransferTask addItem = new TransferTask();
            addItem.progress = 10;
            attachments.add(addItem);
        }

        if (attachmentAdapter == null) {
            attachmentAdapter = new AttachmentAdapter(TaskNewActivity.this, attachments, new AttachmentAdapter.AttachmentActionListener() {
                @Override
                public void onDeleteClick(int position) {
                    // Deletes are limited only by the bounds check; removing the placeholder makes
                    // the recursive refresh append a new one.
                    if (attachments.size() > position) {
                        attachments.remove(position);

                        refreshAttachments();
                    }
                }
            });

            attachGrid.setAdapter(attachmentAdapter);
        } else {
            attachmentAdapter.setItems(attachments);
        }

        // Selecting past the last row scrolls so the placeholder at the end is visible.
        attachGrid.setSelection(attachGrid.getCount());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        // A null intent or missing "path" extra throws and is caught below, so
                        // nothing is added.
                        String path = data.getStringExtra("path");
                        // Text after the last slash; with no slash the whole path is the file
                        // name.
                        String fileName = path.substring(path.lastIndexOf("/") + 1);

                        int status = 0;
                        // "a.png" splits into ["a", "png"] and gets status 4; a name with no dot
                        // yields one element and stays 0.
                        String[] arrayFile = fileName.split("\\.");
                        if (arrayFile.length > 1) {
                            String tail = arrayFile[arrayFile.length - 1];
                            if (tail.equals("jpg") || tail.equals("jpeg") || tail.equals("png")) {
                                status = 4; //image
                            }
                        }

                        TransferTask transferTask = new TransferTask();
                        transferTask.progress = status;
                        transferTask.url = fileName;
                        transferTask.localPath = path;
                        // Inserting at size-1 keeps the placeholder last.
                        attachments.add(attachments.size()-1, transferTask);

                        refreshAttachments();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        boolean granted = false;
        // granted is true only when the array is non-empty and every result is granted; a
        // cancelled request gives an empty array and leaves it false.
        if (grantResults.length > 0) {
            for (int per: grantResults) {
                if (per != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }

                granted = true;
            }
        }
        switch (requestCode) {
            // A full grant for code 0 opens the explorer without a second tap.
            case 0: {
                if (granted) {
                    Intent intent = new Intent(TaskNewActivity.this, FileExplorerActivity.class);
                    intent.setType("*/*");
                    startActivityForResult(intent, 1);
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
