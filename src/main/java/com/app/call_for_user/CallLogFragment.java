/*
 * Shows the stored call history as a multi-choice list: a tap hands the row's number to the parent
 * fragment for dialing, and long presses select rows for deletion in a contextual action bar.
 * loadCallLogs starts LoadCallLogsTask, which queries the call_logs table in the background and
 * then, on the main thread, builds a SimpleCursorAdapter, works out one date-group header per row,
 * and wires this fragment in as view binder and click listener. The cursor, database, list view,
 * adapter, dateHeaders and actionMode fields are shared by the task, the binder, the click
 * handlers and ActionModeCallback. Binding relies on emptyView and listener having been set in
 * onCreateView.
 */
package com.app.call_for_user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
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
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.logging.LogDispatcher;

public class CallLogFragment extends Fragment implements SimpleCursorAdapter.ViewBinder, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private SimpleCursorAdapter adapter;

	/**
	 * Column order matters: setViewValue and onItemClick read by cursor index, with 1 the number,
	 * 2 date_time, 3 duration, 4 name, 5 thumbnail_uri and 6 call_type.
	 */
	private static final String[]PROJECTION =
		new String[] {
			"_id",
			"number",
			"date_time",
			"duration",
			"name",
			"thumbnail_uri",
			"call_type",
		};
	TextView emptyView;

	/**
	 * Paired by position with TO_VIEW_IDS, so both arrays must keep the same length and order; the
	 * adapter passes each column's cursor index, not its index here, to setViewValue.
	 */
	private final static String[]FROM_COLUMNS =
		new String[] {
			"number",
			"date_time",
			"duration",
			"name",
			"thumbnail_uri",
			"call_type"
		};

	private final static int TO_VIEW_IDS[] = new int[] {
			R.id.call_log_number ,
			R.id.call_log_datetime ,
			R.id.call_log_duration ,
			R.id.call_log_name,
			R.id.call_log_thumbnail ,
			R.id.call_log_call_type
	};

	CallLogDatabase dbHelper;
	SQLiteDatabase database;
	private Cursor cursor;
	ListView listView;
	MainActivity activity;
	public ActionMode actionMode ;
	/**
	 * One entry per cursor row, filled by bindCallLogs; only the first row of each date group gets
	 * a non-empty label.
	 */
	String [] dateHeaders;
    
	View rootView;
    
	private String filter = "";

	/**
	 * Implemented by the parent fragment, which receives the number of a tapped row.
	 */
	public interface CallRequestListener{
		void onCallRequested(String number);
	}

	CallRequestListener listener;

	public CallLogFragment() {


	}

	/**
	 * Returns null rather than throwing if construction fails.
	 */
	public static CallLogFragment newInstance() {
		try{
			return new CallLogFragment();
		}catch (Exception e) {
			Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
			return null;
		}
	}

	public void loadCallLogs(){
		new LoadCallLogsTask(this).execute();
	}
	/**
	 * Called from onCreateView with the parent fragment, not only by the framework; a null parent
	 * passes the cast and leaves listener null.
	 */
	@Override
	public void onAttachFragment(Fragment childFragment) {
		try{
			this.listener = (CallRequestListener)childFragment;
		}catch(ClassCastException e){
			throw new ClassCastException(childFragment.toString()+" must implement OnCallRequestListener");
		}
	}


	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MainActivity.refreshRegisterItem();   	    
		super.onCreateOptionsMenu(menu, inflater);
	}




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,   Bundle savedInstanceState) {

		rootView =inflater.inflate(R.layout.fragment_call_logs, container ,false);



		// Kept for ActionModeCallback, which hides and shows this activity's action bar.
		activity = (MainActivity)getActivity();

		onAttachFragment(getParentFragment());

		emptyView = rootView.findViewById(R.id.no_log);

		return rootView;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Moving the adapter's cursor to the tapped position makes column 1 that row's number.
		Cursor cursor = ((SimpleCursorAdapter)parent.getAdapter()).getCursor();
		cursor.moveToPosition(position);


		// In action mode the list's multiple choice mode has already toggled the tapped row; if
		// that left nothing checked the mode ends, and notifyDataSetChanged makes getView repaint
		// the row backgrounds.
		if(actionMode!=null){
			SparseBooleanArray checked = this.listView.getCheckedItemPositions();
			boolean hasStuffChecked = false;
			//Loop to see if any items are checked
			for(int i = 0; i < checked.size() && !hasStuffChecked; i++)
			{
				// The array can keep false entries for rows that were once checked, so its size
				// alone does not show a selection.
				hasStuffChecked = checked.valueAt(i);
			}
			if(!hasStuffChecked){
				actionMode.finish();
			}

			adapter.notifyDataSetChanged();

			return;
		}else{
			// Outside action mode a tap only dials, so the list's choice mode must not keep the row checked.
			// Unchecking can move the shared cursor, so the number is handed on first.
			listener.onCallRequested(cursor.getString(1));
			listView.setItemChecked(position, false);
		}
	}  



	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press toggles the row itself, then starts action mode on the first selection or
		// ends it once none remain.
		this.listView.setItemChecked(position, !this.listView.isItemChecked(position));
		SparseBooleanArray checked = this.listView.getCheckedItemPositions();
		boolean hasStuffChecked = false;
		//Loop to see if any items are checked
		for(int i = 0; i < checked.size() && !hasStuffChecked; i++)
		{
			hasStuffChecked = checked.valueAt(i);
		}
		if(hasStuffChecked){
			if(actionMode==null){
				actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());	
			}
		}else{
			if(actionMode!=null){
				actionMode.finish();
			}
		}
		adapter.notifyDataSetChanged();

		// Returning true consumes the long press, so onItemClick does not also run for it.
		return true;
	}



	@Override
	public void onPause() {
		super.onPause();

	}



	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Leaving view ends action mode, and onDestroyActionMode then clears every checked row.
		if(!isVisibleToUser){
			if(	this.actionMode != null){
				actionMode.finish();
			}
		}
	}




   
	/**
	 * Returning true means this method bound the view; false lets SimpleCursorAdapter do its
	 * default binding for that column. For a row with name null and number 1234, the name view
	 * shows 1234 and the number view is hidden.
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {


		// A row without a thumbnail gets the placeholder image.
		if (columnIndex == 5 && cursor.getString(5)== null){

			((ImageView)view).setImageDrawable(this.getResources().getDrawable(R.drawable.empty_contacts));
			return true;
		}


		if (columnIndex == 4 && cursor.getString(4)== null){

			((TextView)view).setText(cursor.getString(1));
			return true;
		}

		// Without a name the number is already shown in the name view; a recycled row shows it again
		if (columnIndex == 1)
			view.setVisibility(View.VISIBLE);
		if (columnIndex == 1 &&  cursor.getString(4)== null){

			view.setVisibility(View.GONE);
			return true;
		}

		// Call types 0 to 3 map to outgoing, incoming, missed and disconnected icons; any other
		// value leaves the view's current image but still counts as bound.
		if(columnIndex == 6 ){
			if(cursor.getInt(6)==0)
				((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.ic_call_outgoing_holo_dark));
			if(cursor.getInt(6)==1)
				((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.ic_call_incoming_holo_dark));
			if(cursor.getInt(6)==2)
				((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.ic_call_missed_holo_dark));
			if(cursor.getInt(6)==3)
				((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.ic_call_holo_disconnected_dark));
			return true;
		}

		// Missed calls (type 2) show a blank duration.
		if (columnIndex == 3 && cursor.getInt(6)==2){

			((TextView)view).setText(" ");
			return true;
		}

		// The stored yyyy-MM-dd HH:mm:ss text is shown as abbreviated month, day, year and 12-hour
		// time; if parsing fails the view keeps its current text and the column still counts as
		// bound.
		if (columnIndex == 2 ){
			try{
				SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());        			
				Date date = databaseFormat.parse(cursor.getString(2));
				SimpleDateFormat displayFormat = new SimpleDateFormat("MMM dd yyyy, hh:mm:ss a",Locale.getDefault());
				String display = displayFormat.format(date);
				((TextView)view).setText(display);
			}catch (Exception e) {
				LogDispatcher.instance.info("ng", e.toString());
			}
			return true;
		}

		return false;
	}

	class LoadCallLogsTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The fragment handed to the adapter and list as binder and listeners; the task also
		 * reaches the fragment's fields directly.
		 */
		CallLogFragment owner;
		LoadCallLogsTask(CallLogFragment listFrag){
			owner = listFrag;

		}


		/**
		 * Runs in the background through doInBackground and leaves the helper, database and cursor
		 * in the fragment's fields. Sorting date_time text DESC gives newest first, because the
		 * fixed-width year-first format sorts like the times it holds.
		 */
		protected Void queryCallLogs(Void... v) {


			dbHelper = new CallLogDatabase(getActivity());
			database = dbHelper.getReadableDatabase();

			cursor = database.query("call_logs", PROJECTION, null, null, null, null, "date_time DESC");

			return null;
		}

		/**
		 * Runs on the main thread through onPostExecute, after the query has filled cursor.
		 */
		protected void bindCallLogs(Void v) {
			super.onPostExecute(v);
			// A fragment detached while the query ran has no list to fill.
			if (getActivity() == null)
				return;
			// The list is found through the activity's view hierarchy, not through rootView.
			listView = getActivity().findViewById(R.id.call_log_list);
			adapter = new SimpleCursorAdapter(getActivity(), R.layout.call_log_list_item, cursor, FROM_COLUMNS,
					TO_VIEW_IDS, 0){
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Selection changes call notifyDataSetChanged, so the background is chosen
					// here from the row's checked state each time a row is drawn.
					final View view = super.getView(position, convertView, parent);
					if(listView.isItemChecked(position)){
						view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.contact_item_selected));
					}else{
						view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.contact_item_background));
					}
					try{

							TextView headerView = view.findViewById(R.id.call_log_header);
							String date = dateHeaders[position];
							if (!TextUtils.isEmpty(date)) {
								headerView.setVisibility(View.VISIBLE);
								headerView.setText(date);
							} else {
								headerView.setVisibility(View.GONE);
							}
					}catch (Exception e) {
						Log.e("ng", e.getStackTrace().toString());
					}

					return view;
				}
			};
			try{
				// Parsing with the date-only pattern ignores the trailing time, so each row's date
				// is midnight of its day. A call from any hour yesterday, seen now at 10:00, gives
				// a difference of 34 hours, which truncates to days 1 and the label Yesterday.
				SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

				Date today = new Date();

				// Each flag lets a label go only to the first row in its range; with newest-first
				// order that is the group's newest row. Rows 30 or more days old get no header.
				boolean toadyHeader=false,yesterdayHeader=false,thisweekHeader=false,thismonthHeader=false;

				// Rewinding to before the first row lets moveToNext visit every row, including the
				// first.
				cursor.moveToPosition(-1);

				dateHeaders = new String[cursor.getCount()];   

				// Put a header on the first row of each date group
				while (cursor.moveToNext()) {

					Date date = databaseFormat.parse(cursor.getString(2));
					long  diff = (today.getTime()-date.getTime());
					long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
						if (!toadyHeader && days == 0) {
							toadyHeader = true;
							dateHeaders[cursor.getPosition()] = "Today";
						} else if(!yesterdayHeader && days == 1){
							yesterdayHeader = true;
							dateHeaders[cursor.getPosition()] = "Yesterday";
						}else if(!thisweekHeader && days > 1 && days<= 7){
							thisweekHeader = true;
							dateHeaders[cursor.getPosition()] = "Last Week";
						}else if(!thismonthHeader && days > 7 && days < 30){
							dateHeaders[cursor.getPosition()] = "Last Month";
							thismonthHeader = true;
						}
				}
				// Restores the cursor to the first row after the header pass.
				cursor.moveToFirst();
				adapter.setViewBinder(owner);
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(owner);
				listView.setOnItemLongClickListener(owner);
				System.out.println("mCallLogsCursor=="+(cursor == null)+","+adapter.getCount());
				if(adapter.getCount() == 0){
					emptyView.setVisibility(View.VISIBLE);
				}else{
					emptyView.setVisibility(View.GONE);
				}
			}catch (Exception e)
			{
				Log.e("ng",e.getStackTrace().toString());
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return queryCallLogs(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			bindCallLogs(result);
		}

	}

	private final class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			//deleting
			if (item.getItemId() == R.id.cab_action_delete) {
				// CursorAdapter ids are stable row _id values; they are captured when the menu
				// item is tapped, before the dialog opens.
				final long[] checkedIds = listView.getCheckedItemIds();
				final int count = checkedIds.length;
				final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:

							if(checkedIds.length>0){
								for (long id : checkedIds) {
									String pattern = String.valueOf(id);
									String[] stringArgs = {pattern};
									database.delete("call_logs", "_id LIKE ?", stringArgs);

								}
							}
							// Reloading replaces the cursor so deleted rows disappear, and
							// finishing the mode clears the checked rows.
							loadCallLogs();
							
							final String message = count < 2 ?count +" record deleted":count+" records deleted";
							mode.finish();
							Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
							break;

						case DialogInterface.BUTTON_NEGATIVE:

							break;
						}
					}
				};

				// Chooses singular or plural: 1 gives "Delete 1 record?", 3 gives "Delete 3
				// records?".
				final String message = count < 2 ? "Delete "+count +" record?":"Delete "+count+" records?";
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(message).setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).setTitle("Delete?").setIcon(R.drawable.ic_menu_delete).show();
				return true;
			}

			// Select-all flips the item's checked state and icon, checks or unchecks every row to
			// match, and starts action mode if rows became checked or ends it if all were cleared.
			if(item.getItemId() == R.id.cab_action_select_all){
				boolean checked = item.isChecked();
				item.setChecked(!checked);
				if(item.isChecked()){
					item.setIcon(getResources().getDrawable(R.drawable.checked_checkbox));
					for(int i = 0; i < listView.getAdapter().getCount(); i ++){
						listView.setItemChecked(i, true);
					}
					checked = true;
				}else{
					item.setIcon(getResources().getDrawable(R.drawable.unchecked_checkbox));
					for(int i = 0; i < listView.getAdapter().getCount(); i ++){
						listView.setItemChecked(i, false);
					}
					checked = false;
				}

				if(checked){
					if(actionMode==null){
						actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());	
					}
				}else{
					if(actionMode!=null){
						actionMode.finish();
					}
				}
				return true;
			}

			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getActivity().getMenuInflater().inflate(R.menu.contextual_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

			// Clears every row's checked state so that ordinary taps afterwards only dial.
			for(int i = 0; i < listView.getAdapter().getCount(); i ++){
				listView.setItemChecked(i, false);
			}

			// Clears the field only if it still holds this mode, so a newer mode started meanwhile
			// is kept.
			if (mode == actionMode) {
				actionMode = null;
			}

			activity.getSupportActionBar().show();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Hides the activity's action bar while the contextual bar is shown;
			// onDestroyActionMode shows it again. Returning false means the menu was not changed.
			activity.getSupportActionBar().hide();
			return false;
		}
	}

}
