/*
 * Loads a list of people from the server and shows it in a searchable list. When the view is
 * created the fragment shows a spinner and posts a form request to directorio.php. The OkHttp
 * callback reads and parses the JSON off the main thread, then posts back to the main thread to
 * fill the adapter and hide the spinner. Every finished load, success or failure, sets
 * pendingRefresh, so the next time setUserVisibleHint reports the page visible it loads again.
 * Typing in the toolbar search filters the adapter's full list, and opening the search hides the
 * host's navigation.
 */
package com.drasabex.mdtext.directory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.managers.HelpActivity;
import com.drasabex.mdtext.managers.MainActivity;
import com.drasabex.mdtext.models.directory.Person;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;
import com.drasabex.mdtext.views.adapters.PersonAdapter;
import com.drasabex.mdtext.views.widgets.DividerDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class DirectoryFragment extends Fragment
{
    private MDTextApplication application;
    private SessionManager session;
    private RecyclerView recyclerView;
    private PersonAdapter adapter;
    private View progressBar;

    // Set to 1 once a load has finished; the next time the page becomes visible it reloads.
    private int pendingRefresh = 0;

    /**
     * Filters on every keystroke; submitting adds nothing beyond that.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextSubmit(String query)
        {
            // Returning false leaves the submit to the SearchView's default handling, because the
            // list is already filtered as the text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText)
        {
            // Starts from getAllPersons each time rather than from the last result. An empty query
            // keeps every entry, since contains("") is true.
            List<Person> persons = filterPersons(adapter.getAllPersons(), newText);
            adapter.applyUpdate(persons);
            // Jumps to the top so the first match is in view after the list shrinks.
            recyclerView.scrollToPosition(0);

            // True marks the text change as handled here.
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_directory, container, false);

        recyclerView = view.findViewById(R.id.recyclerView_directory);
        progressBar = view.findViewById(R.id.progressBar_directory);

        application = MDTextApplication.getInstance();
        session = SessionManager.getInstance();
        // Starts empty; the list is filled only when a load finishes.
        adapter = new PersonAdapter(new ArrayList<>(), getActivity());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), DividerDecoration.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Lets RecyclerView skip re-measuring itself when the items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // The first load runs here, with the spinner replacing the list until the callback posts
        // back.
        showLoading(true);
        loadDirectory();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes items already in the menu before inflating this fragment's own, so the search
        // and help items do not pile up on another page's entries.
        menu.clear();
        inflater.inflate(R.menu.menu_directory, menu);

        MenuItem searchItem = menu.findItem(R.id.directory_search);
        SearchView search = (SearchView)searchItem.getActionView();

        search.setOnQueryTextListener(queryListener);
        // Without this the SearchView keeps its default maximum width and does not fill the
        // toolbar.
        search.setMaxWidth(Integer.MAX_VALUE);

        // Hides the host's navigation while search is open and restores it on collapse. The casts
        // require the host to be MainActivity, and returning true lets the item expand or
        // collapse.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                ((MainActivity)getActivity()).setNavigationVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                ((MainActivity)getActivity()).setNavigationVisibility(View.VISIBLE);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.directory_help:
                openHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Reloads only after an earlier load has finished. The flag is cleared first, so further
        // visibility calls do not start a second request while this one runs.
        if (getUserVisibleHint() && pendingRefresh != 0)
        {
            pendingRefresh = 0;
            showLoading(true);
            loadDirectory();
        }
    }

    private void openHelp()
    {
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        getActivity().startActivity(intent);
    }

    private void loadDirectory()
    {
        // Without a token no request is sent and the user is sent to login.
        if (session.getToken() == null)
        {
            Utilities.goToLogin(getActivity());
        }
        else
        {
            // Form fields: device uuid, session token, the action "traer" and the app key.
            FormBody formBody = new FormBody.Builder()
                    .add("uuid", application.getUuid())
                    .add("token", session.getToken())
                    .add("accion", "traer")
                    .add("key", AppConstants.getKeyApp())
                    .build();

            Request request = new Request.Builder()
                    .url(AppConstants.getHttpsPrefix() + session.getDomain() +
                            AppConstants.getPathHandler() + "directorio.php")
                    .post(formBody)
                    .build();

            // OkHttp runs these callbacks off the main thread, so every change to views and fields
            // is posted to the handler.
            session.newCall(request).enqueue(new Callback() {
                // Built along with the callback object, on the calling thread, so getActivity()
                // must be non-null at that moment.
                Handler handler = new Handler(getActivity().getMainLooper());

                @Override
                public void onFailure(Call call, IOException e)
                {
                    e.printStackTrace();

                    // The error is shown only when the page is visible. The spinner is hidden and
                    // pendingRefresh is set either way, so the next visit tries again.
                    handler.post(() -> {
                        if (getUserVisibleHint())
                            session.showError(getActivity(), 0);

                        showLoading(false);
                        pendingRefresh = 1;
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    int status = response.code();
                    if (status == 200)
                    {
                        // string() reads the whole body and closes the response. Parsing also
                        // happens here, off the main thread.
                        String json = response.body().string();
                        ArrayList<Person> persons = parsePersons(json);

                        handler.post(() -> {
                            adapter.replacePersons(persons);
                            showLoading(false);
                            pendingRefresh = 1;
                        });
                    }
                    else
                    {
                        // The body is unused, so the response is closed to free the connection.
                        response.close();
                        handler.post(() -> {
                            if (getUserVisibleHint())
                                session.showError(getActivity(), status);

                            showLoading(false);
                            pendingRefresh = 1;
                        });
                    }
                }
            });
        }
    }

    private ArrayList<Person> parsePersons(String json)
    {
        Gson gson = new GsonBuilder().create();
        ArrayList<Person> persons = null;
        
        try
        {
            // The TypeToken carries the List<Person> element type that erasure would otherwise
            // drop.
            persons = gson.fromJson(json, new TypeToken<List<Person>>(){}.getType());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // A parse exception, caught above, or a null result from Gson gives an empty list, so the
        // adapter never receives null.
        return persons == null ? new ArrayList<>() : persons;
    }

    private List<Person> filterPersons(List<Person> list, String text)
    {
        // The match ignores case because both the query and each field are lowercased. Example:
        // "ana" matches a person whose first name is "Mariana" through the joined name.
        text = text.toLowerCase();
        List<Person> persons = new ArrayList<>();

        for (Person person : list)
        {
            // First and last name are joined with a space, so a query such as "ana p" can match
            // across both parts.
            String name = (person.getNombre() + ' ' + person.getApellido()).toLowerCase();
            String position = person.getCargo().toLowerCase();
            String correo = person.getCorreo().toLowerCase();
            String phone = person.getTelefonoC().toLowerCase();

            if (name.contains(text) || position.contains(text) ||
                    correo.contains(text) || phone.contains(text))
                persons.add(person);
        }

        return persons;
    }

    private void showLoading(boolean loading)
    {
        // The list and the spinner are never visible at the same time.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }
}
