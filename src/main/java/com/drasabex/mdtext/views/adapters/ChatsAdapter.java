/*
 * Shows chat rooms in a RecyclerView, binding each RoomsChat either as a one-to-one chat or as a
 * titled group. A tap opens TextActivity, and a long-press context menu offers Delete. Deletion
 * posts to the text.php handler with OkHttp and, on HTTP 200, removes the room on the main thread.
 * Rooms are kept in two lists: chats drives the rows, while visibleChats is set only by setChats
 * and decides when reloadChats is broadcast. updateChats patches chats against a fresh list with
 * item-level notifications instead of a full refresh.
 */
package com.drasabex.mdtext.views.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.managers.TextActivity;
import com.drasabex.mdtext.models.chat.GuestsChat;
import com.drasabex.mdtext.models.chat.RoomsChat;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;
import com.drasabex.mdtext.views.widgets.BadgeView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ChatViewHolder> {
    private Activity activity;
    private List<RoomsChat> chats;
    /**
     * Filled only by setChats; the constructor leaves it empty, and removeChatLocally shrinks it
     * alongside chats.
     */
    private ArrayList<RoomsChat> visibleChats;
    private SessionManager api;
    private ImageLoader imageLoader;

    public ChatsAdapter(List<RoomsChat> chats, Activity context) {
        // Copied so that later changes to the caller's list do not alter the rows without a
        // notification.
        this.chats = new ArrayList<>(chats);
        activity = context;
        api = SessionManager.getInstance();
        imageLoader = ImageLoader.getInstance();
        visibleChats = new ArrayList<>();
    }

    /**
     * Gives chats and visibleChats separate copies of the same rooms, so removing from one leaves
     * the other intact, then redraws every row.
     */
    public void setChats(ArrayList<RoomsChat> chats) {
        this.visibleChats = new ArrayList<>(chats);
        this.chats = new ArrayList<>(chats);
        notifyDataSetChanged();
    }

    public ArrayList<RoomsChat> getVisibleChats() {
        return visibleChats;
    }

    /**
     * Non-static so that the menu listener can reach the adapter's activity and deleteChat.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        private ImageView photoView;
        private TextView nameView;
        private TextView dateView;
        private TextView lastMessageView;
        private TextView guestsView;
        private BadgeView badgeView;

        ChatViewHolder(View view) {
            super(view);
            photoView = (ImageView) view.findViewById(R.id.photo_chats);
            nameView = (TextView) view.findViewById(R.id.name_chats);
            dateView = (TextView) view.findViewById(R.id.date_chats);
            guestsView = (TextView) view.findViewById(R.id.guests_chats);
            lastMessageView = (TextView) view.findViewById(R.id.last_message_chats);
            // The badge is anchored to the photo view and is shown or hidden per row in
            // onBindViewHolder.
            badgeView = new BadgeView(activity, photoView);
            view.setOnCreateContextMenuListener(contextMenuListener);

        }

        private final MenuItem.OnMenuItemClickListener deleteClickListener = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // getAdapterPosition is read when Delete is picked, so it reflects moves and
                // removals made after the row was bound.
                deleteChat(getAdapterPosition());
                return true;
            }
        };

        private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                menu.add("Delete").setOnMenuItemClickListener(deleteClickListener);
            }
        };
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chats, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChatViewHolder holder, final int position) {

        // A room with an empty title is shown as a one-to-one chat. It needs at least one guest,
        // and only guestIds[0] is filled; the rest of the array stays 0.
        final RoomsChat chat = chats.get(position);
        final ArrayList<GuestsChat> guests = chat.getInvitados();
        String guestNames = "";
        final String finalGuestNames;
        // Sized to the guest count so the whole array goes into the intent as the guest extra.
        final int[] guestIds = new int[guests.size()];
        if (chat.getTitulo().isEmpty()) {
            imageLoader.displayImage(guests.get(0).getImagen(), holder.photoView);
            holder.nameView.setText(guests.get(0).getIniciales());
            holder.guestsView.setText(guestNames);
            guestIds[0] = guests.get(0).getId_usuario();
        } else {
            holder.photoView.setImageBitmap(Utilities.toCircleBitmap(BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.ic_group)));
            holder.nameView.setText(chat.getTitulo());
            // Builds a comma-separated list of initials and collects every guest id in order. For
            // example, guests AB, CD and EF give "AB, CD, EF".
            for (int j = 0; j < guests.size(); j++) {
                GuestsChat invitee = guests.get(j);
                guestIds[j] = invitee.getId_usuario();
                if (j == 0) {
                    guestNames += invitee.getIniciales();
                } else {
                    guestNames += ", " + invitee.getIniciales();
                }
            }
            holder.guestsView.setText(guestNames);
        }
        // The listener below is an anonymous class and can capture only effectively final locals,
        // hence this copy of the mutable string.
        finalGuestNames = guestNames;
        holder.dateView.setText(chat.getFecha());
        holder.lastMessageView.setText(chat.getMensaje());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first guest's picture, initials and connection state are passed for every
                // room, but openChat uses them only when the title is empty.
                openChat(chat.getTitulo(), guests.get(0).getImagen(), guests.get(0).getIniciales(), guests.get(0).getConectado(), finalGuestNames, chat.getId_sala(), guestIds);
            }
        });
        holder.badgeView.setText(chat.getBadges());
        // The badge count arrives as a string and is shown only when it parses above zero; a
        // non-numeric value throws NumberFormatException during binding.
        if (Integer.parseInt(chat.getBadges()) > 0) {
            holder.badgeView.show();
        } else {
            holder.badgeView.hide();
        }

    }

    /**
     * Packs the row into TextActivity's extras. A one-to-one chat uses the guest's picture,
     * initials as title and connection state as subtitle; a group uses the group icon, its title
     * and the guest list.
     */
    private void openChat(String title, String picture, String initials, String connected, String guestNames, int id_room, int[] guestIds) {
        Intent intent = new Intent(activity, TextActivity.class);
        Bundle bundle = new Bundle();
        if (title.isEmpty()) {
            bundle.putString("picture", picture);
            bundle.putString("title", initials);
            bundle.putString("subtitle", connected);
        } else {
            bundle.putString("picture", "drawable://" + R.drawable.ic_group);
            bundle.putString("title", title);
            bundle.putString("subtitle", guestNames);
        }
        bundle.putIntArray("guest", guestIds);
        bundle.putInt("visualize", 1);
        bundle.putInt("id_room", id_room);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }


    private void deleteChat(final int position) {
        // The room is read when the click happens, before any network work starts.
        final RoomsChat room = chats.get(position);
        // Without a text token, no request is sent and the user is taken to login instead.
        if (api.getTokenText() == null) {
            Utilities.goToLogin(activity);
        } else {
            FormBody formBody = new FormBody.Builder()
                    .add("uuid", MDTextApplication.getInstance().getUuid())
                    .add("token", api.getTokenText())
                    .add("accion", "borrar")
                    .add("id_sala", String.valueOf(room.getId_sala()))
                    .add("key", AppConstants.getKeyApp())
                    .build();
            Request request = new Request.Builder()
                    .url(AppConstants.getHttpsPrefix() + AppConstants.getDomainText() + AppConstants.getPathHandlerText() + "text.php")
                    .post(formBody)
                    .build();
            // OkHttp runs these callbacks on a background thread, so each UI action is posted to a
            // Handler on the activity's main looper.
            api.newCall(request).enqueue(new Callback() {
                Handler handler = new Handler(activity.getMainLooper());

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            api.showError(activity, 0);
                        }
                    });

                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // Only the status code is used; the response is closed straight away and its
                    // body is never read.
                    final int statusCode = response.code();
                    response.close();
                    // Any status other than 200 is passed to showError, while a network failure
                    // reports code 0.
                    if (statusCode == 200) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Looked up again: rows may have moved since the click.
                                if (chats.indexOf(room) >= 0) {
                                    removeChatLocally(chats.indexOf(room));
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                api.showError(activity, statusCode);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Removes the room from both lists. When visibleChats ends up empty, a local reloadChats
     * broadcast goes out; if setChats was never called, visibleChats is already empty and every
     * removal broadcasts.
     */
    private void removeChatLocally(int position) {
        RoomsChat removedChat = chats.remove(position);
        visibleChats.remove(removedChat);
        notifyItemRemoved(position);
        if (visibleChats.isEmpty()) {
            Intent intent = new Intent("reloadChats");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    @Override
    public int getItemCount() {
        return (chats == null) ? 0 : chats.size();
    }

    @Override
    public void onViewRecycled(ChatViewHolder holder) {
        // Only a long-click listener is cleared here; the context-menu listener set in the
        // holder's constructor stays attached.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    /**
     * The order matters: removing first lets inserts use indices of the new list, and the last
     * pass moves survivors into place. For rows [A,B,C] and new list [C,A,D], B is removed giving
     * [A,C], D is inserted at 2 giving [A,C,D], then A moves from 0 to 1 giving [C,A,D]. Matching
     * uses contains and indexOf, so it depends on RoomsChat.equals.
     */
    public void updateChats(List<RoomsChat> chats) {
        removeMissingChats(chats);
        addNewChats(chats);
        reorderChats(chats);
    }

    private void removeMissingChats(List<RoomsChat> chats) {
        // Walks backwards so that a removal never shifts an index still to be visited.
        for (int i = this.chats.size() - 1; i >= 0; i--) {
            final RoomsChat chat = this.chats.get(i);
            if (!chats.contains(chat)) {
                removeChat(i);
            }
        }
    }

    private void addNewChats(List<RoomsChat> chats) {
        for (int i = 0, count = chats.size(); i < count; i++) {
            final RoomsChat chat = chats.get(i);
            if (!this.chats.contains(chat)) {
                insertChat(i, chat);
            }
        }
    }

    private void reorderChats(List<RoomsChat> chats) {
        // Walks from the end of the new list, moving each room from wherever it now sits to its
        // target index.
        for (int toPosition = chats.size() - 1; toPosition >= 0; toPosition--) {
            final RoomsChat chat = chats.get(toPosition);
            final int fromPosition = this.chats.indexOf(chat);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveChat(fromPosition, toPosition);
            }
        }
    }

    /**
     * Removes from chats only; visibleChats is left unchanged and no reloadChats broadcast is
     * sent.
     */
    public RoomsChat removeChat(int position) {
        RoomsChat chat = chats.remove(position);
        notifyItemRemoved(position);
        return chat;
    }

    public void insertChat(int position, RoomsChat chat) {
        chats.add(position, chat);
        notifyItemInserted(position);
    }

    /**
     * A single notifyItemMoved lets RecyclerView move the row instead of rebinding every row.
     */
    private void moveChat(int fromPosition, int toPosition) {
        final RoomsChat chat = chats.remove(fromPosition);
        chats.add(toPosition, chat);
        notifyItemMoved(fromPosition, toPosition);
    }
}
