/*
 * Builds the rows of a chat message list for a ListView, picking one of 38 row layouts for each
 * message and reusing recycled rows through the holder that each row view carries as its tag.
 * setMessages swaps in a new list, runs AzStackUtils.updateMessageTails over it and refreshes.
 * getItemViewType turns a message's type and starred flag into a view type, and getView switches
 * on that view type to create or reuse a MessageHolder. getView then binds the message, sets click
 * and long-click callbacks, tints the bubble, and sets avatar and name visibility from the
 * neighbouring messages. The Context given to the constructor receives every callback and must
 * implement both nested listener interfaces, while selectedItems holds the selected positions that
 * getView reads on each bind.
 */
package com.ralvono.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.VStackUIOptions;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.view.message.AudioSentHolder;
import com.ralvono.view.message.AudioSentRow;
import com.ralvono.view.message.AudioToHolder;
import com.ralvono.view.message.AudioToNotLastHolder;
import com.ralvono.view.message.AzStackMessageToNotLastRow;
import com.ralvono.view.message.AzStackMessageToRow;
import com.ralvono.view.message.CallSendContextHolder;
import com.ralvono.view.message.CallSendHolder;
import com.ralvono.view.message.CallSentRow;
import com.ralvono.view.message.CallToNotLastRow;
import com.ralvono.view.message.CallToRow;
import com.ralvono.view.message.DateHeaderHolder;
import com.ralvono.view.message.FileReceivedView;
import com.ralvono.view.message.FileSendRow;
import com.ralvono.view.message.LocationReceivedNotLastView;
import com.ralvono.view.message.LocationReceivedView;
import com.ralvono.view.message.LocationSentNotLastView;
import com.ralvono.view.message.LocationSentView;
import com.ralvono.view.message.MessageHolder;
import com.ralvono.view.message.NotifyViewHolder;
import com.ralvono.view.message.PhotoRowTo;
import com.ralvono.view.message.PhotoRowToNotLast;
import com.ralvono.view.message.ReadUnreadRow;
import com.ralvono.view.message.ReceiveMessageViewHolder;
import com.ralvono.view.message.ReceivedFileRow;
import com.ralvono.view.message.SendMessageAltNotLastViewHolder;
import com.ralvono.view.message.SendMessageAltViewHolder;
import com.ralvono.view.message.SendMessageNotLastViewHolder;
import com.ralvono.view.message.SendMessageViewHolder;
import com.ralvono.view.message.SendPhotoNotLastRow;
import com.ralvono.view.message.SendPhotoRow;
import com.ralvono.view.message.SentFileRow;
import com.ralvono.view.message.StickerSendRow;
import com.ralvono.view.message.StickerToHolder;
import com.ralvono.view.message.TextMessageRow;

import java.util.List;

/**
 * The adapter owns no message data of its own: it works over the list it was handed and over
 * selectedItems, and every row it builds reports user actions to the hosting Context.
 */
@SuppressLint("UseValueOf")
public final class MessageListAdapter extends BaseAdapter {
    /**
     * Kept by reference and read by every method below, so a null list makes getCount,
     * getItemViewType and getView throw NullPointerException, and changing the list from outside
     * affects the rows as soon as the ListView next asks for them.
     */
    private List<IMMessage> messages;

    /**
     * Used for inflation, resources and colours, and cast to OnMessageActionListener and
     * OnSelectionChangedListener inside the click handlers, so a Context that implements neither
     * interface only fails with ClassCastException when a row is actually clicked.
     */
    private Context context;

    /**
     * Keyed by adapter position and holding only true values, because toggleSelection deletes an
     * entry instead of storing false. getView uses size() > 0 to tell whether any selection
     * exists.
     */
    public SparseBooleanArray selectedItems;

    /**
     * Fetched once in the constructor and passed to every holder constructor, so all rows inflate
     * through the same inflater.
     */
    private LayoutInflater inflater;

    /**
     * The order matters: updateMessageTails runs over the new list before notifyDataSetChanged, so
     * whatever it changes in the messages is already in place when the ListView asks for view
     * types and rows again.
     */
    public void setMessages(List<IMMessage> messages) {
        this.messages = messages;
        AzStackUtils.updateMessageTails(this.messages);
        notifyDataSetChanged();
    }

