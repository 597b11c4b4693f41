/*
 * Lists phone-number rows from the device contacts whose display name contains the search text,
 * and passes a tapped row's number to the host activity. The options-menu search view and an
 * ACTION_SEARCH intent both set searchQuery. Each text change restarts loader 0, whose
 * CursorLoader queries Phone.CONTENT_URI with a LIKE filter sorted by name. Finished results are
 * copied into a MatrixCursor that drops repeated adjacent numbers, then swapped into a
 * SimpleCursorAdapter whose view binder shows a placeholder for missing photos. The loader starts
 * only once READ_CONTACTS is granted, either right away or from the permission callback.
 */
package com.pritelor.TpSmartSocial;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ContactSearchFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener,
        SimpleCursorAdapter.ViewBinder {

    /**
     * Adapter source columns, in the same order as ITEM_VIEW_IDS: name to contact_name, number to
     * contact_number and photo to contact_thumbnail. The adapter finds them by name in the
     * MatrixCursor built from CURSOR_COLUMNS.
     */
    @SuppressLint("InlinedApi")
    private static final String[] LIST_PROJECTION = {
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB) ?
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI :
                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID
    };

    private static final int[] ITEM_VIEW_IDS = {R.id.contact_name, R.id.contact_number, R.id.contact_thumbnail};
    @SuppressLint("InlinedApi")
    private static final String[] CURSOR_COLUMNS;

    static {
        // Positions are fixed because other methods read them by index: 0 (row id) and 1 (lookup
        // key) in onItemClick, 3 (number) in onItemClick and in the duplicate check, and 4 (photo)
        // in setViewValue.
        String[] columns = new String[5];
        columns[0] = BaseColumns._ID;
        columns[1] = ContactsContract.Data.LOOKUP_KEY;
        columns[2] = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME : ContactsContract.Contacts.DISPLAY_NAME;
        columns[3] = ContactsContract.CommonDataKinds.Phone.NUMBER;
        columns[4] =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI :
                        ContactsContract.CommonDataKinds.Phone.PHOTO_ID;
        CURSOR_COLUMNS = columns;
    }

    /**
     * One placeholder, filled by onCreateLoader with the wildcard-wrapped query.
     */
    @SuppressLint("InlinedApi")
    private static final String SELECTION_CLAUSE = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";
    private String searchQuery = "";
    /**
     * A reused one-element array; onCreateLoader overwrites its element before each query.
     */
    private String[] selectionArgs = {""};
    private SimpleCursorAdapter adapter;
    SearchView searchView;
    ListView listView;
    /**
     * The host activity, cast in onAttach; it receives the number of a tapped row.
     */
    DialerCallbackListener listener;
    long selectedContactId;
    String selectedLookupKey;

    public ContactSearchFragment() {
    }

    /**
     * Uses the same loader id 0 as initLoader, so the running query is replaced by one built from
     * the current searchQuery.
     */
    private void restartContactLoader() {
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * The searchString argument is read back in onCreate as the starting query.
     */
    public static ContactSearchFragment newInstance(String searchValue) {
        ContactSearchFragment fragment = new ContactSearchFragment();

        Bundle args = new Bundle();
        args.putString("searchString", searchValue);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            MatrixCursor matrixCursor = new MatrixCursor(CURSOR_COLUMNS);

            // Skip consecutive rows with the same number
            if (data.moveToFirst()) {
                String lastName = "";
                // A continue inside do-while jumps to the while condition, so moveToNext still
                // runs and a skipped row cannot stall the loop. Only adjacent duplicates are
                // dropped: numbers A, A, B, A give A, B, A.
                do {
                    String currentName = data.getString(3);
                    if (TextUtils.equals(currentName, lastName))
                        continue;
                    lastName = currentName;
                    matrixCursor.addRow(new Object[]{
                            data.getString(0), data.getString(1), data.getString(2), data.getString(3), data.getString(4)
                    });
                } while (data.moveToNext());
            }
            adapter.swapCursor(matrixCursor);
        } catch (Exception exception) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement DialerCallbackListener; otherwise the cast fails and is
            // rethrown with a message naming the activity.
            listener = (DialerCallbackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DialerCallbackListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // This can be null if the argument was stored as null; onCreateView turns null into an
            // empty string.
            searchQuery = getArguments().getString("searchString");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Wraps the query in wildcards for a substring match: "an" becomes "%an%", and an empty
        // query gives "%%", which matches every row with a non-null name. SQLite's LIKE ignores
        // ASCII case.
        selectionArgs[0] = "%" + searchQuery + "%";

        // Sorting by display name without case keeps each contact's rows together, which gives the
        // adjacent-number check in onLoadFinished its duplicates to find.
        return new CursorLoader(getActivity(),

                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                CURSOR_COLUMNS,
                SELECTION_CLAUSE,
                selectionArgs,
                ContactsContract.Data.DISPLAY_NAME + " COLLATE NOCASE"
        );


    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs after the menu has restored the previous search view's state (an icon, empty text).

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchMenuItem.setVisible(true);

        searchView.setQueryHint(getActivity().getResources().getString(R.string.contact_search_hint));
        TextView searchText = searchView.findViewById(R.id.search_src_text);
        searchText.setHintTextColor(Color.WHITE);
        // The listener is attached after setQuery, so restoring the text here does not trigger a
        // reload.
        searchView.setQuery(searchQuery, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                restartContactLoader();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke restarts the loader, so the list follows the text as it is
                // typed.
                searchQuery = newText;
                restartContactLoader();
                return true;
            }
        });

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        Intent intent = getActivity().getIntent();
        // A search intent delivered to the activity overrides the query passed in the arguments.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
            searchQuery = intent.getStringExtra(SearchManager.QUERY);

        if (searchQuery == null) {
            searchQuery = "";
        }

        // Request code 0 matches the case handled in onRequestPermissionsResult; the loader starts
        // only once the permission is present.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_CONTACTS}, 0);
        } else {
            getLoaderManager().initLoader(0, null, this);
        }

        listView = (ListView) view.findViewById(R.id.contact_list);

        // The adapter starts with no cursor, and onLoadFinished supplies one. Flag 0 turns off
        // auto-requery because the loader delivers fresh data.
        adapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.contact_list_item,
                null,
                LIST_PROJECTION,
                ITEM_VIEW_IDS,
                0);
        adapter.setViewBinder(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's deduplicated MatrixCursor, so columns are read at their
        // CURSOR_COLUMNS positions.
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        selectedContactId = cursor.getLong(0);
        selectedLookupKey = cursor.getString(1);

        listener.onCallRequest(cursor.getString(3));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the loaded data when the loader resets.
        adapter.swapCursor(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // An empty results array, which comes from an interrupted request, counts as a
                // denial, and the list is hidden.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLoaderManager().initLoader(0, null, this);
                } else {
                    listView.setVisibility(View.GONE);
                }
                return;
            }
        }
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        // columnIndex is the cursor column being bound, and 4 is the photo column. A null photo
        // gets the placeholder drawable, and returning true stops default binding. Anything else
        // returns false, so SimpleCursorAdapter binds the value itself.
        if (columnIndex == 4) {
            if (cursor.getString(4) == null) {
                ImageView imageView = (ImageView) view;
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.empty_contacts));
                return true;
            }
        }
        return false;
    }
}
