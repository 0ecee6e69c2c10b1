/*
 * Lists the search results that Holder keeps and, when a row is tapped, asks the download server
 * to fetch that pack. onCreate builds the list through addFileInView, which maps each Search to a
 * row of icon, file name and details, or shows one info row when there are none. A tap checks
 * Holder's isLimit flag first and otherwise starts SendDownload, which posts the pack's command to
 * the server's download_json address on a background thread and shows a toast on the main thread
 * afterwards.
 */
package matteo.xdccdownloader;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shows the last search results kept in Holder; picking one asks the server to download that pack.
 */
public class SearchActivity extends Activity {

	/** Listview of search results. */
	ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		addFileInView();
	}

	/**
	 * Add search results in list view.
	 */
	public void addFileInView(){
		list = (ListView) findViewById(R.id.listViewSearch);
		// a copy, so that a new search clearing Holder's list does not shift the rows shown
		final List<Search> results = new ArrayList<Search>(((Holder) getApplication()).listaRicerca);
		List<Map<String, String>> values = new ArrayList<Map<String, String>>();

		// With no results the list gets a single info row and no click listener, so no row can
		// start a download.
		if (results.size() > 0){
			for (Search search : results){
				Map<String, String> tmp = new HashMap<String, String>();
				tmp.put("imgSearch", ((Holder) getApplication()).getImageExt(search.ext));
				tmp.put("filename", search.filename);
				// For a result on irc.sample.org, #books, ShelfBot, 3 MB, #7 the English strings
				// give "Server: irc.sample.org, Channel: #books, Bot: ShelfBot, 3 MB, #7".
				tmp.put("description", getString(R.string.text_server)+": "+search.server+", "+getString(R.string.text_canale)+": "+search.canale+", "+getString(R.string.text_bot)+": "+search.bot+", "+search.dim+", "+search.number);
				values.add(tmp);
			}
			SimpleAdapter adapter = new SimpleAdapter(getApplication(), values, R.layout.listlayout_search, new String[] {"imgSearch", "filename", "description"}, new int[] {R.id.imgSearch, R.id.filenameSearch, R.id.descriptionSearch});
			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// the free version's limit of downloads holds here too
					if (((Holder) getApplication()).isLimit){
						Toast.makeText(getApplicationContext(), R.string.text_pro_version, Toast.LENGTH_SHORT).show();
					}
					else{
						// Rows were built from results in the same order, so the clicked position
						// indexes the matching Search in the copy.
						new SendDownload().execute(results.get(position).download);
					}
				}
			});
		}
		else {
			Map<String, String> tmp = new HashMap<String, String>();
			tmp.put("info", getString(R.string.text_no_search));
			values.add(tmp);
			SimpleAdapter adapter = new SimpleAdapter(getApplication(), values, R.layout.listlayout_single, new String[] {"info"}, new int[] {R.id.textSingle});
			list.setAdapter(adapter);
		}
	}

	/**
	 * Asks the server to download a pack; download is the end of the JSON command that Search holds.
	 */
	private class SendDownload extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... download) {
			Holder holder = (Holder) getApplication();
			HttpClient httpClient = new DefaultHttpClient();
			try {
				// When Holder has withPassword set, its prepared post is sent first on the same
				// client, ahead of the download request.
				if (holder.withPassword) httpClient.execute(holder.getHttpPost());
				HttpPost post = new HttpPost(holder.conn_type+"://"+holder.hostname+":"+holder.port+"/download_json");
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("query", "{\"cmd\":" + download[0]));
				try {
					post.setEntity(new UrlEncodedFormEntity(pairs));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				httpClient.execute(post);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached after success and after a caught IOException alike, so the client's
			// connections are released either way.
			httpClient.getConnectionManager().shutdown();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Toast.makeText(getApplicationContext(), R.string.text_xweasel_ok, Toast.LENGTH_SHORT).show();
		}
	}
}
