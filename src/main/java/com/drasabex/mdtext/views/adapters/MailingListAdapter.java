package com.drasabex.mdtext.views.adapters;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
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
import com.drasabex.mdtext.screens.EditMailingListFragment;
import com.drasabex.mdtext.screens.MailingListFragment;
import com.drasabex.mdtext.models.chat.MailingList;
import com.drasabex.mdtext.models.chat.UserMailingList;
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

/**
 * Adapter that handles mailing lists display
 */
public class MailingListAdapter extends RecyclerView.Adapter<MailingListAdapter.MailingViewHolder> {
	// Mailing lists
	private List<MailingList> mailingLists;
	// Parent activity
	private Activity activity;
	// Manages session
	private SessionManager session;
	// Source lists set from outside the adapter
	private ArrayList<MailingList> sourceLists;
	
	/**
	 * Initializes class members
	 * @param mailingLists
	 * @param activity
	 */
	public MailingListAdapter(List<MailingList> mailingLists, Activity activity) {
		// Copies the list, so later changes to the caller's list don't change what the adapter
		// shows.
		this.mailingLists = new ArrayList<>(mailingLists);
		this.activity = activity;
		this.session = SessionManager.getInstance();
		// Starts empty. The delete menu reads ids from this list, so it has to be filled through
		// setSourceLists before a delete is offered.
		this.sourceLists = new ArrayList<>();
	}
	
	/**
	 * Gets source lists
	 * @return The array list containing the source lists
	 */
	private ArrayList<MailingList> getSourceLists() {
		return sourceLists;
	}
	
	/**
	 * Sets current source lists
	 * @param sourceList New source lists, also shown by the adapter
	 */
	public void setSourceLists(ArrayList<MailingList> sourceList) {
		// Keeps the caller's list itself, not a copy. removeItem removes from it too, so a delete
		// also shrinks the caller's list.
		this.sourceLists = sourceList;
		// The displayed list is a copy of the source list in the same order. removeItem and the
		// delete menu rely on both lists lining up index for index.
		this.mailingLists = new ArrayList<>(sourceList);
		notifyDataSetChanged();
	}
	
	/**
	 * Inflates and instantiates the ViewHolder for this adapter
	 * @param parent Parent view associated with the inflater
	 * @param viewType View type of the new holder
	 */
	@Override
	public MailingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
	
