package com.drasabex.mdtext.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.RsaCipher;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.managers.VisualizeActivity;
import com.drasabex.mdtext.models.chat.Message;
import com.drasabex.mdtext.models.chat.Read;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter that handles chat items
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
	// Messages in the chat list
	private List<Message> messages;
	// Session manager instance
	private SessionManager session;
	// Internal preferences
	private SharedPreferences preferences;
	// Current room identifier
	private int id_sala;
	// Current activity
	private Activity activity;

	/**
	 * Initializes adapter class members
	 * @param messages List of chat messages
	 * @param activity Current activity
	 * @param id_sala Current room where item was selected
	 */
	public MessageAdapter(List<Message> messages,
	                       Activity activity,
	                       int id_sala) {
		// Copies the list, so later changes to the caller's list don't change what the adapter
		// shows.
		this.messages = new ArrayList<>(messages);
		this.activity = activity;
		this.id_sala = id_sala;
		this.session = SessionManager.getInstance();
		// Read on every bind for the chat text size.
		this.preferences = activity.getSharedPreferences(AppConstants.getPreferencesName(),
				Context.MODE_PRIVATE);
	}
	
	/**
	 * Gets elements in the adapter
	 * @return Array list whose elements are the same as in the adapter
	 */
	public ArrayList<Message> getMessages() {
		// Returns a copy, so callers can't change the adapter's list without going through its
		// notify calls.
		return new ArrayList<>(messages);
	}

	/**
	 * Sets messages in the adapter
	 * @param messages New messages for the adapter
	 */
	public void setMessages(List<Message> messages) {
		// Copies the new list and redraws every row.
		this.messages = new ArrayList<>(messages);
		notifyDataSetChanged();
	}

	/**
	 * Removes a message from adapter given an position within the list
	 * @param index Index in a message group
	 * @return Message that was removed from the queue
	 */
	public Message removeMessage(int index) {
		// The index must be within the list. The row is removed before the adapter is notified,
		// and the removed message is returned so it can be put back with insertMessage at the same
		// index.
		Message message = messages.remove(index);
		notifyItemRemoved(index);
		return message;
	}

	/**
	 * Inserts a message in the adapter
	 * @param index Index in a message group
	 * @param message Message to be inserted
	 */
	public void insertMessage(int index, Message message) {
		// The index may equal the list size, which appends the message.
		messages.add(index, message);
		notifyItemInserted(index);
	}
	
	/**
	 * Inflates and instantiates the ViewHolder for this adapter
	 * @param parent Parent view associated with the inflater
	 * @param viewType Used to define the inflater layout
	 * @return Message view holder
	 */
	@Override
	public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
	
	/**
	 * Inflates and instantiates holder
	 * @param parent Parent view associated with the inflater
	 * @param viewType Used to define the inflater layout
	 * @return Holder with established context
	 */
	public MessageViewHolder createHolder(ViewGroup parent, int viewType) {
		// View type 1 (own message) uses the right-side layout. Any other type uses the left one.
		int layout = viewType == 1 ? R.layout.item_message_right : R.layout.item_message_left;
		View view = LayoutInflater.from(parent.getContext())
				.inflate(layout, parent, false);
		return new MessageViewHolder(view);
	}
	
	/**
	 * Binds holder to associate data to a view
	 * @param holder Holder with new context
	 * @param position Position as in the adapter
	 */
	@Override
	public void onBindViewHolder(final MessageViewHolder holder, int position) {
		bindHolder(holder, position);
	}
	
	/**
	 * Binds holder to associate data to a view
	 * @param holder Holder with new context
	 * @param position Position as in the adapter
	 */
	public void bindHolder(final MessageViewHolder holder, final int position) {
		final Message message = messages.get(position);
		ArrayList<Read> readList = message.getLeidos();
		holder.nameView.setText(message.getUsuario());
		// Falls back to 13 when no size is stored. The int is taken as sp by TextView.setTextSize.
		holder.textView.setTextSize(preferences.getInt(AppConstants.getChatTextSizeKey(), 13));
		String readDate = "";
		// One line per reader, joined with newlines and no trailing newline, e.g. "Ana - Read your
		// message - <date>\nLuis - Read your message - <date>". No readers leaves the string empty
		// and hides the view.
		for (int index = 0; index < readList.size(); index++) {
			if (index == 0) {
				readDate += readList.get(index).getNombre() + " - " + "Read your message" + " - " +
					readList.get(index).getFecha();
			} else {
				readDate += "\n" + readList.get(index).getNombre() + " - " + "Read your message" + " - " +
					readList.get(index).getFecha();
			}
		}
		if (!readDate.isEmpty()) {
			holder.readDateView.setVisibility(View.VISIBLE);
			holder.readDateView.setText(readDate);
		} else {
			holder.readDateView.setVisibility(View.GONE);
		}
		holder.dateView.setText(message.getFecha());
		// Own message option
		String content;
		// Only own messages get the delete button and the sending/sent indicators.
		if (getItemViewType(position) == 1) {
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read at click time rather than taken from bind. Earlier
					// inserts or removals may have shifted the row.
					// A second tap while the row is being removed finds no position.
					if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
						deleteMessage(message.getId_mensaje(), id_sala, holder.getAdapterPosition());
					}
				}
			});
			// A message without a date is shown with the sending indicator and its text is used as
			// stored. Once it has a date, the text is decrypted and marked as sent.
			if (!message.getFecha().isEmpty()) {
				content = RsaCipher.decryptWithPublicKey(message.getMensaje(), MDTextApplication.getInstance().getPublicKey());
				holder.sendingView.setVisibility(View.GONE);
				holder.sentView.setVisibility(View.VISIBLE);
			} else {
				content = message.getMensaje();
				holder.sendingView.setVisibility(View.VISIBLE);
				holder.sentView.setVisibility(View.GONE);
			}
		// Received message option
		} else {
			// Received messages are always decrypted.
			content = RsaCipher.decryptWithPublicKey(message.getMensaje(), MDTextApplication.getInstance().getPublicKey());
		}
		// Show if a message is a broadcast
		if (!message.getId_listmsj().isEmpty()) {
			holder.broadcastView.setVisibility(View.VISIBLE);
		} else {
			holder.broadcastView.setVisibility(View.GONE);
		}
		// Message text with clickable links
		holder.textView.setText(content);
		// Runs after setText, since Linkify works on the text already in the view.
		Linkify.addLinks(holder.textView, Linkify.ALL);
		// Verify message absence or presence of file attachment
		if (!message.getExtension().isEmpty()) {
			if (message.getExtension().equalsIgnoreCase(".jpeg") ||
					message.getExtension().equalsIgnoreCase(".jpg") ||
					message.getExtension().equalsIgnoreCase(".png") ||
					message.getExtension().equalsIgnoreCase(".gif")) {
				holder.fileView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.image_icon));
			} else if (message.getExtension().equalsIgnoreCase(".pdf")) {
				holder.fileView
						.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.pdf_icon));
			} else if (message.getExtension().equalsIgnoreCase(".xlsx")) {
				holder.fileView
						.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.calc_icon));
			} else if (message.getExtension().equalsIgnoreCase(".docx")) {
				holder.fileView
						.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.word_icon));
			} else if (message.getExtension().equalsIgnoreCase(".pptx")) {
				holder.fileView
						.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.slide_icon));
			} else {
				holder.fileView.setImageDrawable(null);
			}
			// Attachment row
			holder.textView.setVisibility(View.GONE);
			holder.fileView.setVisibility(View.VISIBLE);
			// Tapping the attachment requests it by message id within the current room.
			holder.fileView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					downloadAttachment(message.getId_mensaje());
				}
			});
			// Message row
		} else {
			// Both branches set both views because holders are reused between text and attachment
			// rows.
			holder.fileView.setVisibility(View.GONE);
			holder.textView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Downloads chat message attachment
	 * @param id_mensaje Identifier of the message containing the attachment
	 */
	private void downloadAttachment(int id_mensaje) {
		if (session.getToken() == null) {
			Utilities.goToLogin(activity);
		} else {
			FormBody requestBody = new FormBody.Builder()
					.add("id_sala", String.valueOf(id_sala))
					.add("id_mensaje", String.valueOf(id_mensaje))
					.add("uuid", MDTextApplication.getInstance().getUuid())
					.add("token", session.getTokenText())
					.add("accion", "descargar")
					.add("key", AppConstants.getKeyApp())
					.build();
			Request request = new Request.Builder().url(AppConstants.getHttpsPrefix() +
					AppConstants.getDomainText() +
					AppConstants.getPathHandlerText() +
					"text.php")
					.post(requestBody)
					.build();
			Call call = session.newCall(request);
			call.enqueue(new Callback() {
				Handler handler = new Handler(activity.getMainLooper());

				@Override
				public void onFailure(Call call, IOException exception) {
					exception.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							session.showError(activity, 0);
						}
					});
				}

				@Override
				public void onResponse(Call call, final Response response) throws IOException {
					final int statusCode = response.code();
					if (statusCode == 200) {
						// The body is read as a string here, in the OkHttp callback, rather than
						// through the handler.
						openAttachment(response.body().string());
					} else {
						response.close();
						handler.post(new Runnable() {
							@Override
							public void run() {
								session.showError(activity, statusCode);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Opens the attachment viewer when the response status is OK
	 * @param body Body of the 200 response
	 */
	private void openAttachment(String body) {
		// The body must be JSON with a "status" field. Only "OK" (any case) opens the viewer.
		// Other statuses do nothing, and bad JSON or a missing field is only printed.
		try {
			JSONObject jsonObject = new JSONObject(body);
			String status = jsonObject.getString("status");
			if (status.equalsIgnoreCase("OK")) {
				Intent intent = new Intent(activity, VisualizeActivity.class);
				Bundle args = new Bundle();
				args.putInt("visualize", 3);
				args.putString("title", activity.getString(R.string.attach));
				args.putString("url",
						AppConstants.getHttpsPrefix() +
								AppConstants.getDomainText() +
								AppConstants.getPathHandlerText() +
								"protected.php");
				// The viewer gets the session's cookies along with the protected.php URL.
				args.putParcelableArrayList("cookies", session.getCookies());
				intent.putExtras(args);
				activity.startActivity(intent);
			}
		} catch (JSONException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Deletes a chat message
	 * @param messageId Message identifier
	 * @param roomId Room identifier where message is found
	 * @param index Position of the message in the adapter
	 */
	private void deleteMessage(int messageId, int roomId, final int index) {
		if (session.getTokenText() == null) {
			Utilities.goToLogin(activity);
		} else {
			// The row is removed before the request is sent. A failed request only shows an error
			// and doesn't put the message back.
			removeMessage(index);
			FormBody requestBody = new FormBody.Builder()
					.add("id_sala", String.valueOf(roomId))
					.add("id_mensaje", String.valueOf(messageId))
					.add("uuid", MDTextApplication.getInstance().getUuid())
					.add("token", session.getTokenText())
					.add("accion", "borrarMensajes")
					.add("key", AppConstants.getKeyApp())
					.build();
			Request request = new Request.Builder().url(AppConstants.getHttpsPrefix() +
					AppConstants.getDomainText() +
					AppConstants.getPathHandlerText() +
					"text.php")
					.post(requestBody)
					.build();
			Call call = session.newCall(request);
			call.enqueue(new Callback() {
				Handler handler = new Handler(activity.getMainLooper());
				
				@Override
				public void onFailure(Call call, IOException exception) {
					exception.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							session.showError(activity, 0);
						}
					});
				}
				
				@Override
				public void onResponse(Call call, final Response response) {
					final int statusCode = response.code();
					response.close();
					// On 200 nothing more happens, since the row is already gone.
					if (statusCode != 200) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								session.showError(activity, statusCode);
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Gets int representation of a view based on its position
	 * @param position Position within the adapter
	 * @return View identifier based on element information
	 */
	@Override
	public int getItemViewType(int position) {
		// A message is treated as the user's own when its user id equals its solicita value.
		return messages.get(position).getId_usuario() == messages.get(position).getSolicita() ? 1 : 0;
	}
	
	/**
	 * Gets number of items in the adapter
	 * @return Item count in the adapter
	 */
	@Override
	public int getItemCount() {
		// A null list counts as no items.
		return messages == null ? 0 : messages.size();
	}
	
	/**
	 * Both layouts are read with the same view ids. The delete button and the sending/sent views
	 * are used only for view type 1.
	 */
	class MessageViewHolder extends RecyclerView.ViewHolder {
		private TextView nameView;
		private ImageView fileView;
		private TextView textView;
		private TextView broadcastView;
		private LinearLayout sendingView;
		private LinearLayout sentView;
		private TextView dateView;
		private ImageButton deleteButton;
		private TextView readDateView;

		MessageViewHolder(View itemView) {
			super(itemView);
			this.nameView = (TextView) itemView.findViewById(R.id.name_user_message_chat);
			this.fileView = (ImageView) itemView.findViewById(R.id.file_message_chat);
			this.textView = (TextView) itemView.findViewById(R.id.text_message_chat);
			this.broadcastView = (TextView) itemView.findViewById(R.id.broadcast_message_chat);
			this.sendingView = (LinearLayout) itemView.findViewById(R.id.sending_message_chat);
			this.sentView = (LinearLayout) itemView.findViewById(R.id.sent_message_chat);
			this.dateView = (TextView) itemView.findViewById(R.id.date_message_chat);
			this.deleteButton = (ImageButton) itemView.findViewById(R.id.button_delete_message_chat);
			this.readDateView = (TextView) itemView.findViewById(R.id.read_date_message_chat);
		}
	}
}
