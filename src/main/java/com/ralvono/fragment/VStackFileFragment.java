/*
 * Shows the files exchanged in chats as a list that can be narrowed by conversation, by member and
 * by file type, and searched by a key. Files are loaded into allMessages. doGetAllFile rebuilds
 * the member and conversation choices from them, then doGetFilterFile copies the matching files
 * into messages, and doneGetAllFile hands messages to the list adapter and applies any active
 * search. Both steps go through BackgroundTask with this fragment as the Worker, chosen by an
 * action string. Local broadcasts reload everything, add a single new file, or merge pages
 * requested by the scroll listener. Clicks in the three filter tabs come back through
 * FilterClickListener and set the selection fields the filter reads.
 */
package com.ralvono.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.adapter.FileFilterAdapter;
import com.ralvono.adapter.WorkFileAdapter;
import com.ralvono.activity.FileDetailActivity;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.PreferenceUtil;
import com.ralvono.util.Worker;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMFile;
import com.ralvono.database.model.IMMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VStackFileFragment extends MFragment implements FileFilterAdapter.FilterClickListener, Worker {

    /**
     * lvFilter shows one of the three choice lists and lvFile shows the files. Opening a filter
     * hides lvFile, and closing it shows lvFile again, so at rest only one of them is visible.
     */
    private ListView lvFilter;
    private ListView lvFile;

    /**
     * Rebuilt each time a tab opens its list, with mode 0, 1 or 2 and the three current positions,
     * so the adapter can mark the selected row.
     */
    private FileFilterAdapter filterFileAdapter;

    /**
     * Created once, either in doneGetAllFile or in searchFile, and after that only fed new lists
     * through setFiles. onCreateView reattaches it when the view is recreated.
     */
    private WorkFileAdapter fileFolderAdapter;
    /**
     * Shown when a page of older files is requested, and hidden when the GET_FILE_BY_PAGE
     * broadcast arrives.
     */
    private View vLoading;

    // filter
    private TextView tabChat;
    private TextView tabMember;
    private TextView tabFile;

    /**
     * Passed to BackgroundTask as params[0]. doWork and end compare it to pick their branch.
     */
    private static final String ACTION_GET_ALL_FILE = "get_all_file";
    private static final String ACTION_FILTER_FILE = "action_filter_file";

    private BroadcastReceiver getFileReceiver;
    private BroadcastReceiver addNewFileReceiver;
    private BroadcastReceiver getFileByPageReceiver;

    /**
     * Result of the current filter, always built from allMessages. It is what the list shows when
     * no search key is set.
     */
    private List<IMFile> messages = new ArrayList<>();
    /**
     * The filter result narrowed further by keySearch. While it is non-empty, the list shows it
     * and item clicks index into it instead of messages.
     */
    private List<IMFile> searchMessage = new ArrayList<>();
    /**
     * Every loaded file. It is the source for each filter run and the set that incoming files are
     * checked against for duplicates.
     */
    private List<IMFile> allMessages = new ArrayList<>();
    /**
     * Only files of type 3, 4 or 11 are appended here.
     */
    private List<IMFile> allMessagesPhoto = new ArrayList<>();
    private List<IMFile> searchAllMessagesPhoto = new ArrayList<>();
    /**
     * Index 0 holds a placeholder contact labelled as all members, so a row position in the member
     * list maps directly to members.get(position). idMembers holds the userIds already added, to
     * keep each contact once.
     */
    private List<AzContact> members = new ArrayList<>();
    private List<Integer> idMembers = new ArrayList<>();
    /**
     * strConversations starts with an all-chats label that conversations does not have. Both lists
     * grow together only when a conversation is found, so the conversation at row p is
     * conversations.get(p - 1). idConversations holds peerIds already looked up, whether or not a
     * conversation was found.
     */
    private List<Conversation> conversations = new ArrayList<>();
    private List<Integer> idConversations = new ArrayList<>();
    private List<String> strConversations = new ArrayList<>();
    private List<String> fileTypes;
    /**
     * Row positions chosen in each filter list, where 0 is the all row. They color the tabs and
     * are passed to FileFilterAdapter.
     */
    private int currentPosChatSelected;
    private int currentPosMemberSelected;
    private int currentPosTypeFileSelected;

    /**
     * Values compared by doGetFilterFile, where 0 means no filter on that axis. The member value
     * is a userId, the chat value a peerId, and the file type a category code mapped from the row
     * in onFileTypeClick.
     */
    private int currentIdChatSelected;
    private int currentIdMemberSelected;
    private int currentTypeFileSelected;

    private TextView tvNoFiles;

    /**
     * Which tab's list is open: 0 chat, 1 member, 2 file type, and -1 when none is open. A second
     * click on the open tab closes the list.
     */
    private int positionTabSelected = -1;
    /**
     * Set by searchFile. When it is null or empty there is no search, and paging on scroll is
     * allowed.
     */
    private String keySearch;
    private Animation animationOpen, animationClose;
    /**
     * isLoadMoreDone stays true once a page arrives flagged done, which ends paging. isLoadMore is
     * true from a page request until doneGetAllFile runs, so scroll callbacks do not send a second
     * request.
     */
    private boolean isLoadMoreDone = false;
    private boolean isLoadMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The open and close animations are loaded once here. animationOpen is started each time a
        // tab opens its list.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        animationOpen = AnimationUtils.loadAnimation(getActivity(),
                R.anim.azstack_filter_file_open);
        animationClose = AnimationUtils.loadAnimation(getActivity(),
                R.anim.azstack_filter_file_close);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receivers here as well as in onDestroyView.
        unregisterBroadcastReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receivers are registered in onCreateView, so removing them here ties them to the
        // view's lifetime.
        unregisterBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Registers three receivers on LocalBroadcastManager. The fields keep the instances so that
     * unregisterBroadcastReceiver can remove the same objects.
     */
    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter(
                NotificationAction.UPDATE_ONE_PAGE_FILE.key);
        // UPDATE_ONE_PAGE_FILE triggers a full reload with isFirst true, which replaces
        // allMessages with the database contents.
        getFileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getAllFile(true);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                getFileReceiver, intentFilter);

        IntentFilter intentFilterSync = new IntentFilter(
                NotificationAction.ADD_NEW_FILE.key);
        // ADD_NEW_FILE carries one IMMessage under the extra "message". It is converted to an
        // IMFile and put at the front of allMessages.
        addNewFileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    int senderId;
                    IMFile message;
                    IMMessage imMessage = intent
                            .getParcelableExtra("message");
                    message = AzStackUtils.convertToIMFile(imMessage);
                    // ignore files that are already listed
                    for (IMFile m : allMessages) {
                        // Duplicates are found by sequence alone, against allMessages, every
                        // loaded file.
                        if (message.sequence == m.sequence) {
                            return;
                        }
                    }
                    allMessages.add(0, message);
                    // Types 3, 4 and 11 are the ones kept in the photo list, matching the check in
                    // doGetAllFile.
                    if (message.type == 3
                            || message.type == 4
                            || message.type == 11) {
                        allMessagesPhoto.add(0, message);
                    }
                    // mimeType is overwritten with what formatConversationDate returns for
                    // localPath, the same step doGetAllFile applies to each file.
                    message.mimeType = AzStackUtils.formatConversationDate(
                            message.localPath, getActivity());
                    senderId = message.senderId;
                    // The contact is looked up by senderId alone. doGetAllFile uses width instead
                    // when direction is 3.
                    AzContact peerContact = ContactIdCache.getInstance()
                            .getContactById(senderId);
                    // The member and conversation choices are extended, and the filter rerun, only
                    // when the sender is in ContactIdCache. Otherwise the file stays in
                    // allMessages until the next filter run.
                    if (peerContact != null) {
                        if (!idMembers.contains(peerContact.userId)) {
                            idMembers.add(peerContact.userId);
                            members.add(peerContact);
                        }
                        if (!idConversations.contains(message.peerId)) {
                            idConversations.add(message.peerId);
                            // The conversation is keyed by the other party. If the current user
                            // sent the file, that is receiverId, otherwise senderId. For example,
                            // with current user 7 sending to 12, the lookup is getConversation(12,
                            // direction).
                            Conversation conv = AppState.messageDao
                                    .getConversation(
                                            message.senderId == AppState.currentUserId ? message.receiverId
                                                    : message.senderId,
                                            message.direction);
                            if (conv != null) {
                                conversations.add(conv);
                                strConversations.add(conv.icon);
                            }
                        }
                        getFilterFile();
                    }
                } catch (Exception e) {
                    // Any exception during the conversion or the lookups is printed, and the rest
                    // of this update is skipped.
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                addNewFileReceiver, intentFilterSync);

        IntentFilter intentFilterGetByPage = new IntentFilter(
                NotificationAction.GET_FILE_BY_PAGE.key);
        getFileByPageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any page response ends the loading state, even one that adds nothing.
                vLoading.setVisibility(View.GONE);
                // An extra "done" of 1 marks the last page. onScroll then stops asking for more.
                if (intent.getIntExtra("done", 0) == 1) {
                    isLoadMoreDone = true;
                }
                // The size before merging is kept so growth can be detected after the merge.
                int oldLength = allMessages.size();
                List<IMFile> list = intent
                        .getParcelableArrayListExtra("files");
                for (IMFile file : list) {
                    boolean isExit = true;
                    // replace the first already loaded copy of the file
                    for (IMFile file2 : allMessages) {
                        // A match needs both width and sequence equal, whereas ADD_NEW_FILE
                        // matches on sequence alone. For example, an incoming file with sequence
                        // 40 and width 5 replaces a loaded file with sequence 40 and width 5 in
                        // place, while one with sequence 40 and width 9 is appended.
                        if (file.width == file2.width
                                && file.sequence == file2.sequence) {
                            allMessages.set(allMessages.indexOf(file2), file);
                            isExit = false;
                            break;
                        }
                    }
                    if (isExit) {
                        allMessages.add(file);
                    }
                }
                // Sorting after the merge puts appended files in time order with the rest.
                AzStackUtils.sortFilesByTime(allMessages);
                int newLength = allMessages.size();
                // Growth means new files, so members, conversations and the filter are rebuilt
                // from memory; isFirst false keeps the merged list. With no growth, the filter and
                // the search are re-applied to the merged list.
                if (newLength > oldLength) {
                    getAllFile(false);
                } else {
                    getFilterFile();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                getFileByPageReceiver, intentFilterGetByPage);
    }

    private void unregisterBroadcastReceiver() {
        // All three receivers are removed. This runs from both onDestroyView and onDestroy.
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(getFileReceiver);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(addNewFileReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                getFileByPageReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.azstack_fragment_file, container,
                false);
        // lvFilter and lvFile are new views on each call, so the retained fileFolderAdapter is set
        // on the new lvFile when one exists.
        lvFilter = (ListView) view.findViewById(R.id.lv_filter);
        lvFile = (ListView) view.findViewById(R.id.lv_file_all);
        if (fileFolderAdapter != null) lvFile.setAdapter(fileFolderAdapter);

        // filter
        tabChat = (TextView) view.findViewById(R.id.sp_chat);
        tabMember = (TextView) view.findViewById(R.id.sp_member);
        tabFile = (TextView) view.findViewById(R.id.sp_file);
        tvNoFiles = (TextView) view.findViewById(R.id.tv_no_result);
        vLoading = view.findViewById(R.id.v_loading);
        // File-type labels come from a string array. onFileTypeClick maps their row positions to
        // category codes.
        fileTypes = Arrays.asList(getResources().getStringArray(
                R.array.azstack_list_file_type));

        // Must run after the views are found, because it sets listeners on tabChat, tabMember,
        // tabFile and lvFile.
        initComponentView();
        // Receivers are registered along with the view and removed with it in onDestroyView.
        registerBroadcastReceiver();
        // The first load reads every file from AppState.messageDao.
        getAllFile(true);
        return view;
    }

    /**
     * Wires the three tab toggles, opening a file's detail screen on item click, and requesting
     * older files when the list is scrolled to its end.
     */
    private void initComponentView() {
        // filter
        tabChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click on the chat tab while its own list is open closes the list. A click in
                // any other state opens the chat list, which also switches over from another open
                // tab.
                if (lvFilter.getVisibility() == View.VISIBLE
                        && positionTabSelected == 0) {
                    tabChat.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));
                    tabMember.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));
                    tabFile.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));

                    tabChat.setBackgroundResource(R.color.azstack_tab_file_normal);
                    tabMember.setBackgroundResource(R.color.azstack_tab_file_normal);
                    tabFile.setBackgroundResource(R.color.azstack_tab_file_normal);
                    lvFile.setVisibility(View.VISIBLE);
                    closeListFilter(lvFilter);
                    // After closing, a tab keeps the highlighted text color only if its selection
                    // is not the all row at position 0.
                    if (currentPosChatSelected > 0) {
                        tabChat.setTextColor(getResources().getColor(
                                R.color.azstack_text_color));
                    }
                    if (currentPosMemberSelected > 0) {
                        tabMember.setTextColor(getResources().getColor(
                                R.color.azstack_text_color));
                    }
                    if (currentPosTypeFileSelected > 0) {
                        tabFile.setTextColor(getResources().getColor(
                                R.color.azstack_text_color));
                    }

                } else {
                    positionTabSelected = 0;
                    tabChat.setTextColor(getResources().getColor(
                            R.color.azstack_app_color));
                    tabMember.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));
                    tabFile.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));

                    tabChat.setBackgroundResource(R.color.azstack_white);
                    tabMember.setBackgroundResource(R.color.azstack_tab_file_normal);
                    tabFile.setBackgroundResource(R.color.azstack_tab_file_normal);

                    // Mode 0 is fed strConversations, so row 0 is the all-chats label and the
                    // other rows are conversation icons in the order they were found.
                    filterFileAdapter = new FileFilterAdapter(getActivity(), null,
                            strConversations, 0, VStackFileFragment.this,
                            currentPosMemberSelected, currentPosChatSelected,
                            currentPosTypeFileSelected);
                    lvFilter.setAdapter(filterFileAdapter);
                    lvFilter.setVisibility(View.VISIBLE);
                    lvFile.setVisibility(View.GONE);
                    // The file list is hidden while the choice list is shown.
                    lvFilter.startAnimation(animationOpen);
                }
            }
        });

        tabMember.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle as the chat tab, keyed on positionTabSelected 1.
                if (lvFilter.getVisibility() == View.VISIBLE
                        && positionTabSelected == 1) {
                    tabChat.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));
                    tabMember.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));
                    tabFile.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));

                    tabChat.setBackgroundResource(R.color.azstack_tab_file_normal);
                    tabMember.setBackgroundResource(R.color.azstack_tab_file_normal);
                    tabFile.setBackgroundResource(R.color.azstack_tab_file_normal);

                    lvFile.setVisibility(View.VISIBLE);
                    closeListFilter(lvFilter);
                    if (currentPosChatSelected > 0) {
                        tabChat.setTextColor(getResources().getColor(
                                R.color.azstack_text_color));
                    }
                    if (currentPosMemberSelected > 0) {
                        tabMember.setTextColor(getResources().getColor(
                                R.color.azstack_text_color));
                    }
                    if (currentPosTypeFileSelected > 0) {
                        tabFile.setTextColor(getResources().getColor(
                                R.color.azstack_text_color));
                    }

                } else {
                    positionTabSelected = 1;
                    tabChat.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));
                    tabMember.setTextColor(getResources().getColor(
                            R.color.azstack_app_color));
                    tabFile.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));

                    tabChat.setBackgroundResource(R.color.azstack_tab_file_normal);
                    tabMember.setBackgroundResource(R.color.azstack_white);
                    tabFile.setBackgroundResource(R.color.azstack_tab_file_normal);

                    // Mode 1 is fed members, whose row 0 is the all-members placeholder.
                    // onMemberClick relies on this.
                    filterFileAdapter = new FileFilterAdapter(getActivity(), members,
                            null, 1, VStackFileFragment.this, currentPosMemberSelected,
                            currentPosChatSelected, currentPosTypeFileSelected);
                    lvFilter.setAdapter(filterFileAdapter);
                    lvFilter.setVisibility(View.VISIBLE);
                    lvFile.setVisibility(View.GONE);
                    lvFilter.startAnimation(animationOpen);
                }
            }
        });

        tabFile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle as the chat tab, keyed on positionTabSelected 2.
                if (lvFilter.getVisibility() == View.VISIBLE
                        && positionTabSelected == 2) {
                    tabChat.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));
                    tabMember.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));
                    tabFile.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));

                    tabChat.setBackgroundResource(R.color.azstack_tab_file_normal);
                    tabMember.setBackgroundResource(R.color.azstack_tab_file_normal);
                    tabFile.setBackgroundResource(R.color.azstack_tab_file_normal);
                    lvFile.setVisibility(View.VISIBLE);
                    closeListFilter(lvFilter);
                    if (currentPosChatSelected > 0) {
                        tabChat.setTextColor(getResources().getColor(
                                R.color.azstack_text_color));
                    }
                    if (currentPosMemberSelected > 0) {
                        tabMember.setTextColor(getResources().getColor(
                                R.color.azstack_text_color));
                    }
                    if (currentPosTypeFileSelected > 0) {
                        tabFile.setTextColor(getResources().getColor(
                                R.color.azstack_text_color));
                    }

                } else {
                    positionTabSelected = 2;
                    tabChat.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));
                    tabMember.setTextColor(getResources().getColor(
                            R.color.azstack_app_disable));
                    tabFile.setTextColor(getResources().getColor(
                            R.color.azstack_app_color));

                    tabChat.setBackgroundResource(R.color.azstack_tab_file_normal);
                    tabMember.setBackgroundResource(R.color.azstack_tab_file_normal);
                    tabFile.setBackgroundResource(R.color.azstack_white);

                    // Mode 2 is fed the fileTypes labels. Their positions are translated to
                    // category codes in onFileTypeClick.
                    filterFileAdapter = new FileFilterAdapter(getActivity(), null,
                            fileTypes, 2, VStackFileFragment.this,
                            currentPosMemberSelected, currentPosChatSelected,
                            currentPosTypeFileSelected);
                    lvFilter.setAdapter(filterFileAdapter);
                    lvFilter.setVisibility(View.VISIBLE);
                    lvFile.setVisibility(View.GONE);
                    lvFilter.startAnimation(animationOpen);
                }
            }
        });

        AzStackUtils.prepare();
        lvFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    AzStackUtils.prepare();
                    Intent intent = new Intent(getActivity(),
                            FileDetailActivity.class);
                    // The row position is read from the list the adapter was last given:
                    // searchMessage when a search has results, otherwise messages.
                    if (searchMessage.size() > 0) {
                        intent.putExtra("message",
                                (Parcelable) searchMessage.get(position));
                    } else {
                        intent.putExtra("message",
                                (Parcelable) messages.get(position));
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        lvFile.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // A request goes out when the list is scrolled away from the top, the last row is
                // visible, no search is active, the last page has not arrived and no request is
                // pending. For example, with 20 rows, the first visible at 14 and 6 visible, 14 +
                // 6 >= 20 sends a request.
                if (firstVisibleItem > 0
                        && (firstVisibleItem + visibleItemCount) >= totalItemCount
                        && (keySearch == null || keySearch.length() <= 0)
                        && !isLoadMoreDone && !isLoadMore) {
                    // The flag is set before the request, so later scroll events do nothing until
                    // doneGetAllFile clears it.
                    isLoadMore = true;
                    vLoading.setVisibility(View.VISIBLE);
                    // The request passes the time stored under the oldest-loaded-file preference
                    // key to getFilesByPage.
                    long oldestTime = PreferenceUtil.getLong("com.azstack.oldest_loaded_file");
                    VStackClient.getInstance().getFilesByPage(oldestTime);
                }
            }
        });
    }

    /**
     * Queues the reload with isFirst as params[1]. Nothing is queued when the fragment has no
     * activity.
     */
    private void getAllFile(boolean isFirst) {
        if (getActivity() != null) {
            new BackgroundTask(this).execute(ACTION_GET_ALL_FILE, isFirst);
        }
    }

    /**
     * With isFirst true, allMessages is reread from the database. With false, the list merged from
     * pages is kept. In both cases the member and conversation choices are rebuilt from scratch,
     * and then the filter runs in the same call so end can show its result.
     */
    private void doGetAllFile(boolean isFirst) {
        if (getActivity() != null) {
            if (isFirst) {
                allMessages = AppState.messageDao.getAllFiles();
            }
            // Fresh lists start with the all placeholders at index 0, which the click handlers'
            // position arithmetic depends on.
            members = new ArrayList<>();
            idMembers = new ArrayList<>();
            AzContact allPeer = new AzContact();
            allPeer.setPinyin(getString(R.string.azstack_all_member));
            members.add(allPeer);
            conversations = new ArrayList<>();
            idConversations = new ArrayList<>();
            strConversations = new ArrayList<>();
            strConversations.add(getString(R.string.azstack_all_chat));
            for (int i = 0; i < allMessages.size(); i++) {
                int senderId;
                IMFile message = allMessages.get(i);
                message.mimeType = AzStackUtils.formatConversationDate(
                        message.localPath, getActivity());
                senderId = message.senderId;
                // For direction 3, the contact is taken from width rather than senderId.
                if (message.direction == 3) {
                    senderId = message.width;
                }
                AzContact peerContact = ContactIdCache.getInstance()
                        .getContactById(senderId);
                // A file whose contact is not cached adds no member, no conversation and no photo
                // entry, but it stays in allMessages and can still pass the filter.
                if (peerContact != null) {
                    if (!idMembers.contains(peerContact.userId)) {
                        idMembers.add(peerContact.userId);
                        members.add(peerContact);
                    }
                    if (!idConversations.contains(message.peerId)) {
                        idConversations.add(message.peerId);
                        Conversation conv = AppState.messageDao
                                .getConversation(
                                        message.senderId == AppState.currentUserId ? message.receiverId
                                                : message.senderId,
                                        message.direction);
                        if (conv != null) {
                            conversations.add(conv);
                            strConversations.add(conv.icon);
                        }
                    }
                    if (allMessages.get(i).type == 3
                            || allMessages.get(i).type == 4
                            || allMessages.get(i).type == 11) {
                        allMessagesPhoto.add(allMessages.get(i));
                    }
                }
            }
            // Running the filter here means both actions leave messages ready when end calls
            // doneGetAllFile.
            doGetFilterFile();
        }
    }

    private void getFilterFile() {
        if (getActivity() != null) {
            // The list and the empty label are hidden while the filter runs. doneGetAllFile shows
            // one of them again.
            lvFile.setVisibility(View.GONE);
            tvNoFiles.setVisibility(View.GONE);
            // Only the action is passed. The selection fields hold the criteria.
            new BackgroundTask(this).execute(ACTION_FILTER_FILE);
        }
    }

    /**
     * Rebuilds messages from allMessages through eight branches, one for each combination of
     * member, chat and type being set (> 0). The member test uses senderId for direction 1 and
     * width otherwise. The chat test accepts senderId or receiverId equal to the chosen peerId.
     * The type test compares getCategory with the code. For example, member 5, chat 0 and type 2
     * keep files whose resolved sender is 5 and whose category is 2.
     */
    private void doGetFilterFile() {
        if (getActivity() != null) {
            messages = new ArrayList<>();
            if (currentIdMemberSelected == 0 && currentIdChatSelected == 0
                    && currentTypeFileSelected == 0) {
                // With no selection, every loaded file is copied.
                messages = new ArrayList<>(allMessages);
            } else if (currentIdMemberSelected > 0 && currentIdChatSelected == 0
                    && currentTypeFileSelected == 0) {
                for (IMFile message : allMessages) {
                    int senderId;
                    // The member is resolved as senderId for direction 1 and as width for any
                    // other direction, unlike doGetAllFile, which uses width only for direction 3.
                    if (message.direction == 1) {
                        senderId = message.senderId;
                    } else {
                        senderId = message.width;
                    }
                    if (currentIdMemberSelected == senderId) {
                        messages.add(message);
                    }
                }
            } else if (currentIdMemberSelected == 0 && currentIdChatSelected > 0
                    && currentTypeFileSelected == 0) {
                for (IMFile message : allMessages) {
                    // A conversation matches if the chosen peerId is either the sender or the
                    // receiver of the file.
                    if (message.senderId == currentIdChatSelected
                            || message.receiverId == currentIdChatSelected) {
                        messages.add(message);
                    }
                }
            } else if (currentIdMemberSelected == 0 && currentIdChatSelected == 0
                    && currentTypeFileSelected > 0) {
                for (IMFile message : allMessages) {
                    // getCategory is compared with the code set by onFileTypeClick, so codes 1, 2
                    // and 3 come from rows 3, 2 and 1.
                    int category = message.getCategory();
                    if (category == currentTypeFileSelected) {
                        messages.add(message);
                    }
                }
            } else if (currentIdMemberSelected > 0 && currentIdChatSelected > 0
                    && currentTypeFileSelected == 0) {
                for (IMFile message : allMessages) {
                    int senderId;
                    if (message.direction == 1) {
                        senderId = message.senderId;
                    } else {
                        senderId = message.width;
                    }
                    // Both the member and the conversation must match.
                    if (currentIdMemberSelected == senderId
                            && (message.senderId == currentIdChatSelected || message.receiverId == currentIdChatSelected)) {
                        messages.add(message);
                    }
                }
            } else if (currentIdMemberSelected == 0 && currentIdChatSelected > 0
                    && currentTypeFileSelected > 0) {
                for (IMFile message : allMessages) {
                    int category = message.getCategory();
                    // Both the conversation and the category must match.
                    if ((message.senderId == currentIdChatSelected || message.receiverId == currentIdChatSelected)
                            && category == currentTypeFileSelected) {
                        messages.add(message);
                    }
                }
            } else if (currentIdMemberSelected > 0 && currentIdChatSelected == 0
                    && currentTypeFileSelected > 0) {
                for (IMFile message : allMessages) {
                    int category = message.getCategory();
                    int senderId;
                    if (message.direction == 1) {
                        senderId = message.senderId;
                    } else {
                        senderId = message.width;
                    }
                    // Both the member and the category must match.
                    if (currentIdMemberSelected == senderId
                            && category == currentTypeFileSelected) {
                        messages.add(message);
                    }
                }
            } else if (currentIdMemberSelected > 0 && currentIdChatSelected > 0
                    && currentTypeFileSelected > 0) {
                for (IMFile message : allMessages) {
                    int category = message.getCategory();
                    int senderId;
                    if (message.direction == 1) {
                        senderId = message.senderId;
                    } else {
                        senderId = message.width;
                    }
                    // All three criteria must hold.
                    if (currentIdMemberSelected == senderId
                            && category == currentTypeFileSelected
                            && (message.senderId == currentIdChatSelected || message.receiverId == currentIdChatSelected)) {
                        messages.add(message);
                    }
                }
            }
        }
    }

    /**
     * Finishes both background actions on the Worker's end callback. Visibility first follows
     * messages, then an active search reruns and sets visibility from its own results.
     */
    private void doneGetAllFile() {
        if (getActivity() != null) {
            if (messages.size() > 0) {
                lvFile.setVisibility(View.VISIBLE);
                tvNoFiles.setVisibility(View.GONE);
            } else {
                lvFile.setVisibility(View.GONE);
                tvNoFiles.setVisibility(View.VISIBLE);
            }
            if (keySearch != null && keySearch.length() > 0) {
                searchFile(keySearch);
            } else if (fileFolderAdapter == null) {
                // The adapter is made on the first result and reused afterwards through setFiles.
                fileFolderAdapter = new WorkFileAdapter(getActivity(), messages);
                lvFile.setAdapter(fileFolderAdapter);
            } else {
                fileFolderAdapter.setFiles(messages);
            }
            // Clearing the flag re-enables paging on scroll after any reload or filter run
            // completes.
            isLoadMore = false;
        }
    }

    public void clearSearchMessage() {
        // Emptying this list makes item clicks index into messages again.
        searchMessage.clear();
    }

    /**
     * Stores the key and replaces the list content. An empty key shows messages, and a non-empty
     * key shows the files from messages that AzStackUtils.filterFiles returns. The key must not be
     * null, because its length is read.
     */
    public void searchFile(String key) {
        keySearch = key;
        clearSearchMessage();
        if (key.length() == 0) {
            if (fileFolderAdapter == null) {
                fileFolderAdapter = new WorkFileAdapter(getActivity(), messages);
                lvFile.setAdapter(fileFolderAdapter);
            } else {
                fileFolderAdapter.setFiles(messages);
            }
            if (messages.size() > 0) {
                lvFile.setVisibility(View.VISIBLE);
                tvNoFiles.setVisibility(View.GONE);
            } else {
                lvFile.setVisibility(View.GONE);
                tvNoFiles.setVisibility(View.VISIBLE);
            }
        } else {
            // The search narrows the current filter result, not allMessages, so filter and search
            // combine.
            searchMessage = AzStackUtils.filterFiles(messages, key);
            if (fileFolderAdapter == null) {
                fileFolderAdapter = new WorkFileAdapter(getActivity(), searchMessage);
                lvFile.setAdapter(fileFolderAdapter);
            } else {
                fileFolderAdapter.setFiles(searchMessage);
            }

            if (searchMessage.size() > 0) {
                lvFile.setVisibility(View.VISIBLE);
                tvNoFiles.setVisibility(View.GONE);
            } else {
                lvFile.setVisibility(View.GONE);
                tvNoFiles.setVisibility(View.VISIBLE);
            }
            // Files of type 3, 4 or 11 among the results are appended to searchAllMessagesPhoto.
            for (int i = 0; i < searchMessage.size(); i++) {
                if (searchMessage.get(i).type == 3
                        || searchMessage.get(i).type == 4
                        || searchMessage.get(i).type == 11) {
                    searchAllMessagesPhoto.add(searchMessage.get(i));
                }
            }
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void doWork(Object... params) {
        String action = (String) params[0];
        if (action.equals(ACTION_GET_ALL_FILE)) {
            boolean isFirst = (Boolean) params[1];
            doGetAllFile(isFirst);
        } else if (action.equals(ACTION_FILTER_FILE)) {
            doGetFilterFile();
        }
    }

    @Override
    public void end(Object[] params) {
        String action = (String) params[0];
        if (action.equals(ACTION_GET_ALL_FILE)) {
            doneGetAllFile();
        } else if (action.equals(ACTION_FILTER_FILE)) {
            doneGetAllFile();
        }
    }

    @Override
    public void onMemberClick(String memberName, int position) {
        try {
            currentPosMemberSelected = position;
            if (position == 0) {
                currentIdMemberSelected = 0;
                getFilterFile();
            } else {
                currentIdMemberSelected = members.get(position).userId;
                getFilterFile();
            }
            tabChat.setTextColor(getResources().getColor(
                    R.color.azstack_app_disable));
            tabMember.setTextColor(getResources().getColor(
                    R.color.azstack_app_disable));
            tabFile.setTextColor(getResources().getColor(
                    R.color.azstack_app_disable));

            tabChat.setBackgroundResource(R.color.azstack_tab_file_normal);
            tabMember.setBackgroundResource(R.color.azstack_tab_file_normal);
            tabFile.setBackgroundResource(R.color.azstack_tab_file_normal);
            if (currentPosChatSelected > 0) {
                tabChat.setTextColor(getResources().getColor(
                        R.color.azstack_text_color));
            }
            if (currentPosMemberSelected > 0) {
                tabMember.setTextColor(getResources().getColor(
                        R.color.azstack_text_color));
            }
            if (currentPosTypeFileSelected > 0) {
                tabFile.setTextColor(getResources().getColor(
                        R.color.azstack_text_color));
            }
            tabMember.setText(memberName);
            closeListFilter(lvFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConversationClick(String conversationName, int position) {
        try {
            currentPosChatSelected = position;
            if (position == 0) {
                currentIdChatSelected = 0;
                getFilterFile();
            } else {
                // peerId is compared against both the senderId and the receiverId of each file in
                // doGetFilterFile.
                currentIdChatSelected = conversations.get(position - 1).peerId;
                getFilterFile();
            }
            tabChat.setTextColor(getResources().getColor(
                    R.color.azstack_app_disable));
            tabMember.setTextColor(getResources().getColor(
                    R.color.azstack_app_disable));
            tabFile.setTextColor(getResources().getColor(
                    R.color.azstack_app_disable));

            tabChat.setBackgroundResource(R.color.azstack_tab_file_normal);
            tabMember.setBackgroundResource(R.color.azstack_tab_file_normal);
            tabFile.setBackgroundResource(R.color.azstack_tab_file_normal);
            if (currentPosChatSelected > 0) {
                tabChat.setTextColor(getResources().getColor(
                        R.color.azstack_text_color));
            }
            if (currentPosMemberSelected > 0) {
                tabMember.setTextColor(getResources().getColor(
                        R.color.azstack_text_color));
            }
            if (currentPosTypeFileSelected > 0) {
                tabFile.setTextColor(getResources().getColor(
                        R.color.azstack_text_color));
            }
            closeListFilter(lvFilter);
            tabChat.setText(conversationName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFileTypeClick(String fileTypeName, int position) {
        try {
            currentPosTypeFileSelected = position;
            if (position == 0) {
                currentTypeFileSelected = 0;
            } else if (position == 3) {
                currentTypeFileSelected = 1;
            } else if (position == 2) {
                currentTypeFileSelected = 2;
            } else if (position == 1) {
                currentTypeFileSelected = 3;
            }
            // The filter reruns before the tab styling is reset. The work itself runs through
            // BackgroundTask.
            getFilterFile();
            tabChat.setTextColor(getResources().getColor(
                    R.color.azstack_app_disable));
            tabMember.setTextColor(getResources().getColor(
                    R.color.azstack_app_disable));
            tabFile.setTextColor(getResources().getColor(
                    R.color.azstack_app_disable));

            tabChat.setBackgroundResource(R.color.azstack_tab_file_normal);
            tabMember.setBackgroundResource(R.color.azstack_tab_file_normal);
            tabFile.setBackgroundResource(R.color.azstack_tab_file_normal);
            if (currentPosChatSelected > 0) {
                tabChat.setTextColor(getResources().getColor(
                        R.color.azstack_text_color));
            }
            if (currentPosMemberSelected > 0) {
                tabMember.setTextColor(getResources().getColor(
                        R.color.azstack_text_color));
            }
            if (currentPosTypeFileSelected > 0) {
                tabFile.setTextColor(getResources().getColor(
                        R.color.azstack_text_color));
            }
            closeListFilter(lvFilter);
            // The tab shows the chosen type label.
            tabFile.setText(fileTypeName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets positionTabSelected to -1, so the next click on any tab opens its list instead of
     * closing it. The running open animation is cleared first. A newly loaded close animation then
     * plays, and the view is set to GONE only when it ends, so the list stays visible while it
     * animates out.
     */
    public void closeListFilter(final View v) {
        positionTabSelected = -1;
        v.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.azstack_filter_file_close);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding at the end of the animation keeps the closing motion visible. The caller
                // has already made lvFile visible.
                v.setVisibility(View.GONE);
            }
        });
        v.startAnimation(animation);
    }
}
