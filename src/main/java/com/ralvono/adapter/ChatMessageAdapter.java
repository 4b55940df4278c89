/*
 * Turns a list of IMMessage into chat rows, choosing a MessageHolder subclass by message type,
 * binding it, and sending resend, long-press, name and avatar clicks to the
 * OnMessageActionListener given at construction. Selected rows are tracked by position in
 * selectedItems and shown as a background colour, and toggleSelection and clearSelection redraw
 * the list. Whether an avatar shows, and for which contact, depends on VStackOptions.CODE_TYPE,
 * the message direction, the sender and the neighbouring message. Contacts are resolved through
 * ContactIdCache and, in some cases, AppState.contactDao.
 */
package com.ralvono.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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
import com.ralvono.view.message.AudioSentRow;
import com.ralvono.view.message.AudioToHolder;
import com.ralvono.view.message.AzStackMessageToRow;
import com.ralvono.view.message.CallSendContextHolder;
import com.ralvono.view.message.CallSendHolder;
import com.ralvono.view.message.CallToRow;
import com.ralvono.view.message.DateHeaderHolder;
import com.ralvono.view.message.FileSendRow;
import com.ralvono.view.message.LocationReceivedView;
import com.ralvono.view.message.LocationSentView;
import com.ralvono.view.message.MessageHolder;
import com.ralvono.view.message.NotifyViewHolder;
import com.ralvono.view.message.PhotoRowTo;
import com.ralvono.view.message.ReadUnreadRow;
import com.ralvono.view.message.ReceiveMessageViewHolder;
import com.ralvono.view.message.ReceivedFileRow;
import com.ralvono.view.message.SendMessageAltViewHolder;
import com.ralvono.view.message.SendMessageViewHolder;
import com.ralvono.view.message.SendPhotoRow;
import com.ralvono.view.message.StickerSendRow;
import com.ralvono.view.message.StickerToHolder;

import java.util.List;

@SuppressLint("UseValueOf")
public final class ChatMessageAdapter extends BaseAdapter {

	/**
	 * Row callbacks mostly pass the message and its adapter position. A long press passes the
	 * position and the message's duration instead, and an avatar click passes only a contact id.
	 */
	public interface OnMessageActionListener {
		void onItemLongClick(int position, int length);

		void onMessageClick(IMMessage message, int position);

		void onRetryClick(IMMessage message, int position);

		void onFileClick(IMMessage message, int position);

		void onImageClick(IMMessage message, int position);

		void onLinkClick(IMMessage message, int position);

		void onVoiceClick(IMMessage message, int position);

		void onAvatarClick(int toId);
	}

	private Context context;
	private LayoutInflater inflater;
	private List<IMMessage> messages;

	/**
	 * Keys are list positions, not message ids, and only selected positions are stored, since
	 * deselecting deletes the key rather than storing false.
	 */
	public SparseBooleanArray selectedItems;

	private OnMessageActionListener listener;

	public ChatMessageAdapter(Context context, List<IMMessage> messages,
			OnMessageActionListener listener) {
		this.context = context;
		this.messages = messages;
		this.listener = listener;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.selectedItems = new SparseBooleanArray();
	}

	/**
	 * The list is stored by reference; getView, getCount and getItemViewType all read it directly.
	 */
	public void setMessages(List<IMMessage> messages) {
		this.messages = messages;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null here, while getView and getItemViewType index the list
		// without a check.
		return messages.size() > position && position >= 0 ? messages
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// ListView needs every view type to lie in 0 to 23, and getItemViewType returns the raw
		// message type, so types must stay in that range. The types getView handles run from 0 to
		// 21.
		return 24;
	}

	@Override
	public int getItemViewType(int position) {
		// Using the message type as the view type means a recycled convertView comes from a row of
		// the same type, which is what lets each case in getView cast the tag to that type's
		// holder.
		return messages.get(position).type;
	}

	public void toggleSelection(int position) {
		// SparseBooleanArray.get returns false for a missing key, so the first toggle selects.
		// Example: toggling position 4 twice first puts key 4 and then deletes it.
		boolean selectChat = !selectedItems.get(position);
		if (selectChat) {
			selectedItems.put(position, selectChat);
		} else {
			selectedItems.delete(position);
		}
		notifyDataSetChanged();
	}

