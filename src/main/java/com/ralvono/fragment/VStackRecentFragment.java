/*
 * Builds and shows a deduplicated list of recent entries from the newest rows of the message
 * table, along with an on-screen dial pad that slides in and out and a text filter over the list.
 * onResume starts a BackgroundTask with this fragment as the Worker. doWork runs doGetRecents,
 * which fills loadedRecents. end runs doneGetRecents, which swaps that list into recents and
 * refreshes the adapter or re-applies the active search. The fields keySearch, recents and
 * searchRecents decide which list the adapter shows and which list item clicks index into. The
 * isShowKeyboard flag tracks the pad and is changed by showKeyboardRecent, by a local broadcast,
 * and by touches on the list or the empty-state text.
 */
package com.ralvono.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.adapter.CallHistoryAdapter;
import com.ralvono.activity.RecentDetailActivity;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.dao.MessageDatabase;
import com.ralvono.database.dao.RecentComparator;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Broadcast;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.Worker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VStackRecentFragment extends MFragment implements Worker {

    /**
     * Action string handed to BackgroundTask; doWork and end compare against it, so only this
     * action triggers loading or the view refresh.
     */
    private static final String ACTION_GET_RECENT = "get_recents";
    private CallHistoryAdapter adapter;
    /**
     * Full, unfiltered list that the adapter shows when no search key is set and that searchRecent
     * filters; doneGetRecents replaces it as a whole.
     */
    private List<Broadcast> recents = new ArrayList<Broadcast>();
    /**
     * Handoff slot written by doGetRecents and taken (then set to null) by doneGetRecents, so a
     * refresh without fresh data keeps the current list.
     */
    private List<Broadcast> loadedRecents;

    private ListView lvRecent;
    private TextView tvNoResult;
    private View vKeyboard;
    private EditText etKeyboardPhone;
    /**
     * Last filter text; while non-empty, the adapter and the item click handler use searchRecents
     * instead of recents. Null until searchRecent is first called.
     */
    private String keySearch;
    private Animation inAnimation;
    private Animation outAnimation;
    private BroadcastReceiver showKeyboardReceiver;
    private List<Broadcast> searchRecents = new ArrayList<Broadcast>();
    /**
     * True while the pad is meant to be shown; touch handlers only play the out animation when it
     * is true, so repeated touches don't replay it.
     */
    private boolean isShowKeyboard = false;
    /**
     * Gate checked by showNotifyArpu20; false by default, so the notice stays hidden until a
     * caller sets it.
     */
    private boolean isShowNotifyArpu20;
    private TextView tvNotifyArpu20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.azstack_fragment_recent, null);
        tvNotifyArpu20 = (TextView) view.findViewById(R.id.tvNotifyArpu20);
        // The out animation keeps the pad visible while it slides, then sets it GONE at the end so
        // the hidden pad no longer takes layout space or touches.
        outAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.azstack_out_animation);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                vKeyboard.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                vKeyboard.setVisibility(View.GONE);
            }
        });

        // The in animation keeps the pad VISIBLE at both start and end. Both listeners read
        // vKeyboard, which is assigned further down before any animation can start.
        inAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.azstack_in_animation);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                vKeyboard.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                vKeyboard.setVisibility(View.VISIBLE);
            }
        });
        vKeyboard = view.findViewById(R.id.v_keyboard);
        // The pad starts hidden and only appears through showKeyboardRecent or the show broadcast.
        vKeyboard.setVisibility(View.GONE);
        etKeyboardPhone = (EditText) view.findViewById(R.id.keyboard_et_phone);
        // Touching the number field hides the soft keyboard and returns false so the field still
        // handles the touch; digits come from the on-screen pad instead.
        etKeyboardPhone.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AzStackUtils.hideKeyboard(getActivity());
                return false;
            }
        });

        // Digit, plus and call keys all go to this fragment's onClick, which branches on the view
        // id.
        view.findViewById(R.id.keyboard_num_0).setOnClickListener(this);
        view.findViewById(R.id.keyboard_num_1).setOnClickListener(this);
        view.findViewById(R.id.keyboard_num_2).setOnClickListener(this);
        view.findViewById(R.id.keyboard_num_3).setOnClickListener(this);
        view.findViewById(R.id.keyboard_num_4).setOnClickListener(this);
        view.findViewById(R.id.keyboard_num_5).setOnClickListener(this);
        view.findViewById(R.id.keyboard_num_6).setOnClickListener(this);
        view.findViewById(R.id.keyboard_num_7).setOnClickListener(this);
        view.findViewById(R.id.keyboard_num_8).setOnClickListener(this);
        view.findViewById(R.id.keyboard_num_9).setOnClickListener(this);
        view.findViewById(R.id.keyboard_num_plus).setOnClickListener(this);
        view.findViewById(R.id.keyboard_call).setOnClickListener(this);

        // Backspace deletes one character as soon as it is pressed, then starts a timer that keeps
        // deleting while the key is held.
        view.findViewById(R.id.keyboard_backspace).setOnTouchListener(new View.OnTouchListener() {

            // Per-listener flag that stops a second timer from starting on another ACTION_DOWN
            // while one already runs; it is cleared on release or cancel.
            private boolean isPressed = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!isPressed) {
                        String phone = etKeyboardPhone.getText().toString();
                        if (phone.length() > 0) {
                            etKeyboardPhone.setText(phone.substring(0, phone.length() - 1));
                        }
                        isPressed = true;

                        // keep deleting while the key is held down, after a short delay
                        new CountDownTimer(5 * 1000L, 100L) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (isPressed) {
                                    if (millisUntilFinished <= 4000) {
                                        String phone = etKeyboardPhone.getText().toString();
                                        if (phone.length() > 0) {
                                            etKeyboardPhone.setText(phone.substring(0, phone.length() - 1));
                                        }
                                    }
                                } else {
                                    // After release the timer stops on its next tick, so at most
                                    // one extra 100 ms wait passes before it ends.
                                    cancel();
                                }
                            }

                            @Override
                            public void onFinish() {

                            }
                        }.start();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // ACTION_CANCEL also ends the repeat, for example when the gesture is taken
                    // over by a parent view.
                    isPressed = false;
                }
                return false;
            }
        });

        etKeyboardPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Moves the caret to the end of the current text before every change, so typing
                // always appends.
                etKeyboardPhone.setSelection(etKeyboardPhone.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        lvRecent = (ListView) view.findViewById(R.id.lv_recent);
        // The adapter outlives view recreation; it is reattached here so the old data shows before
        // the reload in onResume replaces it.
        if (adapter != null) lvRecent.setAdapter(adapter);
        tvNoResult = (TextView) view.findViewById(R.id.tv_no_recents);

        lvRecent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The position must be read from the same list the adapter shows, using the same
                // non-empty keySearch test as doneGetRecents and searchRecent.
                List<Broadcast> items = (keySearch != null && keySearch.length() > 0) ? searchRecents : recents;
                Broadcast model = items.get(position);
                Intent intent = new Intent(getActivity(), RecentDetailActivity.class);
                // These extras are what RecentDetailActivity receives. phoneNumber is only set for
                // entries without a cached contact.
                intent.putExtra("phoneNumber", model.phoneNumber);
                intent.putExtra("userId", model.userId);
                intent.putExtra("type", model.type);
                intent.putExtra("name", model.name);
                intent.putExtra("azStackUserId", model.azStackUserId);
                startActivity(intent);
            }
        });

        // Touching the list hides an open pad and tells the registered listener with
        // onShow(false). It returns false so scrolling and item clicks still work.
        lvRecent.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isShowKeyboard) {
                    if (VStackClient.getInstance().azStackKeyboardRecentListener != null)
                        VStackClient.getInstance().azStackKeyboardRecentListener.onShow(false);
                    vKeyboard.startAnimation(outAnimation);
                    isShowKeyboard = false;
                }
                return false;
            }
        });
        // Same dismissal on the empty-state text, so the pad can still be closed while the list
        // itself is GONE.
        tvNoResult.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isShowKeyboard) {
                    if (VStackClient.getInstance().azStackKeyboardRecentListener != null)
                        VStackClient.getInstance().azStackKeyboardRecentListener.onShow(false);
                    vKeyboard.startAnimation(outAnimation);
                    isShowKeyboard = false;
                }
                return false;
            }
        });

        // The receiver is registered here (replacing any earlier one) and removed in onDestroy, so
        // it stays active while the fragment is stopped.
        registerBroadcastReceiver();
        return view;
    }

    public boolean isShowNotifyArpu20() {
        return isShowNotifyArpu20;
    }

    public void setShowNotifyArpu20(boolean isShowNotifyArpu20) {
        this.isShowNotifyArpu20 = isShowNotifyArpu20;
    }

    public TextView getTvNotifyArpu20() {
        return tvNotifyArpu20;
    }

    /**
     * Shows the text only when the gate flag is set and the view exists; otherwise it hides the
     * view. Before onCreateView the view is null, so the call does nothing. The click listener
     * looks up VStackClient's listener at click time, so it may be set later.
     */
    public void showNotifyArpu20(String text) {
        if (isShowNotifyArpu20 && tvNotifyArpu20 != null) {
            tvNotifyArpu20.setText(text);
            tvNotifyArpu20.setVisibility(View.VISIBLE);
            tvNotifyArpu20.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (VStackClient.getInstance().getAzStackClickNotifyARPUListener() != null) {
                        VStackClient.getInstance().getAzStackClickNotifyARPUListener().onClickNotify();
                    }
                }
            });
        } else if (tvNotifyArpu20 != null) {
            tvNotifyArpu20.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from RecentDetailActivity refreshes the list.
        getRecents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, so the pad receiver lives from view
        // creation to fragment destruction.
        unRegisterBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Each digit or plus key appends its character to the field text. The call key reads the
        // number, queries the keyboard listener for a name if one is set, and clears a non-empty
        // field.
        int id = v.getId();
        if (id == R.id.keyboard_num_0) {
            etKeyboardPhone.setText(etKeyboardPhone.getText() + "0");
        } else if (id == R.id.keyboard_num_1) {
            etKeyboardPhone.setText(etKeyboardPhone.getText() + "1");
        } else if (id == R.id.keyboard_num_2) {
            etKeyboardPhone.setText(etKeyboardPhone.getText() + "2");
        } else if (id == R.id.keyboard_num_3) {
            etKeyboardPhone.setText(etKeyboardPhone.getText() + "3");
        } else if (id == R.id.keyboard_num_4) {
            etKeyboardPhone.setText(etKeyboardPhone.getText() + "4");
        } else if (id == R.id.keyboard_num_5) {
            etKeyboardPhone.setText(etKeyboardPhone.getText() + "5");
        } else if (id == R.id.keyboard_num_6) {
            etKeyboardPhone.setText(etKeyboardPhone.getText() + "6");
        } else if (id == R.id.keyboard_num_7) {
            etKeyboardPhone.setText(etKeyboardPhone.getText() + "7");
        } else if (id == R.id.keyboard_num_8) {
            etKeyboardPhone.setText(etKeyboardPhone.getText() + "8");
        } else if (id == R.id.keyboard_num_9) {
            etKeyboardPhone.setText(etKeyboardPhone.getText() + "9");
        } else if (id == R.id.keyboard_num_plus) {
            etKeyboardPhone.setText(etKeyboardPhone.getText() + "+");
        } else if (id == R.id.keyboard_call) {
            String phone = etKeyboardPhone.getText().toString();
            String name = null;
            if (VStackClient.getInstance().azStackKeyboardRecentListener != null) {
                name = VStackClient.getInstance().azStackKeyboardRecentListener.getContactNameByPhoneNumber(phone);
                if (name != null && name.length() > 0) {
                }
            }
            if (phone != null && phone.length() > 0) {
                etKeyboardPhone.setText("");
            }
        }
        // Runs after every key, because setText moves the caret to the start; this puts it back at
        // the end.
        etKeyboardPhone.setSelection(etKeyboardPhone.getText().toString().length());
    }

    private void getRecents() {
        // A detached fragment starts no load.
        if (getActivity() == null)
            return;
        // The fragment is the Worker here, so the task calls back into doWork and end with the
        // action string.
        BackgroundTask task = new BackgroundTask(this);
        task.execute(ACTION_GET_RECENT);
    }

    /**
     * Reads the latest 100 call-type rows and folds them into one entry per contact or phone
     * number. It only does database and cache work and stores the new list at the end;
     * doneGetRecents swaps it in and does all view updates.
     */
    private void doGetRecents() {
        MessageDatabase messageDatabase = AppState.messageDao;
        List<IMMessage> groupRecents = new ArrayList<IMMessage>();
        // The three type values are passed as bind arguments; the query returns at most the 100
        // newest rows by created.
        String[] types = {"17", "16", "20"};
        Cursor cursor = messageDatabase.writableDb.rawQuery(
                "SELECT * FROM messages WHERE type = ? OR type = ? OR type = ? ORDER BY created DESC LIMIT 100",
                types);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    groupRecents.add(MessageDatabase.readMessage(cursor));
                } while (cursor.moveToNext());
            }
            // The cursor is closed once all rows have been copied into groupRecents.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        
        // One entry per key. Rows arrive newest first, so a later row for the same key is older;
        // it replaces the stored entry, adds one to its count and carries over the newest created.
        // Example: three rows for user 5 at times 300, 200 and 100 end as one entry with count 3,
        // created 300 and the other fields of the row at 100.
        Map<String, Broadcast> win = new HashMap<String, Broadcast>();
        
        for (IMMessage msg : groupRecents) {

            Broadcast r = new Broadcast();
            r.messageId = msg.messageId;
            // For type 17 the other party is the receiver; for every other type it is the sender.
            if (msg.type == 17) {
                r.userId = msg.receiverId;
            } else {
                r.userId = msg.senderId;
            }
            // remoteUrl is the fallback display name and is overwritten only when a cached contact
            // is found.
            r.displayName = msg.remoteUrl;
            r.created = msg.time;
            r.type = msg.type;
            r.status = msg.duration;
            r.count = 1;

            // Rows other than type 20 take their name (from getPinyin), avatar, display name and
            // azStackUserId (from remark) from the cached contact. Without a contact, and always
            // for type 20, name comes from remoteUrl and the phone fields from owner.
            if (r.type != 20) {
                // find friend info
                AzContact friend = ContactIdCache.getInstance().getContactById(r.userId);
                if (friend != null) {
                    r.name = friend.getPinyin();
                    r.avatar = friend.avatarUrl;
                    r.displayName = friend.getDisplayName();
                    r.azStackUserId = friend.remark;
                } else {
                    r.name = msg.remoteUrl;
                    r.phone = msg.owner;
                    r.phoneNumber = msg.owner;
                }
            } else {
                r.name = msg.remoteUrl;
                r.phone = msg.owner;
                r.phoneNumber = msg.owner;
            }

            // Separate "userId:" and "pn:" prefixes keep user ids and phone numbers from
            // colliding. Type 20 rows group by phone; all such rows with a null owner share the
            // key "pn:null".
            String tmpKey = "userId:" + r.userId;
            if(r.type == 20){
                tmpKey = "pn:"+r.phone;
            }
            
            Broadcast in = win.get(tmpKey);
            if (in != null) {
                r.count = in.count + 1;
                r.created = in.created;
                win.put(tmpKey, r);
            } else {
                win.put(tmpKey, r);
            }
        }

        // The final order is the reverse of RecentComparator's order; the comparator is given the
        // database to work with.
        ArrayList<Broadcast> myList = new ArrayList<Broadcast>(win.values());
        Collections.sort(myList, new RecentComparator(messageDatabase));
        Collections.reverse(myList);

        // Only the handoff field is written here; doneGetRecents applies it to the views.
        this.loadedRecents = myList;
    }

    private void doneGetRecents() {
        // If the fragment is detached by the time the load ends, loadedRecents stays set and is
        // applied on the next completed refresh.
        if (getActivity() == null)
            return;
        if (loadedRecents != null) {
            recents = loadedRecents;
            loadedRecents = null;
        }
        if (recents != null) {
            // Visibility follows the full list; searchRecent may then switch tvNoResult on when
            // the filter matches nothing.
            if (recents.size() == 0) {
                lvRecent.setVisibility(View.GONE);
                tvNoResult.setVisibility(View.VISIBLE);
            } else {
                lvRecent.setVisibility(View.VISIBLE);
                tvNoResult.setVisibility(View.GONE);
            }
            // An active search is re-applied to the new list, so a reload does not drop the
            // filter.
            if (keySearch != null && keySearch.length() > 0) {
                searchRecent(keySearch);
            } else {
                // The adapter is created on first use and then reused through setItems.
                if (adapter == null) {
                    adapter = new CallHistoryAdapter(getActivity(), recents);
                    lvRecent.setAdapter(adapter);
                } else {
                    adapter.setItems(recents);
                }
            }
        }
    }

    /**
     * Public entry for filtering; keySearch must be non-null because its length is read. An empty
     * string clears the filter. The key is stored, so later reloads and item clicks honour it.
     */
    public void searchRecent(String keySearch) {
        this.keySearch = keySearch;
        searchRecents.clear();
        if (keySearch.length() == 0) {
            if (adapter == null) {
                adapter = new CallHistoryAdapter(getActivity(), recents);
                lvRecent.setAdapter(adapter);
            } else {
                adapter.setItems(recents);
            }
            // This path only toggles tvNoResult; lvRecent keeps whatever visibility doneGetRecents
            // last set.
            if (recents.size() > 0) {
                tvNoResult.setVisibility(View.GONE);
            } else {
                tvNoResult.setVisibility(View.VISIBLE);
            }
        } else {
            // filterBroadcasts returns the filtered list, which replaces searchRecents; the source
            // list recents is left as it is.
            searchRecents = AzStackUtils.filterBroadcasts(this.recents, keySearch);
            if (adapter == null) {
                adapter = new CallHistoryAdapter(getActivity(), searchRecents);
                lvRecent.setAdapter(adapter);
            } else {
                adapter.setItems(searchRecents);
            }
            if (searchRecents.size() > 0) {
                tvNoResult.setVisibility(View.GONE);
            } else {
                tvNoResult.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Has the same effect as the show broadcast. When showing, it sets VISIBLE at once so the pad
     * appears before the animation callback. When hiding, it leaves GONE to the out animation's
     * end callback.
     */
    public void showKeyboardRecent(boolean isShow) {
        isShowKeyboard = isShow;
        if (isShowKeyboard) {
            vKeyboard.startAnimation(inAnimation);
            vKeyboard.setVisibility(View.VISIBLE);
        } else {
            vKeyboard.startAnimation(outAnimation);

        }
    }

    /**
     * REGISTER RECEIVER SHOW/HIDE KEYBOARD RECENT ON TAB
     */
    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(NotificationAction.SHOW_KEYBOARD.key);
        // A receiver left from an earlier view is removed first, so recreating the view never
        // leaves two receivers acting on the pad.
        if (showKeyboardReceiver != null) {
            unRegisterBroadcastReceiver();
        }

        showKeyboardReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The "show" extra defaults to true, so a broadcast without it opens the pad.
                isShowKeyboard = intent.getBooleanExtra("show", true);
                if (isShowKeyboard) {
                    vKeyboard.startAnimation(inAnimation);
                    vKeyboard.setVisibility(View.VISIBLE);
                } else {
                    vKeyboard.startAnimation(outAnimation);
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(showKeyboardReceiver, filter);
    }

    private void unRegisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(showKeyboardReceiver);
    }

    @Override
    public void start() {

    }

    @Override
    public void doWork(Object... o) {
        // Dispatches on the action string in the first argument; a non-String argument throws
        // ClassCastException, and any other action does nothing.
        String action = (String) o[0];
        if (action.equals(ACTION_GET_RECENT)) {
            doGetRecents();
        }
    }

    @Override
    public void end(Object[] o) {
        // Completion step for the same action; doneGetRecents does all the view updates that
        // doGetRecents leaves out.
        String action = (String) o[0];
        if (action.equals(ACTION_GET_RECENT)) {
            doneGetRecents();
        }
    }
    
}