	/**
	 * Inflates and instantiates view holder
	 * @param parent Parent view associated with the inflater
	 * @param viewType View type of the new holder
	 * @return The view holder with current context
	 */
	public MailingViewHolder createHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_mailing_lists, parent, false);
		return new MailingViewHolder(view);
	}
	
	/**
	 * Binds holder to associate data to a view
	 * @param holder Holder with current context
	 * @param position Current item position
	 */
	@Override
	public void onBindViewHolder(MailingViewHolder holder, int position) {
		bindHolder(holder, position);
	}
	
	/**
	 * Binds holder to associate data to a view
	 * @param holder Holder with current context
	 * @param position Current item position
	 */
	public void bindHolder(MailingViewHolder holder, int position) {
		final MailingList mailingList = mailingLists.get(position);
		// An untitled list shows only its user count, e.g. 3 users gives "Recipients: 3". A list
		// titled "Team" with 3 users gives "Team: 3".
		String nameLabel = mailingList.getTitulo().isEmpty() ? "Recipients: " + mailingList.getUsuarios().size() :
				mailingList.getTitulo() + ": " + mailingList.getUsuarios().size();
		holder.titleView.setText(nameLabel);
		String userNames = joinUserNames(mailingList.getUsuarios());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMailingList(mailingList);
			}
		});
		holder.guestsView.setText(userNames);
		holder.infoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					editMailingList(mailingList);
			}
		});
		// Remove the delete context menu for lists that belong to a category
		if (!mailingList.getId_categoria().isEmpty()) {
			// Clears the Delete menu that the MailingViewHolder constructor attached. Only lists
			// with an empty category id keep it; a reused holder gets it back for them.
			holder.itemView.setOnCreateContextMenuListener(null);
		} else {
			holder.itemView.setOnCreateContextMenuListener(holder.contextMenuListener);
		}
	}
	
	/**
	 * Joins user names used in a mailing list
	 * @param users All users in a mailing list
	 * @return Names using a simple notation
	 */
	private String joinUserNames(ArrayList<UserMailingList> users) {
		// Names are separated by ", " with nothing after the last one, e.g. "Ana", "Luis" gives
		// "Ana, Luis". No users gives an empty string.
		String names = "";
		for (int index = 0; index < users.size(); index++) {
			names += users.get(index).getNombre();
			if (index != users.size() - 1) {
				names += ", ";
			}
		}
		return names;
	}
	
	/**
	 * Gets the size of the list, 0 if list is empty
	 * @return The number of items in the list, 0 otherwise
	 */
	@Override
	public int getItemCount() {
		// A null list counts as no items.
		return mailingLists == null ? 0 : mailingLists.size();
	}
	
	/***
	 * Opens mailing list
	 * @param mailingList Selected mailing list
	 */
	private void openMailingList(MailingList mailingList) {
		// A set title is trimmed. An empty title falls back to the prompt_mailing_list string.
		String mailingListTitle = !mailingList.getTitulo().isEmpty() ?
				mailingList.getTitulo().trim() :
				activity.getResources().getString(R.string.prompt_mailing_list);
		Bundle bundle = new Bundle();
		bundle.putInt("id_list", mailingList.getId_lista());
		bundle.putString("titulo", mailingListTitle);
		bundle.putString("subtitulo", joinUserNames(mailingList.getUsuarios()));
		bundle.putString("imagen", "drawable://" + R.drawable.ic_group);
		MailingListFragment mailingListFragment = MailingListFragment.newInstance(bundle);
		FragmentManager manager = activity.getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The tag lets the opened list fragment be found with findFragmentByTag.
		transaction.replace(R.id.fragment_container_text, mailingListFragment, "open_mailing_list");
		// Back returns to the screen this fragment replaced.
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * Deletes a mailing list based on its identifier
	 * @param index Position of the element in the adapter
	 * @param mailingListId Mailing list identifier
	 */
	private void deleteMailingList(final int index, int mailingListId) {
		final MailingList deleted = mailingLists.get(index);
		// Without a text token no request is sent and the user goes to the login screen.
		if (session.getTokenText() == null) {
			Utilities.goToLogin(activity);
		} else {
			FormBody requestBody = new FormBody.Builder()
					.add("uuid", MDTextApplication.getInstance().getUuid())
					.add("token", session.getTokenText())
					.add("accion", "borrarListas")
					.add("id_lista", String.valueOf(mailingListId))
					.add("key", AppConstants.getKeyApp())
					.build();
			Request request = new Request.Builder().url(AppConstants.getHttpsPrefix() +
					AppConstants.getDomainText() +
					AppConstants.getPathHandlerText() +
					"text.php")
					.post(requestBody)
					.build();
			Call call = session.newCall(request);
			// OkHttp runs these callbacks off the main thread. The Handler on the main looper
			// moves every view and dialog update back to it.
			call.enqueue(new Callback() {
				Handler handler = new Handler(activity.getMainLooper());
				
				@Override
				public void onFailure(Call call, IOException exception) {
					exception.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Status 0 marks a failure where no HTTP response arrived.
							session.showError(activity, 0);
						}
					});
				}
				
				@Override
				public void onResponse(Call call, final Response response) {
					final int statusCode = response.code();
					response.close();
					// Only a 200 removes the row. With any other status the list stays unchanged
					// and the error is shown.
					if (statusCode == 200) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Looked up again: rows may have moved since the click.
								if (mailingLists.indexOf(deleted) >= 0) {
									removeItem(mailingLists.indexOf(deleted));
								}
							}
						});
					} else {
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
	 * Removes an item from the adapter
	 * @param index Element index in one of the group lists
	 */
	private void removeItem(int index) {
		// Both lists are shortened at the same index so they stay aligned. The adapter is notified
		// only after its data has changed.
		sourceLists.remove(index);
		mailingLists.remove(index);
		notifyItemRemoved(index);
	}
	
	/**
	 * Edits a mailing list
	 * @param list Selected mailing list
	 */
	private void editMailingList(MailingList list) {
		Bundle args = new Bundle();
		args.putString("id_category", list.getId_categoria());
		args.putInt("id_list", list.getId_lista());
		EditMailingListFragment editMailingListFragment = EditMailingListFragment.newInstance(args);
		// Gives the edit screen a new list, so adding or removing users there doesn't change this
		// list's users. The user objects themselves are shared.
		EditMailingListFragment.mailingLists = new ArrayList<>(list.getUsuarios());
		// Set on static fields after newInstance but before commit, so they are in place by the
		// time the fragment is shown.
		EditMailingListFragment.mailingListTitle = list.getTitulo().isEmpty() ?
				activity.getResources().getString(R.string.prompt_mailing_list) :
				list.getTitulo();
		FragmentManager manager = activity.getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.replace(R.id.fragment_container_text, editMailingListFragment);
		// The back stack entry is named so it can be popped by name.
		transaction.addToBackStack("edit_mailing_list");
		transaction.commit();
	}
	
	/**
	 * An inner class, so its listeners can reach the adapter's source lists and deleteMailingList.
	 */
	class MailingViewHolder extends RecyclerView.ViewHolder {
		// Mailing list title
		private TextView titleView;
		// Participants
		private TextView guestsView;
		// Shows information
		private ImageView infoView;
		// Context menu item for deleting mailing lists
		private final MenuItem.OnMenuItemClickListener deleteClickListener = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The id comes from the source list at the holder's current position. This only
				// matches the row when both lists are in the same order.
				int mailingListId = getSourceLists().get(getAdapterPosition()).getId_lista();
				deleteMailingList(getAdapterPosition(), mailingListId);
				return true;
			}
		};
		private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Runs each time the context menu opens, adding a single Delete entry.
				MenuItem delete = menu.add("Delete");
				delete.setOnMenuItemClickListener(deleteClickListener);
			}
		};

		MailingViewHolder(View itemView) {
			super(itemView);
			this.titleView = (TextView) itemView.findViewById(R.id.title_mailing_list);
			this.guestsView = (TextView) itemView.findViewById(R.id.guests_mailing_list);
			this.infoView = (ImageView) itemView.findViewById(R.id.info_mailing_list);
			// bindHolder removes it for lists that belong to a category and restores it for others.
			itemView.setOnCreateContextMenuListener(contextMenuListener);
		}
	}
}
