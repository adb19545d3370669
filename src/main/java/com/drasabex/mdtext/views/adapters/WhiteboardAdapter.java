/*
 * Feeds a RecyclerView from one flat list in which a row is a wall post when its comment id is
 * blank and a comment otherwise, with each post's comments following it. Binding fills photo,
 * date, name and text for every row, and like, like-count and comment buttons for post rows only.
 * Taps open VisualizeActivity or a browser, or send form-encoded POSTs through the session's HTTP
 * client; OkHttp answers arrive off the main thread and UI work is posted back through a
 * main-looper Handler. posts is what the list displays, while visiblePosts is changed within the
 * class only by replacePosts and removePost, and emptying it broadcasts a reload. syncPosts
 * reconciles posts with a fresh list through remove, insert and move notifications.
 */
package com.drasabex.mdtext.views.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.managers.MainActivity;
import com.drasabex.mdtext.managers.VisualizeActivity;
import com.drasabex.mdtext.models.whiteboard.LikePost;
import com.drasabex.mdtext.models.whiteboard.Post;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WhiteboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Displayed rows; an index here is the adapter position used by every bind, click and notify
     * call.
     */
    private List<Post> posts;
    private Activity activity;
    /**
     * Empty after the constructor, so until replacePosts runs, removePost finds it empty and sends
     * the reload broadcast after any deletion.
     */
    private ArrayList<Post> visiblePosts;
    private SessionManager session;
    private ImageLoader imageLoader;

    public WhiteboardAdapter(List<Post> posts, Activity activity) {
        // Copied, so later adds, removes and moves never touch the caller's list.
        this.posts = new ArrayList<Post>(posts);
        this.activity = activity;
        visiblePosts = new ArrayList<Post>();
        session = SessionManager.getInstance();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * One holder class serves both layouts; bindPost only uses the like and comment buttons on
     * post rows.
     */
    class WhiteboardViewHolder extends RecyclerView.ViewHolder {
        private ImageView photoView;
        private TextView dateView, nameView, postedView;
        private Button showLikesButton, likeButton;
        private Button commentButton;

        WhiteboardViewHolder(View view) {
            super(view);
            this.photoView = (ImageView) view.findViewById(R.id.photo_person_whiteboard);
            this.dateView = (TextView) view.findViewById(R.id.date_posting_whiteboard);
            this.nameView = (TextView) view.findViewById(R.id.name_person_whiteboard);
            this.postedView = (TextView) view.findViewById(R.id.posted_whiteboard);
            this.showLikesButton = (Button) view.findViewById(R.id.show_likes_whiteboard);
            this.likeButton = (Button) view.findViewById(R.id.like_whiteboard);
            this.commentButton = (Button) view.findViewById(R.id.comment_whiteboard);
            // Field initializers run before this constructor body, so contextMenuListener is
            // already set here; registering it gives each row a long-press menu with a single
            // Delete item.
            view.setOnCreateContextMenuListener(contextMenuListener);
        }

        private final MenuItem.OnMenuItemClickListener menuItemClickListener
                = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The position is read when Delete is chosen, not when the row was bound, so it
                // follows any moves made since.
                int postId = posts.get(getAdapterPosition()).getId_muro();
                String commentId = posts.get(getAdapterPosition()).getId_comentario();

                // Same blank-id test as getItemViewType: a blank comment id means the row is a
                // post.
                if (commentId.trim().isEmpty()) {
                    deletePost(getAdapterPosition(), postId);
                } else {
                    deleteComment(getAdapterPosition(), commentId);
                }

                return true;
            }
        };

        private View.OnCreateContextMenuListener contextMenuListener =
                new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        MenuItem delete = menu.add("Delete");
                        delete.setOnMenuItemClickListener(menuItemClickListener);
                    }
                };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPost((WhiteboardViewHolder) holder, position);
    }

    /**
     * View type 0 (post) gets item_publish; any other value gets item_comment.
     */
    public WhiteboardViewHolder newViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if (viewType == 0) view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_publish, viewGroup, false);
        else  view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_comment, viewGroup, false);

        return new WhiteboardViewHolder(view);
    }

    /**
     * Returns the adapter's own list, so changes made by the caller show up in the reload check in
     * removePost.
     */
    public ArrayList<Post> getVisiblePosts() {
        return visiblePosts;
    }

    /**
     * Both lists get their own copy, so visiblePosts starts out holding every post. removePost
     * builds a reload intent only once it has been emptied.
     */
    public void replacePosts(ArrayList<Post> posts) {
        this.visiblePosts = new ArrayList<>(posts);
        this.posts = new ArrayList<>(posts);
        notifyDataSetChanged();
    }

    public void bindPost(WhiteboardViewHolder viewHolder, int position) {
        final Post post = posts.get(position);

        // Load person photo
        imageLoader.displayImage(post.getImagen(), viewHolder.photoView);

        // Set date and name of the person
        viewHolder.dateView.setText(post.getFecha());
        viewHolder.nameView.setText(post.getNombre());

        // Set posted text
        viewHolder.postedView.setText(Utilities.unescapeHtml(post.getPosted()));
        // Runs after setText because Linkify scans the text already in the view and turns web URLs
        // into spans.
        Linkify.addLinks(viewHolder.postedView, Linkify.WEB_URLS);
        // Rows are recycled, so both branches set the listener, clickability and colour explicitly
        // instead of keeping a previous post's state.
        if (post.getRecurso().isEmpty()) {
            viewHolder.postedView.setOnClickListener(null);
            viewHolder.postedView.setClickable(false);
            viewHolder.postedView.setTextColor(activity.getResources().getColor(R.color.textColorSecondary));
        } else {
            viewHolder.postedView.setClickable(true);
            viewHolder.postedView.setTextColor(activity.getResources().getColor(R.color.linkButton));
            viewHolder.postedView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    downloadResource(post.getRecurso());
                }
            });
        }

        // Comment rows stop here, leaving their buttons unbound.
        if (getItemViewType(position) == 0) {
            // Initialize like buttons
            viewHolder.likeButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_like));
            viewHolder.likeButton.setEnabled(true);
            for (int i = 0; i < post.getLikes().size(); i++) {
                // For example, with likes from users 4 and 9 and signed-in user 9, the second pass
                // matches, so the button shows the active icon and is disabled.
                if (post.getLikes().get(i).getId_usuario() == MDTextApplication.getInstance().getSignedInUser().getId_usuario()) {
                    viewHolder.likeButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_like_active));
                    viewHolder.likeButton.setEnabled(false);
                    break;
                }
            }
            // Set even when the button is disabled; a disabled button does not deliver clicks, so
            // a user who already liked cannot send another like.
            viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    likePost(post.getId_muro());
                }
            });

            // Set like buttons
            viewHolder.showLikesButton.setText(String.valueOf(post.getLikes().size()));
            // The show-likes listener is set only when there is at least one like. With zero likes
            // it is cleared, so a reused row's button just shows 0.
            if (post.getLikes().size() > 0)
                viewHolder.showLikesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showLikes(post.getLikes());
                    }
                });
            else viewHolder.showLikesButton.setOnClickListener(null);

            // Opens the comment list by wall id, not by position.
            viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showComments(post.getId_muro());
                }
            });
        }

    }

    @Override
    public int getItemViewType(int position) {
        // trim makes an id of only spaces count as blank, so such a row is treated as a post.
        if (posts.get(position).getId_comentario().trim().isEmpty()) return 0;
        return 1;
    }

    private void showLikes(List<LikePost> likes) {
        Intent intent = new Intent(activity, VisualizeActivity.class);

        Bundle bundleLikes = new Bundle();
        // The cast needs getLikes() to hold an ArrayList at runtime, since a Bundle only stores
        // ArrayList parcelables.
        bundleLikes.putParcelableArrayList("likes", (ArrayList<? extends Parcelable>) likes);
        bundleLikes.putInt("visualize", 0);
        bundleLikes.putString("title", activity.getString(R.string.like));
        intent.putExtras(bundleLikes);

        activity.startActivity(intent);
    }

    /**
     * Passes only the wall id; the comments themselves are not put into the bundle.
     */
    private void showComments(int muroId) {
        Intent intent = new Intent(activity, VisualizeActivity.class);

        Bundle bundleComments = new Bundle();
        bundleComments.putInt("visualize", 1);
        bundleComments.putInt("id_muro", muroId);
        bundleComments.putString("title", activity.getString(R.string.comment));
        intent.putExtras(bundleComments);

        activity.startActivity(intent);
    }

    /**
     * Example: posts [A,B,C], new [C,A,D]. Removal drops B, giving [A,C]; insertion adds D at
     * index 2, giving [A,C,D]; reordering moves A from 0 to 1, giving [C,A,D]. visiblePosts is not
     * touched.
     */
    public void syncPosts(List<Post> posts) {

            removeMissingPosts(posts);
            insertNewPosts(posts);

            reorderPosts(posts);
    }

    private void removeMissingPosts(List<Post> newPosts) {
        // Walks backwards so a removal only shifts rows that were already checked.
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post post = posts.get(i);
            if (!newPosts.contains(post)) {
                removePostAt(i);
            }
        }
    }

    private void insertNewPosts(List<Post> newPosts) {
        // add at index i needs posts.size() >= i; when newPosts has no repeats, every earlier
        // entry is already present by then, so the size is at least i.
        for (int i = 0, count = newPosts.size(); i < count; i++) {
            Post post = newPosts.get(i);
            if (!posts.contains(post)) {
                addPost(i, post);
            }
        }
    }

    private void reorderPosts(List<Post> newPosts) {
        // Placed from the end: each move takes a row from below toPosition, so the tail already
        // placed never shifts again.
        for (int toPosition = newPosts.size() - 1; toPosition >= 0; toPosition--) {
            Post post = newPosts.get(toPosition);
            int fromPosition = posts.indexOf(post);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                movePost(fromPosition, toPosition);
            }
        }
    }

    private void removePost(int position) {
        // A post row: it and the comment rows directly after it are removed one by one at the same
        // index.
        if (posts.get(position).getId_comentario().trim().isEmpty()) {
            // Removing a post also removes the comments that follow it
            Post post;
            do {
                post = posts.remove(position);
                visiblePosts.remove(post);
                notifyItemRemoved(position);
                // The end-of-list test comes first so get(position) is never called past the end.
                // Example: [P1,c1,c2,P2], removePost(0) removes P1, c1 and c2, then stops on P2.
                if (position == posts.size() || posts.get(position).getId_comentario().trim().isEmpty()) break;
            } while (true);
        } else {
            // A comment row: only that row is removed.
            Post post = posts.remove(position);
            visiblePosts.remove(post);
            notifyItemRemoved(position);
        }
        // The reloadWhiteboard intent is built only when visiblePosts has become empty.
        if (visiblePosts.isEmpty()) {
            Intent intent = new Intent("reloadWhiteboard");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * Removes exactly one row and leaves visiblePosts alone, unlike removePost. syncPosts uses
     * this one.
     */
    public Post removePostAt(int position) {
        // Each removal is notified at once so RecyclerView's positions stay in step with posts.
        final Post post = posts.remove(position);
        notifyItemRemoved(position);
        return post;
    }

    public void addPost(int position, Post post) {
        posts.add(position, post);
        notifyItemInserted(position);
    }

    private void movePost(int fromPosition, int toPosition) {
        final Post post = posts.remove(fromPosition);
        posts.add(toPosition, post);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {
        // getItemCount guards against a null list by reporting zero rows.
        return posts == null ? 0 : posts.size();
    }

    private void likePost(int id_muro) {
        // Without a token no request is sent and the user is sent to login instead.
        if (session.getToken() == null) {
            Utilities.goToLogin(activity);
        } else {
            FormBody formBody = new FormBody.Builder()
                    .add("id", String.valueOf(id_muro))
                    .add("uuid", MDTextApplication.getInstance().getUuid())
                    .add("token", session.getToken())
                    .add("accion", "muroLike")
                    .add("key", AppConstants.getKeyApp())
                    .build();
            Request request = new Request.Builder()
                    .url(AppConstants.getHttpsPrefix() + session.getDomain() + AppConstants.getPathHandler() + "whiteboard.php")
                    .post(formBody)
                    .build();

            // enqueue is asynchronous; both callbacks run on OkHttp's thread, not the main thread.
            session.newCall(request).enqueue(new Callback() {
                // Bound to the activity's main looper so the posted Runnables can touch views and
                // dialogs.
                Handler handler = new Handler(activity.getMainLooper());

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed connection has no HTTP status, so 0 is passed to showError.
                            session.showError(activity, 0);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    final int statusCode = response.code();
                    // Only the status code is used, so the response is closed at once to free the
                    // connection.
                    response.close();
                    if (statusCode == 200) {
                        // On success the pages are reloaded rather than the row updated locally;
                        // the cast needs the activity to be a MainActivity.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) activity).refreshPages();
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

    private void downloadResource(String id_documento) {
        if (session.getToken() == null) {
            Utilities.goToLogin(activity);
        } else {
            FormBody formBody = new FormBody.Builder()
                    .add("id_documento", id_documento)
                    .add("uuid", MDTextApplication.getInstance().getUuid())
                    .add("token", session.getToken())
                    .add("accion", "descargar")
                    .add("key", AppConstants.getKeyApp())
                    .build();
            Request request = new Request.Builder()
                    .url(AppConstants.getHttpsPrefix() + session.getDomain() + AppConstants.getPathHandler() + "documents.php")
                    .post(formBody)
                    .build();

            session.newCall(request).enqueue(new Callback() {
                Handler handler = new Handler(activity.getMainLooper());

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            session.showError(activity, 0);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final int statusCode = response.code();
                    if (statusCode == 200) {
                        // string() reads the whole body and closes it; openResource then runs on
                        // this callback thread, not through the handler.
                        openResource(response.body().string());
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

    private void openResource(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Any other status falls through and nothing is opened.
            if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                // A url resource opens in whatever app handles ACTION_VIEW for that URI; any other
                // type opens protected.php in VisualizeActivity.
                if (jsonObject.getString("recursoTipo").equals("url")) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("recurso")));
                    activity.startActivity(viewIntent);
                } else {
                    Intent intent = new Intent(activity, VisualizeActivity.class);

                    Bundle bundleProtected = new Bundle();
                    bundleProtected.putInt("visualize", 3);
                    bundleProtected.putString("title", activity.getString(R.string.attach));
                    // Built from the same prefix, domain and handler path as the requests, and
                    // sent with the session cookies.
                    bundleProtected.putString("url", AppConstants.getHttpsPrefix() + session.getDomain() + AppConstants.getPathHandler() + "protected.php");
                    bundleProtected.putParcelableArrayList("cookies", session.getCookies());
                    intent.putExtras(bundleProtected);

                    activity.startActivity(intent);
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing status, recursoTipo or recurso key ends here, and only a
            // stack trace is printed.
            e.printStackTrace();
        }
    }

    /**
     * Sends borrarMsg with the wall id. The post is carried through so its row can be removed
     * after the server agrees.
     */
    private void deletePost(final int position, int id_muro) {
        if (session.getToken() == null) {
            Utilities.goToLogin(activity);
        } else {
            // The Post object is kept rather than the position, because rows can move or vanish
            // before the server answers.
            final Post post = posts.get(position);
            FormBody formBody = new FormBody.Builder()
                    .add("uuid", MDTextApplication.getInstance().getUuid())
                    .add("token", session.getToken())
                    .add("accion", "borrarMsg")
                    .add("id", String.valueOf(id_muro))
                    .add("key", AppConstants.getKeyApp())
                    .build();
            Request request = new Request.Builder()
                    .url(AppConstants.getHttpsPrefix() + session.getDomain() + AppConstants.getPathHandler() + "whiteboard.php")
                    .post(formBody)
                    .build();

            session.newCall(request).enqueue(new Callback() {
                Handler handler = new Handler(activity.getMainLooper());

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            session.showError(activity, 0);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final int statusCode = response.code();
                    if (statusCode == 200) {
                        // The body is read on the callback thread, since it is network I/O, and
                        // only the string is passed to the main thread.
                        final String body = response.body().string();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // indexOf runs on the main thread when the answer is handled,
                                // giving the row's index at that moment, or -1 if it is gone.
                                handleDeleteResponse(body, posts.indexOf(post));
                            }
                        });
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

    private void deleteComment(final int position, String id_comentario) {
        if (session.getToken() == null) {
            Utilities.goToLogin(activity);
        } else {
            // Same pattern as deletePost: the comment's Post is kept so its current index can be
            // found after the server answers.
            final Post post = posts.get(position);
            FormBody formBody = new FormBody.Builder()
                    .add("uuid", MDTextApplication.getInstance().getUuid())
                    .add("token", session.getToken())
                    .add("accion", "borrarCom")
                    .add("id", id_comentario)
                    .add("key", AppConstants.getKeyApp())
                    .build();
            Request request = new Request.Builder()
                    .url(AppConstants.getHttpsPrefix() + session.getDomain() + AppConstants.getPathHandler() + "whiteboard.php")
                    .post(formBody)
                    .build();

            session.newCall(request).enqueue(new Callback() {
                Handler handler = new Handler(activity.getMainLooper());

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            session.showError(activity, 0);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final int statusCode = response.code();
                    if (statusCode == 200) {
                        final String body = response.body().string();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // As in deletePost, the index is looked up again so a sync in
                                // between does not remove the wrong row.
                                handleDeleteResponse(body, posts.indexOf(post));
                            }
                        });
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

    private void handleDeleteResponse(String body, int position) {
        // The server's success body is the JSON string "OK", quotes included, so the quotes are
        // part of the comparison; any other body shows the permissions warning and removes
        // nothing.
        if (!body.equalsIgnoreCase("\"OK\"")) {
            Utilities.buildAlertDialog(activity, R.string.error_permissions, "Warning", R.drawable.ic_warning).show();
        } else if (position >= 0) {
            // position is the row's index when the answer came; -1 once a sync has dropped it.
            removePost(position);
        }
    }
}
