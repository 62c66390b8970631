/*
 * Lists phone contacts whose display name contains the current search text and hands the tapped
 * contact's number to a parent listener. A CursorLoader queries the contacts provider with a LIKE
 * filter. onLoadFinished copies the rows into a MatrixCursor, dropping rows with no number and
 * repeats of the row just kept, and swaps that copy into a SimpleCursorAdapter whose ViewBinder
 * supplies a placeholder photo. The search text comes from the fragment arguments, a search intent
 * or the toolbar SearchView, and each change restarts loader 0. Loading waits until READ_CONTACTS
 * is granted.
 */
package com.app.call_for_user;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ContactSearchFragment extends Fragment implements LoaderManager.LoaderCallbacks, SimpleCursorAdapter.ViewBinder, AdapterView.OnItemClickListener {
    /**
     * FROM_COLUMNS and TO_VIEWS are parallel: the name, number and photo columns bind to the
     * item's name, number and thumbnail views in that order.
     */
    @SuppressLint("InlinedApi")
    private static final String[] FROM_COLUMNS = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI :
                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID)
    };
    private static final int[] TO_VIEWS = {
            R.id.contact_name, R.id.contact_number, R.id.contact_thumbnail
    };
    /**
     * Column order here fixes the indices read elsewhere: 0 _ID, 1 LOOKUP_KEY, 2 DISPLAY_NAME, 3
     * NUMBER, 4 photo. updateContacts copies rows in this order, and onItemClick and setViewValue
     * read by these positions.
     */
    @SuppressLint("InlinedApi")
    private static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI :
                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID)
    };
    /**
     * The single placeholder is filled by onCreateLoader with the query wrapped in percent signs,
     * so matching is a substring test on the name.
     */
    @SuppressLint("InlinedApi")
    private static final String SELECTION =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY :
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    + " LIKE ?";

    TextView emptyView;
    OnNumberSelectedListener callback;
    ListView contactList;
    /**
     * selectedId, selectedName and selectedUri describe the last tapped row and are set only in
     * onItemClick.
     */
    long selectedId;
    String selectedName;
    Uri selectedUri;
    SearchView searchView;
    private SimpleCursorAdapter adapter;
    /**
     * query holds the current search text. selectionArgs is one shared array whose single slot is
     * overwritten on every onCreateLoader call.
     */
    private String query = "";
    private String[] selectionArgs = {query};

    public ContactSearchFragment() {

    }

    /**
     * The search string is read back into query in onCreate, so a new instance starts out filtered
     * by it.
     */
    public static ContactSearchFragment newInstance(String searchString) {
        ContactSearchFragment fragment = new ContactSearchFragment();
        Bundle args = new Bundle();
        args.putString("searchString", searchString);
        fragment.setArguments(args);
        return fragment;
    }

    private void reload() {
        // Without READ_CONTACTS the provider refuses the query.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Rows arrive sorted by name, so comparing with the previous kept number removes only adjacent
     * duplicates. Example: rows (Ann, 555), (Ann, 555), (Bob, 777) keep the first and third, and a
     * later (Cy, 555) stays because 777 sits between. Any exception raised here is caught and
     * ignored.
     */
    public void updateContacts(Loader<Cursor> loader, final Cursor cursor) {

        try {
            String lastPhoneNumber = "";
            final MatrixCursor matrixCursor = new MatrixCursor(PROJECTION);
            if (cursor.moveToFirst()) {
                do {
                    String phoneNumber = cursor.getString(3);
                    // Index 3 is NUMBER per PROJECTION. A row without a number has nothing to dial
                    // and is left out.
                    if (phoneNumber != null && phoneNumber.compareTo(lastPhoneNumber) != 0) {
                        matrixCursor.addRow(
                                new Object[]{cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                        cursor.getString(3), cursor.getString(4)});
                        lastPhoneNumber = phoneNumber;
                    }
                } while (cursor.moveToNext());
            }
            adapter.swapCursor(matrixCursor);
            // Emptiness is judged on the loaded cursor, not the filtered copy, so the empty view
            // shows only when the provider returned no rows.
            emptyView.setVisibility(isCursorEmpty(cursor) ? View.VISIBLE : View.GONE);
        }catch (Exception ex){

        }

    }

    /**
     * moveToFirst returns false for a cursor with no rows, so the count check rarely decides. The
     * call also leaves the cursor at its first row.
     */
    public boolean isCursorEmpty(Cursor cursor) {
        return !cursor.moveToFirst() || cursor.getCount() == 0;
    }

    /**
     * onCreateView calls this itself with the parent fragment. The parent must implement
     * OnNumberSelectedListener, or a ClassCastException is thrown carrying the fragment's
     * description.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        try {
            callback = (OnNumberSelectedListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement OnCallRequestListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            query = getArguments().getString("searchString");
        // This is needed so that onCreateOptionsMenu runs and can set up the SearchView.
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
        // Example: query "an" becomes "%an%", which matches "Jane" and "Anna". An empty query
        // becomes "%%", which matches every name. The NOCASE sort keeps equal names adjacent for
        // the duplicate check in updateContacts.
        selectionArgs[0] = "%" + query + "%";
        return new CursorLoader(
                getActivity(),
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                SELECTION,
                selectionArgs,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE");
    }

    @Override
    //To load Menu for Search view
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The menu must already contain action_search with a SearchView as its action view; this
        // method only configures it. Typing and submitting both store the text and call reload, so
        // the list is filtered again on each keystroke.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchItem.setVisible(true);
        searchView.setQueryHint(getActivity().getResources().getString(R.string.contact_search_hint));
        // Expands the view at once, so the search field is open without a tap.
        searchView.onActionViewExpanded();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                query = newText;
                reload();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                ContactSearchFragment.this.query = query;
                reload();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        // A search intent on the hosting activity overrides the argument query. A missing extra
        // yields null, which is replaced by an empty string below so that the pattern becomes
        // "%%".
        Intent intent = getActivity().getIntent();
        emptyView = view.findViewById(R.id.no_contact);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            //Get Query String
            query = intent.getStringExtra(SearchManager.QUERY);
        }
        if (query == null)
            query = "";
        onAttachFragment(getParentFragment());
        // Loading starts only once READ_CONTACTS is held. Request code 0 must match the case in
        // onRequestPermissionsResult, which starts the same loader id 0; the fragment asks, so the
        // result comes back to it.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
        } else
            getLoaderManager().initLoader(0, null, this);

        contactList = view.findViewById(R.id.contact_list);
        // The adapter starts with no cursor. onLoadFinished supplies the filtered copy and
        // onLoaderReset removes it.
        adapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.contact_list_item,
                null,
                FROM_COLUMNS,
                TO_VIEWS,
                0);
        adapter.setViewBinder(this);
        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(this);
        return view;
    }

    @Override
    //On clicking list trigger callback
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        // The adapter's cursor is the MatrixCursor built in updateContacts, so the position
        // matches the clicked row and the indices follow PROJECTION: 0 is _ID, 1 the lookup key, 3
        // the number.
        Cursor cursor = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
        cursor.moveToPosition(position);
        selectedId = cursor.getLong(0);
        selectedName = cursor.getString(1);

        // The lookup URI is kept in selectedUri; only the number goes to the listener.
        selectedUri = ContactsContract.Contacts.getLookupUri(selectedId, selectedName);
        callback.onCallRequested(cursor.getString(3));

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateContacts(loader, (Cursor) data);

    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Dropping the cursor stops the adapter from reading one that the loader is about to
        // close.
        adapter.swapCursor(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLoaderManager().initLoader(0, null, this);
                } else {
                    // When the permission is denied, the list is hidden and no loader is started.
                    contactList.setVisibility(View.GONE);

                }
                return;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Each time the page becomes visible the filter is cleared, so the full list is loaded
            // again.
            query = "";
            // The pager may mark the page visible before the fragment is attached.
            if (isAdded()) {
                reload();
            }
        }
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Index 4 is the photo column. Returning true means the view was bound here. Returning
        // false lets SimpleCursorAdapter bind the URI itself, and every other column always takes
        // that default path.
        if (columnIndex == 4) {

            String photoUri = cursor.getString(4);
            //if cursor doesn't contain url of image
            if (photoUri == null) {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.empty_contacts));
                return true;
            }
            return false;

        }

        return false;
    }

    //Interface to  pass selected contact to Parent Fragment or Activity
    public interface OnNumberSelectedListener {
        /**
         * Receives the number string of the tapped row.
         */
        void onCallRequested(String number);
    }
}