    /**
     * Only delegates to BaseAdapter. setMessages, toggleSelection and clearSelection all refresh
     * the list through this method.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Unlike setMessages, the constructor does not call AzStackUtils.updateMessageTails, so a list
     * passed here is shown exactly as given until setMessages is called.
     */
    public MessageListAdapter(Context context, List<IMMessage> messages) {
        this.context = context;
        this.messages = messages;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int index) {
        // Bounds-checked, so an index of -1 or of messages.size() returns null instead of
        // throwing. getItemViewType and getView index the list directly and do throw for such
        // positions.
        return (messages.size() > index && index >= 0 ? messages.get(index) : null);
    }

    @Override
    public long getItemId(int index) {
        // The id is simply the position, so it changes whenever messages are inserted or removed
        // ahead of a row.
        return index;
    }

    @Override
    public int getViewTypeCount() {
        // ListView uses this count to size its recycling pools, so every value returned by
        // getItemViewType must lie between 0 and 37. Messages with the flag set, and types without
        // a mapping, return their raw type, so a raw type of 38 or more would fall outside the
        // range.
        return 38;
    }

    /**
     * The result chooses the getView case and also the recycling pool, so two messages only share
     * a recycled row when they map to the same number. For example, type 1 with the flag set
     * returns 1 and gets SendMessageViewHolder, while type 1 without it returns 24 and gets
     * SendMessageNotLastViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        IMMessage msg = messages.get(position);

        // With the flag set the raw type is the view type, which is how the cases from 0 to 21 in
        // getView are reached.
        if (msg.starred) {
            return msg.type;
        }

        // Messages without the flag use the view types from 24 up
        switch (msg.type) {
            // Each unflagged case below moves a type to its own number from 24 to 37, so the
            // unflagged rows never share a recycling pool with the flagged ones.
            case 1:
                return 24;
            case 2:
                return 26;
            case 3:
                return 28;
            case 5:
                return 32;
            case 6:
                return 33;
            case 7:
                return 30;
            case 8:
            // Types 8 and 12 share their rows in both the flagged and unflagged mappings.
            case 12:
                return 31;
            case 11:
                return 29;
            case 14:
                return 34;
            case 15:
                return 35;
            case 16:
                return 37;
            case 17:
            // Unflagged type 20 shares CallSentRow with type 17, although flagged type 20 has
            // its own CallSendContextHolder.
            case 20:
                return 36;
            case 18:
                return 25;
            case 19:
                return 27;
            // Unflagged types with no case, such as 0, 9, 10, 13 and 21, keep their raw type and
            // so get the same row as when flagged. For example, a date header of type 0 always
            // gets DateHeaderHolder.
            default:
                return msg.type;
        }
    }

    /**
     * SparseBooleanArray.get returns false for a missing key, so the first toggle of position 3
     * stores true and the second removes the entry, which brings size() back to 0 once nothing is
     * selected.
     */
    public void toggleSelection(int position) {
        if (!selectedItems.get(position))
            selectedItems.put(position, true);
        else
            selectedItems.delete(position);
        notifyDataSetChanged();
    }

