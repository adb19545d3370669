/*
 * Shows the signed-in user's details and the list of notification tones. The name, email and photo
 * come from the user held by MDTextApplication. The tones come from a POST to text.php, parsed on
 * the network thread and handed to ToneAdapter on the main thread. The toolbar's up arrow pops the
 * activity's platform fragment back stack.
 */
package com.drasabex.mdtext.feedback;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.models.login.User;
import com.drasabex.mdtext.models.setting.Tone;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.views.adapters.ToneAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The signed-in user's name, email and photo, and the notification tones from text.php (accion
 * tonos), the app's own tone marked.
 */
public class ProfileFragment extends Fragment
{
    /**
     * The shared SessionManager. It supplies the HTTP client with its session cookies, and the
     * text token.
     */
    private SessionManager session;
    private ToneAdapter toneAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Relies on setUser having run at sign-in, since the fields below are read straight from
        // it.
        User user = MDTextApplication.getInstance().getSignedInUser();
        session = SessionManager.getInstance();

        ((TextView)view.findViewById(R.id.name_profile)).setText(user.getNombre() + " " + user.getApellido());
        ((TextView)view.findViewById(R.id.email_profile)).setText(user.getCorreo());
        // Photo URL is https prefix plus text domain plus user image path plus the file name
        // stored for the user. The loader clears the view before loading.
        ImageLoader.getInstance().displayImage(AppConstants.getHttpsPrefix() + AppConstants.getDomainText()
                + AppConstants.getPathImagesUser() + user.getImagen(), (ImageView)view.findViewById(R.id.photo_profile));

        // Empty until the tone request succeeds.
        toneAdapter = new ToneAdapter(new ArrayList<>(), getActivity());
        ((ListView)view.findViewById(R.id.tones_profile)).setAdapter(toneAdapter);

        // The toolbar becomes the action bar with an up arrow. The casts require the host to be an
        // AppCompatActivity.
        Toolbar toolbar = view.findViewById(R.id.toolbar_profile);
        toolbar.setTitle(R.string.profile);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Needed for onOptionsItemSelected to receive the up arrow as android.R.id.home.
        setHasOptionsMenu(true);

        loadTones();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // This is an android.app.Fragment, so the back stack to pop is the activity's platform
            // fragment manager.
            getActivity().getFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadTones()
    {
        // Same fields as the chats request except "accion", which asks for the tones.
        FormBody formBody = new FormBody.Builder()
                .add("uuid", MDTextApplication.getInstance().getUuid())
                .add("token", session.getTokenText())
                .add("accion", "tonos")
                .add("key", AppConstants.getKeyApp())
                .build();

        Request request = new Request.Builder()
                .url(AppConstants.getHttpsPrefix() + AppConstants.getDomainText() +
                        AppConstants.getPathHandlerText() + "text.php")
                .post(formBody)
                .build();

        // Created on the main thread before the call, so both callbacks can post UI work to it.
        Handler handler = new Handler(getActivity().getMainLooper());
        session.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                handler.post(() -> session.showError(getActivity(), 0));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                int status = response.code();
                if (status == 200)
                {
                    // Parsed here off the main thread; only the finished list is posted.
                    ArrayList<Tone> tones = new Gson().fromJson(response.body().string(),
                            new TypeToken<ArrayList<Tone>>(){}.getType());
                    handler.post(() -> toneAdapter.setTones(tones));
                }
                else
                {
                    // Non-200 codes go to the shared dialog, where a 401 leads back to login.
                    handler.post(() -> session.showError(getActivity(), status));
                }
            }
        });
    }
}
