/*
 * Collects a bug report (subject, description and any number of images) and posts it as a
 * multipart form. Images are picked through a chooser that a placeholder item launches. Each one
 * is copied to a temp file, compressed and prepended both to capturePaths and to the adapter's
 * list, so the two stay index-aligned with the placeholder last. The toolbar's send view checks
 * that both text fields are filled, then sendReport uploads everything to help.php. On status 200
 * the external files are cleared and the fragment pops itself off the back stack; any other
 * outcome shows an error.
 */
package com.drasabex.mdtext.feedback;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.models.help.Capture;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BugFragment extends Fragment
{
    private MDTextApplication application;
    private SessionManager session;
    private RecyclerView captureList;
    private CaptureAdapter captureAdapter;
    private ProgressDialog progressDialog;
    private LinearLayoutManager layoutManager;
    private EditText subjectField;
    private EditText descriptionField;
    private Toolbar toolbar;
    /**
     * Paths of attached images, newest first. Entry i here is adapter item i, and the adapter has
     * one extra placeholder item after them.
     */
    private ArrayList<String> capturePaths;

    /**
     * Every attachment is sent with this content type.
     */
    private static final MediaType imageMediaType = MediaType.parse("image/jpeg");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_bug, container, false);

        captureList = view.findViewById(R.id.captures_bug);
        toolbar = view.findViewById(R.id.toolbar_bug);
        subjectField = view.findViewById(R.id.subject_bug);
        descriptionField = view.findViewById(R.id.descriptions_bug);
        // Created once and reused for each send.
        progressDialog = new ProgressDialog(getActivity());
        // Lays the captures out as a horizontal strip.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // Starts empty; the placeholder is added in onViewCreated.
        captureAdapter = new CaptureAdapter(new ArrayList<>());
        capturePaths = new ArrayList<>();

        application = MDTextApplication.getInstance();
        session = SessionManager.getInstance();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        captureList.setLayoutManager(layoutManager);
        captureList.setItemAnimator(new DefaultItemAnimator());
        captureList.setHasFixedSize(true);
        // Empty path: the placeholder item that opens the image picker
        captureAdapter.getCaptures().add(new Capture(""));
        // The placeholder is added before setAdapter, so no change notification is needed for it.
        captureList.setAdapter(captureAdapter);

        // Opens the keyboard on the subject field as soon as the form appears.
        Utilities.showKeyboard(getActivity(), subjectField);

        // The fragment's toolbar becomes the action bar with an up arrow, which
        // onOptionsItemSelected handles.
        toolbar.setTitle(getResources().getString(R.string.bug));
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the picker launched from the placeholder in onBindViewHolder.
        // That call goes through this fragment, so the result arrives here.
        if (requestCode == 1)
        {
            if (resultCode == getActivity().RESULT_OK)
            {
                Uri imageUri = data.getData();
                // The temp file exists before the copy, so the catch below has a file to delete.
                File externalFile = Utilities.createExternalTempFile("gallery",
                        ".jpg", getActivity());

                try
                {
                    InputStream input = getActivity()
                            .getContentResolver().openInputStream(imageUri);

                    // Copies the picked image into a temp file so it can be compressed and
                    // uploaded from a path. If opening the stream fails, the empty temp file is
                    // deleted and nothing is added.
                    Utilities.copyStreamToFile(input, externalFile);
                }
                catch (FileNotFoundException ex)
                {
                    ex.printStackTrace();
                    Utilities.deleteFile(externalFile.getAbsolutePath());
                    return;
                }

                // Inserting at index 0 in both lists keeps them aligned and leaves the placeholder
                // last. Example: after picking A then B, capturePaths is [B, A] and the adapter
                // shows B, A, placeholder.
                String imagePath = externalFile.getAbsolutePath();
                Utilities.compressImageFile(imagePath);
                capturePaths.add(0, imagePath);
                captureAdapter.addCapture(0, new Capture(imagePath));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_bug, menu);

        // The send item uses a custom action view, which does not pass clicks to
        // onOptionsItemSelected, so the listener is set on the view itself.
        LinearLayout sendLayout = (LinearLayout)MenuItemCompat.getActionView(menu.findItem(R.id.bug_send));
        sendLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                // Both fields are trimmed, so text that is only whitespace counts as empty and
                // brings up the warning dialog instead.
                if (!subjectField.getText().toString().trim().isEmpty()
                    && !descriptionField.getText().toString().trim().isEmpty())
                {
                    sendReport();
                }
                else
                {
                    Utilities.buildAlertDialog(getActivity(),
                            R.string.error_all_fields_required, "Warning",
                            R.drawable.ic_warning).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                Utilities.hideKeyboard(getActivity());
                getActivity().getFragmentManager().popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void sendReport()
    {
        progressDialog.setMessage("Sending");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog is shown before the token check; the login path dismisses it.
        progressDialog.show();

        if (session.getToken() == null)
        {
            progressDialog.dismiss();
            Utilities.goToLogin(getActivity());
        }
        else
        {
            // Text fields sent with every report: subject, description, device uuid, session
            // token, the action "bug" and the app key.
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("titulo", subjectField.getText().toString().trim())
                    .addFormDataPart("descripcion", descriptionField.getText().toString().trim())
                    .addFormDataPart("uuid", application.getUuid())
                    .addFormDataPart("token", session.getToken())
                    .addFormDataPart("accion", "bug")
                    .addFormDataPart("key", AppConstants.getKeyApp());

            // Numbering starts at 1 and follows capturePaths order, so recurso1 is the image added
            // last. With [B, A], B goes as recurso1 named load_image_1.jpg and A as recurso2 named
            // load_image_2.jpg. With no images only the text fields are sent.
            int captureNumber = 1;
            for (String path : capturePaths)
            {
                String fieldName = "recurso" + captureNumber;
                String fileName = "load_image_" + captureNumber + ".jpg";

                // Each part is built from the file at its path.
                bodyBuilder.addFormDataPart(fieldName, fileName, RequestBody.create(imageMediaType, new File(path)));
                captureNumber++;
            }

            RequestBody body = bodyBuilder.build();
            Request request = new Request.Builder()
                    .url(AppConstants.getHttpsPrefix() + session.getDomain() +
                            AppConstants.getPathHandler() + "help.php")
                    .post(body)
                    .build();

            // OkHttp calls these methods off the main thread, so dismissing the dialog and showing
            // errors are posted to the main looper.
            session.newCall(request).enqueue(new Callback(){
                @Override
                public void onFailure(Call call, IOException e)
                {
                    e.printStackTrace();
                    // Temp image files stay, so a retry can attach them.

                    if (getActivity() != null)
                    {
                        new Handler(getActivity().getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog.dismiss();
                                session.showError(getActivity(), 0);
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response)
                {
                    // Final so the posted Runnable can read it.
                    final int status = response.code();
                    // Closed straight away because the body is never read.
                    response.close();
                    if (status == 200)
                    {
                        // Runs on the callback thread, before anything is posted to the UI.
                        Utilities.clearExternalFiles(application);
                        // On success the form closes by popping the back stack, unless the user
                        // has left it already.
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog.dismiss();
                                if (getActivity() != null)
                                {
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            }
                        });
                    }
                    else if (getActivity() != null)
                    {
                        new Handler(getActivity().getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog.dismiss();
                                session.showError(getActivity(), status);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Shows the attached images followed by the placeholder. As an inner class it reaches the
     * fragment's capturePaths and startActivityForResult.
     */
    public class CaptureAdapter extends RecyclerView.Adapter<CaptureAdapter.CaptureViewHolder>
    {
        private List<Capture> captures;

        CaptureAdapter(List<Capture> captures)
        {
            // Keeps its own copy of the given list; getCaptures exposes and mutates that copy.
            this.captures = new ArrayList<>(captures);
        }

        List<Capture> getCaptures()
        {
            // Returns the live list, so a caller that adds to it after the adapter is attached
            // must send the change notification itself.
            return captures;
        }

        public void addCapture(int index, Capture capture)
        {
            captures.add(index, capture);
            // Notifies only the inserted slot, so the item animator can animate it.
            notifyItemInserted(index);
        }

        @Override
        public CaptureViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bug_capture, parent, false);

            return new CaptureViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CaptureViewHolder holder, int position)
        {
            Capture capture = captures.get(position);

            // An empty path marks the placeholder: no delete button, a fixed icon, and a tap opens
            // the gallery picker.
            if (capture.getPath().isEmpty())
            {
                holder.deleteButton.setVisibility(View.GONE);

                Bitmap image = BitmapFactory.decodeResource(getActivity().getResources(),
                        R.drawable.ic_bug_capture);

                holder.captureImage.setImageBitmap(image);
                holder.captureImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        // Code 1 is the value onActivityResult checks.
                        startActivityForResult(Intent.createChooser(intent,
                                "Select the image source"), 1);
                    }
                });
            }
            else
            {
                holder.deleteButton.setVisibility(View.VISIBLE);
                // Cleared because a recycled holder may still carry the placeholder's picker
                // listener.
                holder.captureImage.setOnClickListener(null);

                // Decodes the whole file on every bind.
                Bitmap image = BitmapFactory.decodeFile(capture.getPath());
                holder.captureImage.setImageBitmap(image);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        // Reads the holder's position at click time rather than the bound
                        // position, so it stays correct after images are inserted ahead of it.
                        removeCapture(holder.getAdapterPosition());
                    }
                });
            }
        }

        @Override
        public int getItemCount()
        {
            return captures == null ? 0 : captures.size();
        }

        public Capture removeCapture(int index)
        {
            // Removes the same index from both lists and deletes the temp file. This relies on the
            // alignment described at capturePaths, which holds because the placeholder is last and
            // has no delete button.
            Capture capture = captures.remove(index);
            notifyItemRemoved(index);
            Utilities.deleteFile(capturePaths.get(index));
            capturePaths.remove(index);

            return capture;
        }

        class CaptureViewHolder extends RecyclerView.ViewHolder
        {
            private ImageView captureImage;
            private ImageButton deleteButton;

            CaptureViewHolder(View itemView)
            {
                super(itemView);

                captureImage = itemView.findViewById(R.id.capture_bug);
                deleteButton = itemView.findViewById(R.id.delete_capture_bug);
            }
        }
    }
}
