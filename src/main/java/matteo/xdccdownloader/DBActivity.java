package matteo.xdccdownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Show the personal database saved on XDCC Manager server.
 */
public class DBActivity extends Activity {

	/** Listview of database values. */
	ListView list;
	/** Progress dialog. */
	ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_db);

		// The list is built once here from Holder.listaDB, so row position equals the listaDB
		// index.
		addFileInView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_db, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//check selected menu item
		if (id == R.id.action_saveDB)
		{ 
			// The dialog must exist before SendDB starts, because doInBackground dismisses it
			// through this field.
			progressDialogCircle();
			//save data on server
			new SendDB().execute();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Add Files in list view.
	 */
	public void addFileInView(){

		//get listview
		list = (ListView) findViewById(R.id.listViewDB);
		//get size of db list
		int size = ((Holder) getApplication()).listaDB.size();
		//create map array
		List<Map<String, String>> values = new ArrayList<Map<String, String>>();

		// With an empty database, a single placeholder row is shown instead, with no DB entry
		// behind it.
		if (size > 0){
			//add items to the list		
			for(int i = 0; i < size; i++)
			{
				Map<String, String> tmp = new HashMap<String, String>();
				tmp.put("nameDB", ((Holder) getApplication()).listaDB.get(i).canale + " - " + ((Holder) getApplication()).listaDB.get(i).server);
				tmp.put("descriptionDB", ((Holder) getApplication()).listaDB.get(i).url_server + ", " + ((Holder) getApplication()).listaDB.get(i).lista);
				values.add(tmp);
			}	

			//add data in array adapter
			SimpleAdapter adapter = new SimpleAdapter(getApplication(), values, R.layout.listlayout_db, new String[] { "nameDB", "descriptionDB" }, new int[] { R.id.nameDB, R.id.descriptionDB }) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// a recycled row takes the grey of its new entry, not of the one it showed before
					View row = super.getView(position, convertView, parent);
					row.setBackgroundColor(((Holder) getApplication()).listaDB.get(position).remove ? Color.LTGRAY : Color.TRANSPARENT);
					return row;
				}
			};
			// Rows are added in listaDB order, which lets the long-press handler use position
			// directly as a listaDB index.
			list.setAdapter(adapter);

			//set onlong item click on the listview
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

					// A long-press toggles the removal flag of the matching entry. Nothing is sent
					// until the save menu item runs SendDB.
					if (((Holder) getApplication()).listaDB.get(position).remove==true){
						((Holder) getApplication()).listaDB.get(position).remove = false;  		
						view.setBackgroundColor(Color.TRANSPARENT);
					}
					else{
						((Holder) getApplication()).listaDB.get(position).remove = true;
						// A grey row marks an entry that will be sent with its remove flag on.
						view.setBackgroundColor(Color.LTGRAY);
					}

					// Returning false reports the long-press as not consumed.
					return false;
				}
			});
		}
		else {
			//create a fake item in the listview
			Map<String, String> tmp = new HashMap<String, String>();
			tmp.put("nameDB", getString(R.string.text_no_db));
			values.add(tmp);

			//add data in array adapter
			SimpleAdapter adapter = new SimpleAdapter(getApplication(), values, R.layout.listlayout_single, new String[] { "nameDB" }, new int[] { R.id.textSingle });
			list.setAdapter(adapter);

			//set onlong item click on the listview
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The placeholder row has no listaDB entry, so its long-press must not index
					// the list.
					return false;
				}
			});
		}
	}

	/**
	 * Show an async progress dialog during a task.
	 */
	public void progressDialogCircle() {
		progress = new ProgressDialog(this);
		progress.setMessage( getString(R.string.text_progress) +  "...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		progress.show();
	}

	/**
	 * Show an alert to the user.
	 */
	public void showAlertDialogModify() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// Setting Dialog Title
		alertDialog.setTitle(R.string.text_db_info_title);
		// Setting Dialog Message
		alertDialog.setMessage(R.string.text_db_info_message);
		// On pressing OK button
		alertDialog.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
			}
		});
		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * SendDB.
	 * Use to send db data after the user has modified the db list.
	 * It's performed with an async task.
	 */
	private class SendDB extends AsyncTask<Void, Void, Void> {

		String dbToSend;
		boolean sent;

		@Override
		protected Void doInBackground(Void... params) {

			//get personal db in json format
			dbToSend = ((Holder) getApplication()).prepareJsonPersonalDB(null);
			//send it to the server
			sent = ((Holder) getApplication()).sendDBData(dbToSend);

			progress.dismiss();
			return null;
		}

		/**
		 * The alert is shown when the send reached the server; otherwise a toast says it could not.
		 */
		@Override
		protected void onPostExecute(Void result) {
			//show alert
			if (sent)
				showAlertDialogModify();
			else
				Toast.makeText(getApplicationContext(), R.string.text_host_err, Toast.LENGTH_SHORT).show();
		}
	}

}