    /**
     * This swaps in a new array instead of clearing the old one, so any outside reference to the
     * previous selectedItems object still holds the old entries.
     */
    public void clearSelection() {
        selectedItems = new SparseBooleanArray();

        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The message and position are captured as finals because every listener created below
        // closes over them, so each callback reports the row it was last bound to.
        final IMMessage message = messages.get(position);
        final int messageType = message.type;

        // In each case below, a null convertView gets a new holder. Otherwise the holder is read
        // back from the view's tag and cast to the type that case expects. The cast holds because
        // ListView only hands back a convertView that was made for the same view type.
        MessageHolder holder = null;
        // A type with no case of its own, such as a raw message type of 4, 22 or 23, is shown by
        // the default text row with its content.
        switch (getItemViewType(position)) {
            case 0:
                if (convertView == null)
                    holder = new DateHeaderHolder(inflater);
                else
                    holder = (DateHeaderHolder) convertView.getTag();
                break;
            case 1:
                if (convertView == null)
                    holder = new SendMessageViewHolder(context, inflater);
                else
                    holder = (SendMessageViewHolder) convertView.getTag();
                // The resend listener is set again on every bind, not only when the holder is
                // created, because a recycled row would otherwise call back with the message and
                // position of the row it showed before.
                holder.getResendButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnMessageActionListener) context).onContentClick(message, position);
                    }
                });
                break;
            case 2:
                if (convertView == null)
                    holder = new ReceiveMessageViewHolder(context, inflater);
                else
                    holder = (ReceiveMessageViewHolder) convertView.getTag();
                break;
            case 3:
                if (convertView == null)
                    holder = new SendPhotoRow(context, inflater);
                else
                    holder = (SendPhotoRow) convertView.getTag();
                // Resend on sent photo rows is reported through onFileClick, and the unflagged
                // variant in case 28 does the same.
                holder.getResendButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnMessageActionListener) context).onFileClick(message, position);
                    }
                });
                break;
            case 5:
                if (convertView == null)
                    holder = new LocationSentView(context, inflater);
                else
                    holder = (LocationSentView) convertView.getTag();
                // Location rows report resend through onResendLocationClick, and case 32 mirrors
                // this for the unflagged variant.
                holder.getResendButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnMessageActionListener) context).onResendLocationClick(message, position);
                    }
                });
                break;
            case 6:
                if (convertView == null)
                    holder = new LocationReceivedView(context, inflater);
                else
                    holder = (LocationReceivedView) convertView.getTag();
                break;
            case 7:
                if (convertView == null)
                    holder = new AudioSentRow(context, inflater);
                else
                    holder = (AudioSentRow) convertView.getTag();
                // Sent audio rows report resend through onVoiceClick, as does AudioSentHolder in
                // case 30.
                holder.getResendButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnMessageActionListener) context).onVoiceClick(message, position);
                    }
                });
                break;
            case 8:
            // Types 8 and 12 share the AudioToHolder row and its recycling pool.
            case 12:
                if (convertView == null)
                    holder = new AudioToHolder(context, inflater);
                else
                    holder = (AudioToHolder) convertView.getTag();
                break;
            case 9:
                if (convertView == null)
                    holder = new StickerSendRow(inflater);
                else
                    holder = (StickerSendRow) convertView.getTag();
                // The sticker row's resend button reports through onCardClick, which no other case
                // uses.
                holder.getResendButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnMessageActionListener) context).onCardClick(message, position);
                    }
                });
                break;
            case 10:
                if (convertView == null)
                    holder = new StickerToHolder(inflater);
                else
                    holder = (StickerToHolder) convertView.getTag();
                break;
            case 11:
                if (convertView == null)
                    holder = new PhotoRowTo(context, inflater);
                else
                    holder = (PhotoRowTo) convertView.getTag();
                break;
            case 13:
                if (convertView == null)
                    holder = new NotifyViewHolder(inflater);
                else
                    holder = (NotifyViewHolder) convertView.getTag();
                break;
            case 14:
                if (convertView == null)
                    holder = new FileSendRow(context, inflater);
                else
                    holder = (FileSendRow) convertView.getTag();
                // File rows report resend through onImageClick, and SentFileRow in case 34 does
                // the same.
                holder.getResendButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnMessageActionListener) context).onImageClick(message, position);
                    }
                });
                break;
            case 15:
                if (convertView == null)
                    holder = new ReceivedFileRow(context, inflater);
                else
                    holder = (ReceivedFileRow) convertView.getTag();
                break;
            case 16:
                if (convertView == null)
                    holder = new CallToRow(inflater);
                else
                    holder = (CallToRow) convertView.getTag();
                break;
            case 17:
                if (convertView == null)
                    holder = new CallSendHolder(inflater);
                else
                    holder = (CallSendHolder) convertView.getTag();
                break;
            case 18:
                if (convertView == null)
                    holder = new SendMessageAltViewHolder(context, inflater);
                else
                    holder = (SendMessageAltViewHolder) convertView.getTag();
                holder.getResendButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnMessageActionListener) context).onContentClick(message, position);
                    }
                });
                break;
            case 19:
                if (convertView == null)
                    holder = new AzStackMessageToRow(context, inflater);
                else
                    holder = (AzStackMessageToRow) convertView.getTag();
                break;
            // This holder is reached only by a flagged type 20, because the unflagged type 20 maps
            // to 36 and gets CallSentRow.
            case 20:
                if (convertView == null)
                    holder = new CallSendContextHolder(context, inflater);
                else
                    holder = (CallSendContextHolder) convertView.getTag();
                break;
            case 21:
                if (convertView == null)
                    holder = new ReadUnreadRow(inflater);
                else
                    holder = (ReadUnreadRow) convertView.getTag();
                break;

            //not last
            case 24:
                if (convertView == null)
                    holder = new SendMessageNotLastViewHolder(context, inflater);
                else
                    holder = (SendMessageNotLastViewHolder) convertView.getTag();
                holder.getResendButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnMessageActionListener) context).onContentClick(message, position);
                    }
                });
                break;
            case 25:
                if (convertView == null)
                    holder = new SendMessageAltNotLastViewHolder(context, inflater);
                else
                    holder = (SendMessageAltNotLastViewHolder) convertView.getTag();
                holder.getResendButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnMessageActionListener) context).onContentClick(message, position);
                    }
                });
                break;
            case 26:
                if (convertView == null)
                    holder = new TextMessageRow(context, inflater);
                else
                    holder = (TextMessageRow) convertView.getTag();
                break;
            case 27:
                if (convertView == null)
                    holder = new AzStackMessageToNotLastRow(context, inflater);
                else
                    holder = (AzStackMessageToNotLastRow) convertView.getTag();
                break;
            case 28:
                if (convertView == null)
                    holder = new SendPhotoNotLastRow(context, inflater);
                else
                    holder = (SendPhotoNotLastRow) convertView.getTag();
                holder.getResendButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnMessageActionListener) context).onFileClick(message, position);
                    }
                });
                break;
            case 29:
                if (convertView == null)
                    holder = new PhotoRowToNotLast(context, inflater);
                else
                    holder = (PhotoRowToNotLast) convertView.getTag();
                break;
            case 30:
                if (convertView == null)
                    holder = new AudioSentHolder(context, inflater);
                else
                    holder = (AudioSentHolder) convertView.getTag();
                holder.getResendButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnMessageActionListener) context).onVoiceClick(message, position);
                    }
                });
                break;
            case 31:
                if (convertView == null)
                    holder = new AudioToNotLastHolder(context, inflater);
                else
                    holder = (AudioToNotLastHolder) convertView.getTag();
                break;
            case 32:
                if (convertView == null)
                    holder = new LocationSentNotLastView(context, inflater);
                else
                    holder = (LocationSentNotLastView) convertView.getTag();
                holder.getResendButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnMessageActionListener) context).onResendLocationClick(message, position);
                    }
                });
                break;
            case 33:
                if (convertView == null)
                    holder = new LocationReceivedNotLastView(context, inflater);
                else
                    holder = (LocationReceivedNotLastView) convertView.getTag();
                break;
            case 34:
                if (convertView == null)
                    holder = new SentFileRow(context, inflater);
                else
                    holder = (SentFileRow) convertView.getTag();
                holder.getResendButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnMessageActionListener) context).onImageClick(message, position);
                    }
                });
                break;
            case 35:
                if (convertView == null)
                    holder = new FileReceivedView(context, inflater);
                else
                    holder = (FileReceivedView) convertView.getTag();
                break;
            case 36:
                if (convertView == null)
                    holder = new CallSentRow(inflater);
                else
                    holder = (CallSentRow) convertView.getTag();
                break;
            case 37:
                if (convertView == null)
                    holder = new CallToNotLastRow(inflater);
                else
                    holder = (CallToNotLastRow) convertView.getTag();
                break;
            // Reached by any view type without a case of its own. Unlike case 1, which uses the
            // same holder class, no resend listener is set here.
            default:
                if (convertView == null)
                    holder = new SendMessageViewHolder(context, inflater);
                else
                    holder = (SendMessageViewHolder) convertView.getTag();
                break;
        }
        // bind runs before everything below, so the listeners, background, tint and visibility set
        // afterwards are applied on top of whatever bind set on the row.
        holder.bind(message);
        // Raw types 0 and 21 are skipped, but the handler still returns true, so a long press on
        // those rows is consumed without a callback. message.duration is passed as the second
        // argument, which the interface names fileSize.
        holder.getView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (message.type != 0 && message.type != 21) {
                    ((OnMessageActionListener) context).onItemLongClick(position, message.duration);
                }

                return true;
            }
        });

        // This only reports the position to the host. selectedItems changes only through
        // toggleSelection and clearSelection, not here.
        holder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message.type != 0 && message.type != 21) {
                    ((OnSelectionChangedListener) context).onSelectionChanged(position);
                }
            }
        });

        // A holder may return null here, so the content listeners and the bubble tint further down
        // are applied only to rows that have a content view.
        View contentView = holder.getContentView();
        if (contentView != null) {
            contentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (message.type != 0 && message.type != 21) {
                        ((OnMessageActionListener) context).onItemLongClick(position, message.duration);
                    }

                    return true;
                }
            });

            // The tap-to-select listener is attached only while some position is selected, so
            // outside of selection mode a tap on the content view keeps whatever handling the
            // holder gave it.
            if (selectedItems.size() > 0) {
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (message.type != 0 && message.type != 21) {
                            ((OnSelectionChangedListener) context).onSelectionChanged(position);
                        }
                    }
                });
            }
        }

        // Same handling as contentView above, applied to the holder's message view when it has
        // one.
        View messageView = holder.getMessageView();
        if (messageView != null) {
            messageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (message.type != 0 && message.type != 21) {
                        ((OnMessageActionListener) context).onItemLongClick(position, message.duration);
                    }

                    return true;
                }
            });

            if (selectedItems.size() > 0) {
                messageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (message.type != 0 && message.type != 21) {
                            ((OnSelectionChangedListener) context).onSelectionChanged(position);
                        }
                    }
                });
            }
        }

        // Selected rows get the azstack_item_selected colour. Every other row gets 0, which is
        // fully transparent, so a recycled row that was selected before loses its highlight.
        holder.getView().setBackgroundColor(selectedItems.get(position) ? context.getResources().getColor(R.color.azstack_item_selected) : 0);
        // These checks use the raw message type, so rows of type 13 or 21 keep their untinted
        // background and the long-press listener set earlier.
        if (contentView != null && messageType != 13 && messageType != 21) {
            // A senderId equal to AppState.currentUserId gets the sent bubble colour. Any
            // other sender gets the "to" colour. The colour is multiplied into the existing
            // background drawable.
            if (message.senderId == AppState.currentUserId) {
                // MULTIPLY blends the configured bubble colour into the drawable's own colours
                // instead of replacing it. The null check covers content views that have no
                // background.
                if(contentView.getBackground()!=null) contentView.getBackground().setColorFilter(VStackUIOptions.getInstance(context).getBubbleSentColor(), PorterDuff.Mode.MULTIPLY);
            } else {
                if(contentView.getBackground()!=null) contentView.getBackground().setColorFilter(VStackUIOptions.getInstance(context).getBubbleToColor(), PorterDuff.Mode.MULTIPLY);
            }

            // For rows other than types 13 and 21, this replaces the long-press listener set above
            // on contentView. It has no type check, and it returns true, so the long press is
            // consumed.
            contentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((OnMessageActionListener) context).onItemLongClick(position, message.duration);
                    return true;
                }
            });
        }

        // The avatar starts INVISIBLE so that a recycled row never keeps the previous row's state.
        // If CODE_TYPE is neither 0 nor 1, it stays invisible.
        ImageView imgAvatarView = holder.getAvatarView();
        if (imgAvatarView != null) {
            imgAvatarView.setVisibility(View.INVISIBLE);
            // In this mode the avatar goes on the last message of a run from one sender. For
            // example, with senders 7, 7 and 9 and equal width, position 0 is followed by sender 7
            // and stays INVISIBLE, while position 1 is followed by sender 9 and shows sender 7's
            // avatar.
            if(VStackOptions.CODE_TYPE==0) {
                boolean showAvatar = false;
                // Messages from the current user get GONE, which also frees the avatar's space,
                // and they skip every lookup below.
                if (message.senderId == AppState.currentUserId) {
                    imgAvatarView.setVisibility(View.GONE);
                } else {
                    imgAvatarView.setVisibility(View.VISIBLE);
                    showAvatar = true;
                }

                if (showAvatar) {
                    // The last position has no next message, so it is handled by the branch that
                    // checks position == messages.size() - 1.
                    if (position < messages.size() - 1) {
                        IMMessage nextMsg = messages.get(position + 1);
                        if (nextMsg != null) {
                            if (nextMsg.senderId != message.senderId) {
                                // Direction 1 looks up the contact by senderId. The branch below
                                // uses message.width instead for directions 2, 3 and 4.
                                if (message.direction == 1) {
                                    int senderId = message.senderId;
                                    AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
                                    AzStackUtils.displayContactAvatar(context, contact, imgAvatarView);
                                    imgAvatarView.setVisibility(View.VISIBLE);
                                } else if (message.direction == 3 || message.direction == 2 || message.direction == 4) {
                                    // For directions 2, 3 and 4, the avatar is looked up by
                                    // message.width rather than senderId. The exception is a
                                    // sender equal to AppState.currentUserId.
                                    int groupId = message.width;
                                    int senderId = groupId;
                                    if (message.senderId == AppState.currentUserId) senderId = message.senderId;
                                    AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
                                    AzStackUtils.displayContactAvatar(context, contact, imgAvatarView);
                                    imgAvatarView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Here the next message has the same sender, so the run only ends
                                // if width changes. An equal width hides the avatar, keeping one
                                // avatar per run of the same sender and width.
                                if (nextMsg.width != message.width) {
                                    int groupId = message.width;
                                    int senderId = groupId;
                                    if (message.senderId == AppState.currentUserId) senderId = message.senderId;
                                    AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
                                    AzStackUtils.displayContactAvatar(context, contact, imgAvatarView);
                                    imgAvatarView.setVisibility(View.VISIBLE);
                                }else{
                                    imgAvatarView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }else if (position == messages.size() - 1) {
                        if (message.direction == 1) {
                            int senderId = message.senderId;
                            AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
                            AzStackUtils.displayContactAvatar(context, contact, imgAvatarView);
                            imgAvatarView.setVisibility(View.VISIBLE);
                        } else if (message.direction == 3 || message.direction == 2 || message.direction == 4) {
                            int groupId = message.width;
                            int senderId = groupId;
                            if (message.senderId == AppState.currentUserId) senderId = message.senderId;
                            AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
                            AzStackUtils.displayContactAvatar(context, contact, imgAvatarView);
                            imgAvatarView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }else if(VStackOptions.CODE_TYPE == 1) {
                if (messageType != 2 && messageType != 19 && messageType != 1 && messageType != 18) {
                    imgAvatarView.setVisibility(View.VISIBLE);
                    AzContact contact;
                    if (message.direction == 1) {
                        contact = ContactIdCache.getInstance().getContactById(message.senderId);
                        AzStackUtils.displayContactAvatar(context, contact, imgAvatarView);
                    } else if (message.direction == 3 || message.direction == 2 || message.direction == 4) {
                        int groupId = message.width;
                        int senderId = groupId;
                        if (message.senderId == AppState.currentUserId) senderId = message.senderId;
                        contact = ContactIdCache.getInstance().getContactById(senderId);
                        // If the cached contact has no display name, it is reloaded through
                        // AppState.contactDao.
                        if (contact.getDisplayName() == null || contact.getDisplayName().length() == 0){
                            contact = AppState.contactDao.getContact(senderId);
                        }
                        AzStackUtils.displayContactAvatar(context, contact, imgAvatarView);
                    }
                } else if (position > 0) {
                    IMMessage preMsg = messages.get(position - 1);
                    // A previous message of type 13, or a null one, counts as a break in the run,
                    // so the current message shows its avatar as if it started a new run.
                    if (preMsg != null && preMsg.type != 13) {
                        if (preMsg.senderId != message.senderId) {
                            if (message.direction == 1) {
                                AzContact contact = ContactIdCache.getInstance().getContactById(message.senderId);
                                AzStackUtils.displayContactAvatar(context, contact, imgAvatarView);
                                imgAvatarView.setVisibility(View.VISIBLE);
                            } else if (message.direction == 3 || message.direction == 2 || message.direction == 4) {
                                int groupId = message.width;
                                int senderId = groupId;
                                if (message.senderId == AppState.currentUserId) senderId = message.senderId;
                                AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
                                AzStackUtils.displayContactAvatar(context, contact, imgAvatarView);
                                imgAvatarView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Same sender and same width as the previous message means the run
                            // continues, so the avatar is GONE here, not INVISIBLE, and frees its
                            // space.
                            if (preMsg.width == message.width) {
                                imgAvatarView.setVisibility(View.GONE);
                            } else {
                                int groupId = message.width;
                                int senderId = groupId;
                                if (message.senderId == AppState.currentUserId) senderId = message.senderId;
                                AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
                                AzStackUtils.displayContactAvatar(context, contact, imgAvatarView);
                                imgAvatarView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (message.direction == 1) {
                            AzContact contact = ContactIdCache.getInstance().getContactById(message.senderId);
                            AzStackUtils.displayContactAvatar(context, contact, imgAvatarView);
                            imgAvatarView.setVisibility(View.VISIBLE);
                        } else if (message.direction == 3 || message.direction == 2 || message.direction == 4) {
                            int groupId = message.width;
                            int senderId = groupId;
                            if (message.senderId == AppState.currentUserId) senderId = message.senderId;
                            AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
                            if (contact.getDisplayName() == null || contact.getDisplayName().length() == 0){
                                contact = AppState.contactDao.getContact(senderId);
                            }
                            AzStackUtils.displayContactAvatar(context, contact, imgAvatarView);
                            imgAvatarView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (message.direction == 4) {
                        int groupId = message.width;
                        int senderId = groupId;
                        if (message.senderId == AppState.currentUserId) senderId = message.senderId;
                        AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
                        AzStackUtils.displayContactAvatar(context, contact, imgAvatarView);
                        imgAvatarView.setVisibility(View.VISIBLE);
                    } else {
                        imgAvatarView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // The name view follows the avatar: it is shown only while the avatar is VISIBLE and is
        // GONE otherwise. Nothing is changed when the holder lacks either view.
        final TextView tvNameTo = holder.getNameView();
        if (imgAvatarView != null && tvNameTo != null) {
            if (imgAvatarView.getVisibility() == View.VISIBLE) {
                {
                    tvNameTo.setVisibility(View.VISIBLE);
                    tvNameTo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For directions 2, 3 and 4 the click reports message.width, and for
                            // any other direction it reports senderId. Unlike the avatar lookup,
                            // there is no exception here for messages from the current user.
                            if (message.direction == 3 || message.direction == 2 || message.direction == 4) {
                                ((OnMessageActionListener) context).onContactClick(message.width);
                            } else {
                                ((OnMessageActionListener) context).onContactClick(message.senderId);
                            }
                        }
                    });

                    // The avatar gets the same contact callback as the name, so tapping either one
                    // opens the same contact.
                    imgAvatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (message.direction == 3 || message.direction == 2 || message.direction == 4) {
                                ((OnMessageActionListener) context).onContactClick(message.width);
                            } else {
                                ((OnMessageActionListener) context).onContactClick(message.senderId);
                            }
                        }
                    });
                }

            } else {
                tvNameTo.setVisibility(View.GONE);
            }
        }

        // The checkbox is hidden on every bind, so selection is shown only through the background
        // colour set above.
        CheckBox selectBox = holder.getSelectBox();
        if (selectBox != null) {
            selectBox.setVisibility(View.GONE);
        }
        // The holder's view is returned, and the ListView may later pass it back as convertView,
        // where getTag is expected to give back this same holder type.
        return holder.getView();
    }

    /**
     * Implemented by the hosting Context. It receives the adapter position of a tapped row, except
     * for rows of raw type 0 or 21.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int position);
    }

    /**
     * Also implemented by the hosting Context. onItemLongClick receives message.duration as its
     * second argument, and onContactClick receives either message.width or senderId depending on
     * the message's direction.
     */
    public interface OnMessageActionListener {
        void onItemLongClick(int position, int fileSize);
        void onContentClick(IMMessage message, int position);
        void onContactClick(int contactId);
        void onFileClick(IMMessage message, int position);
        void onImageClick(IMMessage message, int position);
        void onVoiceClick(IMMessage message, int position);
        void onCardClick(IMMessage message, int position);
        void onResendLocationClick(IMMessage message, int position);
    }
}