	public void clearSelection() {
		// A fresh array drops every selection, and the redraw resets each visible row's background
		// to transparent.
		selectedItems = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MessageHolder holder = null;
		// The message and position are final so the click listeners created below capture this
		// row's values.
		final IMMessage message = messages.get(position);

		// Each case builds a holder for a new row or takes the one in the recycled view's tag.
		// Only sending types rebind a resend button, each to a different listener method.
		switch (message.type) {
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
			// Listeners are set again on every getView so a recycled row reports its current
			// message and position, not those of the row it last showed.
			holder.getResendButton().setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onMessageClick(message, position);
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
			holder.getResendButton().setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onRetryClick(message, position);
						}
					});
			break;
		case 5:
			if (convertView == null)
				holder = new LocationSentView(context, inflater);
			else
				holder = (LocationSentView) convertView.getTag();
			holder.getResendButton().setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onVoiceClick(message, position);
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
			holder.getResendButton().setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onImageClick(message, position);
						}
					});
			break;
		case 8:
		// Types 8 and 12 share AudioToHolder but remain separate view types, so each recycles only
		// among rows of its own type.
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
			holder.getResendButton().setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onLinkClick(message, position);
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
			holder.getResendButton().setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onFileClick(message, position);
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
			holder.getResendButton().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onMessageClick(message, position);
				}
			});
			break;
		case 19:
			if (convertView == null)
				holder = new AzStackMessageToRow(context, inflater);
			else
				holder = (AzStackMessageToRow) convertView.getTag();
			break;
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
		default:
			if (convertView == null)
				holder = new SendMessageViewHolder(context, inflater);
			else
				holder = (SendMessageViewHolder) convertView.getTag();
			holder.bind(message);
			break;
		}
		// Every type is bound here before the listeners, background, avatar and name settings
		// below are applied.
		holder.bind(message);
		// The row's long press is consumed for every type but reported only when the type is
		// neither 0 (date header) nor 21 (read/unread row).
		holder.getView().setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (message.type != 0 && message.type != 21) {
					listener.onItemLongClick(position, message.duration);
				}
				return true;
			}
		});
		View contentView = holder.getContentView();
		if (contentView != null) {
			contentView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (message.type != 0 && message.type != 21) {
						listener.onItemLongClick(position, message.duration);
					}
					return true;
				}
			});
		}
		View messageView = holder.getMessageView();
		if (messageView != null) {
			messageView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (message.type != 0 && message.type != 21) {
						listener.onItemLongClick(position, message.duration);
					}
					return true;
				}
			});
		}
		// The background is set on each bind so a recycled row drops another position's highlight.
		// Selected positions get the selected colour and all others are transparent.
		holder.getView().setBackgroundColor(
				selectedItems.get(position) ? context.getResources().getColor(
						R.color.azstack_item_selected) : Color.TRANSPARENT);
		// Types 13 and 21 keep their background untinted and keep the filtered long-press listener
		// set above.
		if (contentView != null && (message.type != 13 && message.type != 21)) {
			// A senderId equal to AppState.currentUserId gets the sent-bubble tint, and every
			// other sender gets the to-bubble tint. MULTIPLY darkens the drawable's own colours by
			// the tint.
			if (message.senderId == AppState.currentUserId) {
				if (contentView.getBackground() != null) {
					contentView.getBackground().setColorFilter(
							VStackUIOptions.getInstance(context)
									.getBubbleSentColor(),
							PorterDuff.Mode.MULTIPLY);
				}
			} else {
				if (contentView.getBackground() != null) {
					contentView.getBackground().setColorFilter(
							VStackUIOptions.getInstance(context)
									.getBubbleToColor(),
							PorterDuff.Mode.MULTIPLY);
				}
			}
			// This replaces the content-view listener set above. It reports for every type that
			// reaches here, type 0 included, and returns true, so the long press is consumed.
			contentView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					listener.onItemLongClick(position, message.duration);
					return true;
				}
			});
		}
		// Assigned only in the CODE_TYPE 0 branch, which is its only reader.
		boolean lastRequestFromOther;
		ImageView avatarView = holder.getAvatarView();
		if (avatarView != null) {
			// INVISIBLE keeps the avatar's space. If CODE_TYPE is neither 0 nor 1, the avatar
			// stays invisible and nameView is hidden further down.
			avatarView.setVisibility(View.INVISIBLE);
			// Mode 0 shows another sender's avatar on the last message of a run, judged by looking
			// at the next message.
			if (VStackOptions.CODE_TYPE == 0) {
				lastRequestFromOther = true;
				if (message.senderId == AppState.currentUserId) {
					lastRequestFromOther = false;
					// GONE removes the slot entirely for the current user's own messages.
					avatarView.setVisibility(View.GONE);
				} else {
					avatarView.setVisibility(View.VISIBLE);
				}
				if (lastRequestFromOther) {
					if (position < messages.size() - 1) {
						IMMessage nextMessage = messages.get(position + 1);
						if (nextMessage != null) {
							// set visible if last message from other
							if (nextMessage.senderId != message.senderId) {
								// Direction 1 looks up the avatar by senderId, and directions 2 to
								// 4 by the width-based id. Any other direction leaves the avatar
								// visible, as set above, without loading an image for this
								// message.
								if (message.direction == 1) {
									int to = message.senderId;
									AzContact sender = ContactIdCache.getInstance()
											.getContactById(to);
									AzStackUtils.displayContactAvatar(context, sender,
											avatarView);
									avatarView.setVisibility(View.VISIBLE);
								} else if (message.direction == 3
										|| message.direction == 2
										|| message.direction == 4) {
									// The contact id for directions 2-4 is width, or 0 when width
									// is 0, replaced by senderId when senderId equals
									// AppState.currentUserId. Example: width 57, senderId 12
									// and currentUserId 12 give 12; currentUserId 9
									// gives 57.
									int to = 0;
									if (message.width != 0) {
										to = message.width;
									}
									// In this branch senderId never equals currentUserId, so
									// the id stays width. The same holds for the two like checks
									// below.
									if (message.senderId == AppState.currentUserId) {
										to = message.senderId;
									}
									AzContact sender = ContactIdCache.getInstance()
											.getContactById(to);
									AzStackUtils.displayContactAvatar(context, sender,
											avatarView);
									avatarView.setVisibility(View.VISIBLE);
								}
							} else {
								// Same sender as the next message but a different width still ends
								// a run. Example: next width 57 and this width 60 show contact
								// 60's avatar, while equal widths hide it as INVISIBLE, keeping
								// its space.
								if (nextMessage.width != message.width) {
									int to = 0;
									if (message.width != 0) {
										to = message.width;
									}
									if (message.senderId == AppState.currentUserId) {
										to = message.senderId;
									}
									AzContact sender = ContactIdCache.getInstance()
											.getContactById(to);
									AzStackUtils.displayContactAvatar(context, sender,
											avatarView);
									avatarView.setVisibility(View.VISIBLE);
								} else {
									avatarView.setVisibility(View.INVISIBLE);
								}
							}
						}
					} else {
						// The last row always closes a run, so directions 1 to 4 load and show the
						// avatar with no neighbour check.
						if (position == messages.size() - 1) {
							if (message.direction == 1) {
								int to = message.senderId;
								AzContact sender = ContactIdCache.getInstance()
										.getContactById(to);
								AzStackUtils.displayContactAvatar(context, sender,
										avatarView);
								avatarView.setVisibility(View.VISIBLE);
							} else if (message.direction == 3
									|| message.direction == 2
									|| message.direction == 4) {
								int to = 0;
								if (message.width != 0) {
									to = message.width;
								}
								if (message.senderId == AppState.currentUserId) {
									to = message.senderId;
								}
								AzContact sender = ContactIdCache.getInstance()
										.getContactById(to);
								AzStackUtils.displayContactAvatar(context, sender,
										avatarView);
								avatarView.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			} else if (VStackOptions.CODE_TYPE == 1) {
				// Mode 1 looks at the previous message instead, so the avatar marks the first
				// message of a run. This applies only to types 1, 2, 18 and 19, the text-message
				// holders in the switch.
				if (message.type == 2
						|| message.type == 19
						|| message.type == 1
						|| message.type == 18) {
					if (position > 0) {
						IMMessage prevMessage = messages.get(position - 1);
						// A previous notice row of type 13 counts as a break, so the next message
						// shows its avatar again.
						if (prevMessage != null && prevMessage.type != 13) {
							if (prevMessage.senderId != message.senderId) {
								if (message.direction == 1) {
									int to = message.senderId;
									AzContact sender = ContactIdCache
											.getInstance().getContactById(
													to);
									AzStackUtils.displayContactAvatar(context,
											sender, avatarView);
									avatarView.setVisibility(View.VISIBLE);
								} else if (message.direction == 3
										|| message.direction == 2
										|| message.direction == 4) {
									int to = 0;
									if (message.width != 0) {
										to = message.width;
									}
									if (message.senderId == AppState.currentUserId) {
										to = message.senderId;
									}
									AzContact sender = ContactIdCache
											.getInstance().getContactById(
													to);
									AzStackUtils.displayContactAvatar(context,
											sender, avatarView);
									avatarView.setVisibility(View.VISIBLE);
								}
							} else {
								// Same sender and same width as the previous message collapse the
								// avatar with GONE, unlike the INVISIBLE used in mode 0.
								if (prevMessage.width == message.width) {
									avatarView.setVisibility(View.GONE);
								} else {
									int to = 0;
									if (message.width != 0) {
										to = message.width;
									}
									if (message.senderId == AppState.currentUserId) {
										to = message.senderId;
									}
									AzContact sender = ContactIdCache
											.getInstance().getContactById(
													to);
									AzStackUtils.displayContactAvatar(context,
											sender, avatarView);
									avatarView.setVisibility(View.VISIBLE);
								}
							}
						} else {
							// no previous message, or it is a notice row
							if (message.direction == 1) {
								int to = message.senderId;
								AzContact sender = ContactIdCache.getInstance()
										.getContactById(to);
								AzStackUtils.displayContactAvatar(context, sender,
										avatarView);
								avatarView.setVisibility(View.VISIBLE);
							} else if (message.direction == 3
									|| message.direction == 2
									|| message.direction == 4) {
								int to = 0;
								if (message.width != 0) {
									to = message.width;
								}
								if (message.senderId == AppState.currentUserId) {
									to = message.senderId;
								}
								AzContact sender = ContactIdCache.getInstance()
										.getContactById(to);
								// An empty or null cached display name triggers a fallback lookup
								// through AppState.contactDao. The cached contact is dereferenced
								// first, so the cache must return one for this id.
								if (sender.getDisplayName() == null
										|| sender.getDisplayName().length() == 0) {
									sender = AppState.contactDao
											.getContact(to);
								}
								AzStackUtils.displayContactAvatar(context, sender,
										avatarView);
								avatarView.setVisibility(View.VISIBLE);
							}
						}
					} else {
						// At position 0, direction 4 loads the width-based avatar. Every other
						// direction is made visible without loading an image.
						if (message.direction == 4) {
							int to = 0;
							if (message.width != 0) {
								to = message.width;
							}
							if (message.senderId == AppState.currentUserId) {
								to = message.senderId;
							}
							AzContact sender = ContactIdCache.getInstance()
									.getContactById(to);
							AzStackUtils.displayContactAvatar(context, sender,
									avatarView);
							avatarView.setVisibility(View.VISIBLE);
						} else {
							avatarView.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// message type is not one of 1, 2, 18, 19
					avatarView.setVisibility(View.VISIBLE);
					// Non-text types in mode 1 always show the avatar slot, but load an image only
					// for directions 1 to 4.
					AzContact sender;
					if (message.direction == 1) {
						int to = message.senderId;
						sender = ContactIdCache.getInstance().getContactById(to);
						AzStackUtils.displayContactAvatar(context, sender, avatarView);
					} else if (message.direction == 3
							|| message.direction == 2
							|| message.direction == 4) {
						int to = 0;
						if (message.width != 0) {
							to = message.width;
						}
						if (message.senderId == AppState.currentUserId) {
							to = message.senderId;
						}
						sender = ContactIdCache.getInstance().getContactById(to);
						if (sender.getDisplayName() == null
								|| sender.getDisplayName().length() == 0) {
							sender = AppState.contactDao.getContact(to);
						}
						AzStackUtils.displayContactAvatar(context, sender, avatarView);
					}
				}
			}
		}
		TextView nameView = holder.getNameView();
		// The name follows the avatar: it is shown with click listeners when the avatar is visible
		// and removed when the avatar is INVISIBLE or GONE.
		if (avatarView != null && nameView != null) {
			if (avatarView.getVisibility() == View.VISIBLE) {
				nameView.setVisibility(View.VISIBLE);
				nameView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reports width for directions 2-4 and senderId otherwise. Unlike the
						// avatar lookup, currentUserId plays no part here.
						if (message.direction == 3
								|| message.direction == 2
								|| message.direction == 4) {
							listener.onAvatarClick(message.width);
						} else {
							listener.onAvatarClick(message.senderId);
						}
					}
				});
				avatarView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (message.direction == 3
								|| message.direction == 2
								|| message.direction == 4) {
							listener.onAvatarClick(message.width);
						} else {
							listener.onAvatarClick(message.senderId);
						}
					}
				});
			} else {
				nameView.setVisibility(View.GONE);
			}
		}
		// The select box is hidden on every row whatever selectedItems holds, so selection shows
		// only through the background colour.
		CheckBox selectBox = holder.getSelectBox();
		if (selectBox != null) {
			selectBox.setVisibility(View.GONE);
		}
		return holder.getView();
	}
}
