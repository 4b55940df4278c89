/*
 * Shows a task's title, assignee, description and date fields with a grid of attachments, and
 * keeps attachment editing off until the edit menu item is chosen and the done item turns it off
 * again. refreshAttachments keeps a placeholder entry with progress 10 at the end of the
 * attachments list. Tapping that placeholder while editing checks storage permissions on API 23
 * and above, then either opens FileExplorerActivity with request code 1 or requests the
 * permissions with code 0 and opens the explorer from onRequestPermissionsResult. The returned
 * path is added before the placeholder as an image (progress 4) or other file (progress 0), and
 * the grid is rebound; tapping an added entry opens it.
 */
package com.ralvono.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class TaskDetailActivity extends CusActionbarActivity {
    /**
     * Created once by the first refreshAttachments call; later calls hand it the same list through
     * setItems.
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

    /**
     * Its enabled state doubles as the edit-mode flag that the grid click and delete handlers
     * check.
     */
    ImageButton addAttachmentButton;
    private ImageButton addPhotoButton;

    /**
     * Both are set in onCreateOptionsMenu and are null until the menu has been created.
     */
    private MenuItem editMenuItem;
    private MenuItem doneMenuItem;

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
        setContentView(R.layout.azstack_activity_task_detail);

        fromCalendar = Calendar.getInstance();
        toCalendar = Calendar.getInstance();

        //Setup action bar
        ColorDrawable colorDrawable= new ColorDrawable(Color.parseColor("#f9f9f9"));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.azstack_task_detail);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        attachGrid = (ExpandableHeightGridView) findViewById(R.id.gv_attach);
        attachGrid.setExpanded(true);
        // Columns are the screen width divided by the pixel size of 100dp, minus one; if
        // AppState.screenSize.x is 1080 and dpToPx returns 300, integer division gives 3 and the
        // grid shows 2 columns.
        attachGrid.setNumColumns(AppState.screenSize.x / AzStackUtils.dpToPx(this,100) - 1);

        titleInput = (EditText) findViewById(R.id.et_title);
        assignInput = (EditText) findViewById(R.id.et_assign);
        descriptionInput = (EditText) findViewById(R.id.et_description);
        fromDateView = (TextView) findViewById(R.id.tv_from_date);
        toDateView = (TextView) findViewById(R.id.tv_to_date);
        okView = (TextView) findViewById(R.id.tv_ok);
        cancelView = (TextView) findViewById(R.id.tv_cancel);

        addAttachmentButton = (ImageButton) findViewById(R.id.im_add_schedule_1);
        addPhotoButton = (ImageButton) findViewById(R.id.im_add_schedule_2);

        // Both buttons start disabled, so the placeholder tap and deletes are ignored until edit
        // mode is entered.
        addAttachmentButton.setEnabled(false);
        addPhotoButton.setEnabled(false);

        // Seeds the placeholder and binds the adapter before the click listener can index into
        // attachments.
        refreshAttachments();

        attachGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes attachments directly because the adapter was given this
                    // same list.
                    TransferTask attachment = attachments.get(position);
                    // Progress 10 marks the trailing placeholder, which adds a file rather than
                    // opening one.
                    if (attachment.progress == 10) {
                        // Outside edit mode a placeholder tap does nothing.
                        if (addAttachmentButton.isEnabled()) {
                            // Storage permissions are granted at run time from API 23 on, so both
                            // must be checked before the explorer can read files.
                            if (Build.VERSION.SDK_INT >= 23) {
                                List<String> permissions = new ArrayList<>();
                                if (ContextCompat.checkSelfPermission(TaskDetailActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                }
                                if (ContextCompat.checkSelfPermission(TaskDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                // Nothing is missing, so the explorer opens at once; request code
                                // 1 matches the case in onActivityResult.
                                if (permissions.size() == 0) {
                                    Intent intent = new Intent(TaskDetailActivity.this, FileExplorerActivity.class);
                                    intent.setType("*/*");
                                    startActivityForResult(intent, 1);
                                } else {
                                    // Only the missing permissions are copied into the array; code
                                    // 0 ties the answer to the case in onRequestPermissionsResult.
                                    String[] per = new String[permissions.size()];
                                    for (int k = 0; k<permissions.size(); k++) {
                                        per[k] = permissions.get(k);
                                    }

                                    ActivityCompat.requestPermissions(TaskDetailActivity.this, per, 0);

                                }
                            } else {
                                Intent intent = new Intent(TaskDetailActivity.this, FileExplorerActivity.class);
                                intent.setType("*/*");
                                startActivityForResult(intent, 1);
                            }
                        }
                    } else if (attachment.progress == 4){
                        // The stored local path is prefixed with the file scheme for the photo
                        // viewer.
                        AzStackUtils.openPhotoViewer(getBaseContext(), "file:///" + attachment.localPath);
                    } else {
                        // Every other progress value is opened as a plain file from its local
                        // path.
                        AzStackUtils.openFile(attachment.localPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task, menu);
        // Kept so onOptionsItemSelected can swap which of the two is visible.
        editMenuItem = menu.findItem(R.id.action_edit_task);
        doneMenuItem = menu.findItem(R.id.action_done_task);


        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Leaves the menu as it is, so the visibility set in onOptionsItemSelected persists.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_edit_task) {
            // Entering edit mode shows done, hides edit and enables the inputs and both attachment
            // buttons.
            editMenuItem.setVisible(false);
            doneMenuItem.setVisible(true);

            titleInput.setEnabled(true);
            assignInput.setEnabled(true);
            descriptionInput.setEnabled(true);
            addAttachmentButton.setEnabled(true);
            addPhotoButton.setEnabled(true);

            return true;
        } else if (id == R.id.action_done_task) {
            // Leaving edit mode reverses each step, disabling the attachment buttons again so taps
            // and deletes are ignored.
            editMenuItem.setVisible(true);
            doneMenuItem.setVisible(false);

            titleInput.setEnabled(false);
            assignInput.setEnabled(false);
            descriptionInput.setEnabled(false);
            addAttachmentButton.setEnabled(false);
            addPhotoButton.setEnabled(false);

            return true;
        } else if (id == android.R.id.home) {
            // The up arrow behaves like the back key.
            onBackPressed();
            return true;
        }

        // Unrecognised items are still reported as handled.
        return true;
    }
    /**
     * Makes sure the list exists and ends with one placeholder, creates the adapter on first use
     * or refreshes it later, and scrolls to the end; [image] becomes [image, placeholder], while
     * [image, placeholder] is left alone.
     */
    private void refreshAttachments() {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }

        // Only the last entry is checked, so an empty list or one ending in a real attachment gets
        // a new placeholder.
        if (attachments.size() == 0 || attachments.get(attachments.size()-1).progress != 10) {
            TransferTask addItem = new TransferTask();
            addItem.progress = 10;
            attachments.add(addItem);
        }

        if (attachmentAdapter == null) {
            attachmentAdapter = new AttachmentAdapter(TaskDetailActivity.this, attachments, new AttachmentAdapter.AttachmentActionListener() {
                @Override
                public void onDeleteClick(int position) {
                    // Deletes happen only in edit mode and for an in-range position; if the
                    // placeholder itself is removed, the recursive refresh appends a fresh one.
                    if (addAttachmentButton.isEnabled() && attachments.size() > position) {
                        attachments.remove(position);

                        refreshAttachments();
                    }
                }
            });

            attachGrid.setAdapter(attachmentAdapter);
        } else {
            attachmentAdapter.setItems(attachments);
        }

        // Selecting past the last row scrolls the grid so the placeholder at the end is visible.
        attachGrid.setSelection(attachGrid.getCount());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        // A null intent or missing "path" extra throws here and is caught below,
                        // so nothing is added.
                        String path = data.getStringExtra("path");
                        // Takes the text after the last slash; with no slash lastIndexOf gives -1
                        // and the whole path is kept.
                        String fileName = path.substring(path.lastIndexOf("/") + 1);

                        int status = 0;
                        // "IMG_1.jpeg" splits into ["IMG_1", "jpeg"] and gets status 4, while
                        // "notes" has no dot, gives one element and stays 0.
                        String[] arrayFile = fileName.split("\\.");
                        if (arrayFile.length > 1) {
                            String tail = arrayFile[arrayFile.length - 1];
                            if (tail.equals("jpg") || tail.equals("jpeg") || tail.equals("png")) {
                                status = 4; //image
                            }
                        }

                        TransferTask transferTask = new TransferTask();
                        transferTask.progress = status;
                        // The url field holds only the bare file name; localPath keeps the full
                        // path.
                        transferTask.url = fileName;
                        transferTask.localPath = path;
                        // Inserting at size-1 puts the file just before the placeholder, which
                        // onCreate's refresh guarantees is present.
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
        // granted ends true only for a non-empty array whose every entry is granted; [GRANTED,
        // DENIED] sets true, then false and stops.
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
            // Code 0 comes from the placeholder tap, so a full grant opens the explorer without a
            // second tap.
            case 0: {
                if (granted) {
                    Intent intent = new Intent(TaskDetailActivity.this, FileExplorerActivity.class);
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
