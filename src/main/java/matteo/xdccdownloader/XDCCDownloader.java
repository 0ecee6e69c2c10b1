/*
 * Drives a remote download server's web interface from the phone. The user's host, port and
 * optional login are saved to preferences, and its HTML pages are fetched and parsed line by line
 * into downloads, search results, settings and custom list rows. UI handlers raise one mode flag
 * (operation, research, xweasel, settings, erase_complete, viewDB or addDB) and start an HttpTask.
 * In the background the task serves the first raised flag, then reads the version and the download
 * list. onPostExecute redraws the list on the main thread. Connection data is shared through the
 * application's Holder object, and a RefreshView thread can repeat the download-list task every
 * timeSleep seconds.
 */
package matteo.xdccdownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Most fields are parse scratch or mode flags shared between the UI thread, HttpTask's background
 * thread and the RefreshView thread, so the meaning of a field at any moment depends on which of
 * these last wrote it.
 */
public class XDCCDownloader extends Activity {
	/**
	 * Splits the saved preference strings on a single space, for example a saved host "srv 8080"
	 * becomes ["srv", "8080"].
	 */
	private String delimiter = " ";
	/**
	 * findDownload splits a server line on this first, then splits each half on delimiter2 and
	 * keeps the part after the colon.
	 */
	private String delimiter1 = ", ";
	private String delimiter2 = ": ";
	/**
	 * login comes from textLogin split into at most two parts, so a password may itself contain
	 * spaces; host holds hostname then port.
	 */
	private String tmp, login[], host[];
	/**
	 * Per-download values filled from successive HTML lines in findDownload and copied into a
	 * Download when the closing list item tag is seen.
	 */
	String filename, server, canale, bot, download;
	String status, statusImg, resume, pause, stop, erase;
	/**
	 * Saved timer as [seconds, choice index], for example "15 3" for the fourth choice of
	 * setTimer.
	 */
	private String time[];
	/**
	 * Values for one search result row, filled cell by cell in findResultRequest mode 1 and copied
	 * into a Search at the end of the row.
	 */
	String extSearch, serverSearch, canaleSearch, botSearch;
	String dimSearch, numberSearch, filenameSearch, downloadSearch;
	/**
	 * init_index and last_index are scratch bounds for every substring taken by the parsers; idx
	 * is the first visible list position kept across redraws.
	 */
	int init_index, last_index, percentuale, idx;
	private String srv[],can[], bt[];
	/**
	 * indexTime is the chosen row in setTimer (0 to 4) and timeSleep the matching seconds; a zero
	 * indexTime means auto refresh is off.
	 */
	int timeSleep, indexTime, limit; // limite di 3 download (versione free)
	/**
	 * The mode flags are tested in a fixed order in doInBackground, so when several are raised
	 * together only the first one in that order is served on that run.
	 */
	boolean operation, research, xweasel, settings, erase_complete;
	boolean addDB, viewDB, isParse;
	/**
	 * Rebuilt from scratch each time the download list is parsed; list positions in the view are
	 * indexes into this list.
	 */
	LinkedList<Download> listaFile;
	ProgressDialog progress;
	SharedPreferences prefs;
	ListView list;
	Editor editor;
	String textHostPort, textLogin, textTimeSleep, textConnType;
	private String srvCan[];
	/**
	 * reinsert_value makes onPostExecute reset the connection and ask for the host again; toAdd
	 * marks that a download entry is complete.
	 */
	boolean reinsert_value, toAdd;
	/**
	 * One-shot flags: the saved settings are parsed on the first task only, the refresh thread is
	 * started once from onCreate's task, and the first onResume is skipped because onCreate
	 * already fetched.
	 */
	boolean isFirstTimeRefreshCreate = true, isFirstTimeRefreshResume = true, isFirstTimeHost = true, isFirstTimeOpen = true;
    /**
     * refreshIsUP keeps the RefreshView loop running; hostIsUP is cleared when a request to the
     * host gets no response at all.
     */
    boolean refreshIsUP = false, hostIsUP = true;
    /**
     * Raised when no host was saved at start; while true, doInBackground skips reading the saved
     * settings and starting the refresh thread, because the dialogs fill Holder directly.
     */
    boolean sign;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle, mDrawerTitle;
    FloatingActionButton floatingActionRefresh, floatingActionLogout, floatingActionAddChannel, floatingActionDownloadCompleted, floatingActionDownloadError;
    FloatingActionMenu floatingActionsMenu; 
    SwipeRefreshLayout mSwipeRefreshLayout;
    Drawable colorBackgroundCollapsed;
    Menu menu;
    AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Download count at which the free version disables add and search (see addFileInView).
		this.limit = 3;
		sign = false;
		((Holder) this.getApplication()).withPassword = false;
		hostIsUP = true;
		toAdd = false;
		isParse = false;
		status = "";
		filename = "";
		init_index = 0;
		last_index = 0;
		listaFile = new LinkedList<Download>();
		// All connection choices are kept in the private "mypref" preferences under the four keys
		// read below.
		prefs = getSharedPreferences("mypref", MODE_PRIVATE);
		editor = prefs.edit();
		this.textHostPort = prefs.getString("textHostPort", "init"); // initially, it doesn't exist a HostPort
		this.textLogin = prefs.getString("textLogin", "init"); // initially, it doesn't exist a textLogin
		this.textTimeSleep = prefs.getString("textTimeSleep", "init"); // initially, it doesn't exist a textTimeSleep
		this.textConnType = prefs.getString("textConnType", "http"); // initially, it doesn't exist a textConnType (default: http)
		this.operation = false; // if user click on 'stop', 'resume', 'pause' or 'erase' button
		this.research = false; // if user click on 'find' button
		this.xweasel = false; // if user want to add a new download to xweasel
		this.settings = false; // if user want to see settings
		this.erase_complete = false; // if user want to erase completed or failed downloads
		this.viewDB = false; // if user want to view db file (powerscript)
		this.addDB = false; // if user want to add a server to db file (personal)
		this.reinsert_value = false; // if HostPort and/or Login is/are missing
		// A saved host means the user set up a connection before, so fetching can start at once;
		// otherwise a default timer "0 0" and http are stored and the setup dialogs begin.
		if(!this.textHostPort.equals("init")){ // if HostPort exist
		    this.refreshIsUP = true;
		    sign = false;
			// The progress dialog must exist before the task runs, because addFileInView and
			// several parsers dismiss it.
			this.progressDialogCircle();
			// onPostExecute is posted to the main thread, so it cannot run before this onCreate
			// returns and the layout below is set.
			new HttpTask().execute();
		}
		else{
			this.refreshIsUP = false;
			this.timeSleep = 0;
			this.indexTime = 0;
			// Stored as "seconds index"; here "0 0", which doInBackground later splits back into
			// timeSleep 0 and indexTime 0.
			this.editor.putString("textTimeSleep", this.timeSleep+" "+this.indexTime);
			this.editor.commit();
			((Holder) this.getApplication()).conn_type = "http";
			sign = true;
			this.showAlertDialogUse();
		}
		setContentView(R.layout.activity_xddcdownloader);
		
		this.mSwipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.activity_main_swipe_refresh_layout);
		this.mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimary);
	    // A pull to refresh starts a fetch and then zeroes the saved scroll position, so the
	    // redrawn list starts from its top.
	    this.mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				XDCCDownloader.this.refresh();
				// Runs after refresh() has already captured the current position, overwriting it
				// with 0 and 0.
				XDCCDownloader.this.idx = topOffset = 0;
				mSwipeRefreshLayout.setRefreshing(true);
			}
		});
	    
	    this.setFloatingActionButton();	
	    
	    this.mTitle = this.mDrawerTitle = this.getTitle();
	    this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.mDrawerList = (ListView) findViewById(R.id.left_drawer);
        this.mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // The order of the four entries must match the positions handled in selectItem (0 search,
        // 1 settings, 2 custom list, 3 info).
        List<Map<String, String>> values = new ArrayList<Map<String, String>>(); // values to add values to SimpleAdapter
        Map<String, String> tmp = new HashMap<String, String>();
        // The icon is stored as its resource id in string form; SimpleAdapter turns such a string
        // back into an image resource when it binds an ImageView.
        tmp.put("navImg", String.valueOf(R.drawable.ic_action_search_gray));
        tmp.put("textImg", this.getString(R.string.action_viewsearch));
        values.add(tmp);
        Map<String, String> tmp1 = new HashMap<String, String>();
        tmp1.put("navImg", String.valueOf(R.drawable.ic_action_settings));
        tmp1.put("textImg", this.getString(R.string.action_settings));
        values.add(tmp1);
        Map<String, String> tmp2 = new HashMap<String, String>();
        tmp2.put("navImg", String.valueOf(R.drawable.ic_action_storage));
        tmp2.put("textImg", this.getString(R.string.action_db));
        values.add(tmp2);
        Map<String, String> tmp3 = new HashMap<String, String>();
        tmp3.put("navImg", String.valueOf(R.drawable.ic_action_about));
        tmp3.put("textImg", this.getString(R.string.title_activity_info));
        values.add(tmp3);
        SimpleAdapter navAdapter = new SimpleAdapter(this.getApplication(), values, R.layout.listlayout_navigation, new String[] {"navImg", "textImg"}, new int[] {R.id.imgNavigation, R.id.textNavigation});
        this.mDrawerList.setAdapter(navAdapter);
        this.mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // The toggle swaps the action bar title between the activity title and the drawer title
        // and rebuilds the options menu on each open or close.
        this.mDrawerToggle = new ActionBarDrawerToggle(this, this.mDrawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                XDCCDownloader.this.getActionBar().setTitle(mTitle);
                XDCCDownloader.this.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                XDCCDownloader.this.getActionBar().setTitle(mDrawerTitle);
                XDCCDownloader.this.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };

        // Set the drawer toggle as the DrawerListener
        this.mDrawerLayout.setDrawerListener(this.mDrawerToggle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.menu_xddcdownloader, menu);
		// Kept so that showLimitInMenu can enable or disable items later, after each download list
		// redraw.
		this.menu = menu;
		this.showLimitInMenu();
		return true;
	}

	/** Add and search are off while the free version's limit of downloads is reached. */
	private void showLimitInMenu(){
		if(this.menu != null){ // the menu comes with the first frame, which may follow the download list
			// Holder.isLimit is set by addFileInView once the free version's download count
			// reaches limit.
			boolean enabled = !((Holder) this.getApplication()).isLimit;
			this.menu.findItem(R.id.action_add).setEnabled(enabled);
			this.menu.findItem(R.id.action_search).setEnabled(enabled);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (this.mDrawerToggle.onOptionsItemSelected(item)) {
          return true;
        }
		int id = item.getItemId();
		if (id == R.id.action_search) {
			this.findRequest();
			return true;
		}
		else if(id == R.id.action_add){
			this.addDownload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Forwards the tapped row index to selectItem.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }
    
    /** Handles a click on a navigation drawer item */
    private void selectItem(int position) {
    	Intent intent;
    	switch(position){
    		case 0:
    			intent = new Intent(this, SearchActivity.class);
    			startActivity(intent);
    			break;
    		// Settings need the pro version; the task's executeSettings reads the page, and
    		// findSettings then closes the spinner and opens SettingsActivity.
    		case 1:
    			// settings
    			if(((Holder) this.getApplication()).pro){
    				this.settings = true;
    	    		this.progressDialogCircle();
    	    		new HttpTask().execute();
    			}
    			else{
    				Toast.makeText(this.getApplicationContext(), R.string.text_pro_version, Toast.LENGTH_SHORT).show();
    			}	
    			break;
    		// Also pro only; personalDB fetches the custom list page and findDB opens DBActivity
    		// with the parsed rows.
    		case 2:
    			// db file (powerscript)
    			if(((Holder) this.getApplication()).pro){
            		this.viewDB = true;
            		this.progressDialogCircle();
            		new HttpTask().execute();
    			}
    			else{
    				Toast.makeText(this.getApplicationContext(), R.string.text_pro_version, Toast.LENGTH_SHORT).show();
    			}
    			break;
    		case 3:
    			intent = new Intent(this, InfoActivity.class);
    			startActivity(intent);
    			break;
    	}
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        this.mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        this.mDrawerToggle.onConfigurationChanged(newConfig);
    }
	
	@Override
    public void onPause() {
        if (this.adView != null) {
          this.adView.pause();
        }
        super.onPause();
        // Clearing this makes any running RefreshView loop leave at its next check, so no polling
        // continues while the activity is hidden.
        this.refreshIsUP = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adView != null) {
          this.adView.resume();
        }
        // The first resume follows onCreate, which has already started a fetch and the refresh
        // thread.
        if(this.isFirstTimeRefreshResume){
        	this.isFirstTimeRefreshResume = false;
        }
        else{
        	// With auto refresh on, fetch once now and start a new loop; the new RefreshView
        	// registers itself as the newest, so any older loop ends at its next turn.
        	if(this.indexTime != 0){
        		this.refresh();
        		this.refreshIsUP = true;
        		RefreshView ui = new RefreshView();
				Thread t = new Thread(ui);
				t.start();
        	}
        }
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        if (this.adView != null) {
          this.adView.destroy();
        }
        super.onDestroy();
        // Stops the refresh loop so it does not start tasks for a destroyed activity.
        this.refreshIsUP = false;
    }
	
	/**
	 * Runs one request round off the main thread. The url field carries the argument of the raised
	 * mode: a relative path for operation, the query for research, the xdcc command for xweasel,
	 * an endpoint name for erase_complete, or a JSON string for addDB.
	 */
	private class HttpTask extends AsyncTask<Void, Void, Void> {
		String url;
		
		HttpTask(){}
		
		HttpTask(String url){
			this.url = url;
		}
		
		@Override
		protected synchronized Void doInBackground(Void... params) {
			// The first task after a launch with a saved host copies the saved settings into
			// Holder and the timer fields.
			if(!sign && isFirstTimeOpen){
				isFirstTimeOpen = false;
				// With a limit of two, "init" gives ["init"] and "false " gives ["false", ""],
				// while "user my pass" gives ["user", "my pass"].
				login = textLogin.split(delimiter, 2); // split textLogin string at its first space
				host = textHostPort.split(delimiter); // split textHostPort string
				time = textTimeSleep.split(delimiter); // split textTimeSleep string
				((Holder) getApplication()).conn_type = textConnType;
				((Holder) getApplication()).hostname = host[0];
				((Holder) getApplication()).port = host[1];
				// A single part is what the "init" placeholder yields, which leads onPostExecute
				// to ask for everything again.
				if(login.length < 2){ // the host was saved, but the login choice never was
					reinsert_value = true;
				}
				else if(!login[0].equals("false")){ // if user wants to authenticate
					((Holder) getApplication()).username = login[0];
					((Holder) getApplication()).password = login[1];
					((Holder) getApplication()).withPassword = true;
				}
				else{
					((Holder) getApplication()).withPassword = false;
				}
				// For a saved "5 1", timeSleep becomes 5 and indexTime 1, so the loop started
				// below keeps polling every 5 seconds.
				timeSleep = Integer.parseInt(time[0]);
				indexTime = Integer.parseInt(time[1]);
				if(indexTime == 0){ // user don't want auto refresh
					refreshIsUP = false;
				}
				else{
					refreshIsUP = true;
				}
			}
			// The refresh thread is started even when refreshIsUP is false; its loop condition
			// then fails at once and it ends.
			if(!sign && isFirstTimeRefreshCreate){ // if is first time, program call once this method
				RefreshView ui = new RefreshView();
				Thread t = new Thread(ui);
				t.start();
				isFirstTimeRefreshCreate = false;
			}
			// Without a host and port, or with login on but a name or password missing, no request
			// is made and reinsert_value sends the user back through the setup dialogs.
			if(((Holder) getApplication()).hostname != "" && ((Holder) getApplication()).port != ""){
				if(((Holder) getApplication()).withPassword && (((Holder) getApplication()).username == "" || ((Holder) getApplication()).password == "")){
					reinsert_value = true;
				}
				else{
					// operation and erase_complete stay raised here and are cleared in
					// onPostExecute; while operation is raised, RefreshView starts no tasks of its
					// own.
					if(operation){
						executeOperation(url);
					}
					else if(research){
						executeSearch(url);
						progress.dismiss();
						research = false;
					}
					else if(xweasel){
						addURLxWeasel(url);
						xweasel = false;
					}
					else if(settings){
						executeSettings();
						settings = false;
					}
					else if(erase_complete){
						eraseDownloads(url);
					}
					else if(viewDB){
						personalDB();
						viewDB = false;
					}
					else if(addDB){
						((Holder) getApplication()).sendDBData(url);
						progress.dismiss();
						addDB = false;
					}
					// Every run that gets past the checks ends by reading the version and then the
					// download list, so each action is followed by a fresh list.
					executeCurrentVersion();
					executeStatusDownload();
				}
			} 
			else {
				reinsert_value = true;
			}	  
			return null;
		}
		
		protected void onPostExecute(Void result) {
			// exit() resets the saved connection and reopens the host dialog.
			if(reinsert_value){ // if host or login data are missing
				progress.dismiss();
				reinsert_value = false;
				refreshIsUP = false;
				exit(); // requires login and password again
			} else{
				// The host error toast shows once per refresh() call, since refresh() sets
				// isFirstTimeHost back to true.
				if(!hostIsUP && isFirstTimeHost){
					listaFile.clear();
					Toast.makeText(getApplicationContext(), R.string.text_host_err, Toast.LENGTH_SHORT).show();
					isFirstTimeHost = false;
				}
				// Redraws the list from listaFile, which executeStatusDownload refilled in the
				// background; it also dismisses the progress dialog.
				addFileInView(); // adds new file in list
				if(operation){
					progress.dismiss();
					operation = false;
				}
				else if(erase_complete){
					progress.dismiss();
					erase_complete = false;
				}
			    if(mSwipeRefreshLayout != null){
			    	mSwipeRefreshLayout.setRefreshing(false);
			    }
			}
		}
	}
	
	/**
	 * First launch only: an explanation dialog whose OK leads into signHost, then setUser, then
	 * signUser or a direct fetch.
	 */
	public void showAlertDialogUse(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_info_use);
		builder.setMessage(R.string.text_use);
		builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				signHost();
			}	
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Fields are prefilled from Holder, so a retry after an error or exit keeps what the user
	 * typed before, unless logout cleared it.
	 */
	public void signHost(){
		final EditText textHostname = new EditText(XDCCDownloader.this);
		final EditText textPort = new EditText(XDCCDownloader.this);	
		textHostname.setHint(R.string.text_hostname);
		if(((Holder) this.getApplication()).hostname != ""){
			textHostname.append(((Holder) this.getApplication()).hostname);
		}
		textPort.setHint(R.string.text_port);
		if(((Holder) this.getApplication()).port != ""){
			textPort.append(((Holder) this.getApplication()).port);
		}
		textPort.setInputType(InputType.TYPE_CLASS_NUMBER);
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(R.string.text_insert_hostname);
		LinearLayout ll = new LinearLayout(XDCCDownloader.this);
		ll.setOrientation(LinearLayout.VERTICAL);
		builder.setView(ll);
		ll.addView(textHostname);
		ll.addView(textPort);
		builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// An empty field shows an error and opens a fresh dialog, so the user cannot leave
				// this step with a blank host or port.
				if(textHostname.getText().toString().equals("") || textPort.getText().toString().equals("")){ // if textHostname or textPort is empty
					Toast.makeText(getApplicationContext(), R.string.text_login_err, Toast.LENGTH_SHORT).show();
					signHost();
				}
				else{
					// Saved as "host port" so that doInBackground can split it on the space at the
					// next launch.
					editor.putString("textHostPort", textHostname.getText().toString() + " " + textPort.getText().toString());
					editor.commit();
					((Holder) getApplication()).hostname = textHostname.getText().toString();
					((Holder) getApplication()).port = textPort.getText().toString();
			    	dialog.dismiss();
			    	setUser();
				}
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Asks whether the server needs a login; yes goes to signUser, no stores "false " and fetches
	 * straight away.
	 */
	public void setUser(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(R.string.text_user_title1);
		builder.setMessage(R.string.text_user_message1);
		builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				((Holder) getApplication()).withPassword = true;
				signUser();
			}
		});
		builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				((Holder) getApplication()).withPassword = false;
				// The trailing space makes the saved value split into ["false", ""], two parts,
				// which doInBackground reads as "login chosen, none used".
				editor.putString("textLogin", "false ");
				editor.commit();
				dialog.dismiss();
				progressDialogCircle();
				new HttpTask().execute();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Collects the web login; like signHost it reopens itself while either field is empty.
	 */
	public void signUser(){
		final EditText textUsername = new EditText(XDCCDownloader.this);
		final EditText textPassword = new EditText(XDCCDownloader.this);	
		textUsername.setHint(R.string.text_username);
		if(((Holder) this.getApplication()).username != ""){
			textUsername.append(((Holder) this.getApplication()).username);
		}
		textPassword.setHint(R.string.text_password);
		if(((Holder) this.getApplication()).password != ""){
			textPassword.append(((Holder) this.getApplication()).password);
		}
		textPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(R.string.text_user_title2);
		LinearLayout ll = new LinearLayout(XDCCDownloader.this);
		ll.setOrientation(LinearLayout.VERTICAL);
		builder.setView(ll);
		ll.addView(textUsername);
		ll.addView(textPassword);
		builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(textUsername.getText().toString().equals("") || textPassword.getText().toString().equals("")){ // if textUsername or textPassword is empty
					Toast.makeText(getApplicationContext(), R.string.text_login_err, Toast.LENGTH_SHORT).show();
					signUser();
				}
				else{
					// Saved as "username password"; doInBackground splits at the first space only,
					// so everything after it is taken as the password.
					editor.putString("textLogin", textUsername.getText().toString() + " " + textPassword.getText().toString());
					editor.commit();
					((Holder) getApplication()).username = textUsername.getText().toString();
					((Holder) getApplication()).password = textPassword.getText().toString();
					// The Holder fields were set just above, so this task can authenticate even
					// when sign skips reading the saved settings.
					progressDialogCircle();
					new HttpTask().execute();
				}
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Fetches the download list page and hands its body to findDownload.
	 */
	public void executeStatusDownload(){
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = ((Holder) getApplication()).getHttpPost();
		HttpResponse httpResponse = null;
		try {
			// When login is on, Holder's POST is sent first on the same client; DefaultHttpClient
			// keeps any cookies it receives and sends them with the GET below.
			if(((Holder) this.getApplication()).withPassword) httpResponse = httpClient.execute(httpPost);
			hostIsUP = true;
			HttpGet get = new HttpGet(((Holder) this.getApplication()).conn_type+"://"+((Holder) this.getApplication()).hostname+":"+((Holder) this.getApplication()).port+"/download_list_reload");
			httpResponse = httpClient.execute(get);	
		} catch (IOException e) {
			e.printStackTrace();
			// hostIsUP turns false only when no response at all was obtained.
			if(httpResponse == null){
				hostIsUP = false;
			}
		}
		if(httpResponse != null){
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				findDownload(in); // find all download
			    in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		// Each request round uses its own client, shut down here so its connections are released.
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Three phases: post the query to /search, poll /search_page every 5 seconds until
	 * findResultRequest mode 0 reports completion or no reply comes, then read /search_reload and
	 * parse the rows with mode 1.
	 */
	public void executeSearch(String query){
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = ((Holder) getApplication()).getHttpPost();
		HttpResponse httpResponse = null;
		try {
			if(((Holder) this.getApplication()).withPassword) httpResponse = httpClient.execute(httpPost);
			HttpPost post = new HttpPost(((Holder) this.getApplication()).conn_type+"://"+((Holder) this.getApplication()).hostname+":"+((Holder) this.getApplication()).port+"/search");
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		    // The query arrives with spaces already turned into "+" by findRequest; the form
		    // encoding then sends "a b" as query=a%2Bb.
		    pairs.add(new BasicNameValuePair("query", query));
		    try {
				post.setEntity(new UrlEncodedFormEntity(pairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		    httpResponse = httpClient.execute(post);
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
		boolean isProgress = true;
		// Each poll uses a fresh client and repeats the login POST when login is on.
		while(isProgress){
			httpClient = new DefaultHttpClient();
			httpResponse = null;
			try {
				if(((Holder) this.getApplication()).withPassword) httpResponse = httpClient.execute(httpPost);
				HttpGet get = new HttpGet(((Holder) this.getApplication()).conn_type+"://"+((Holder) this.getApplication()).hostname+":"+((Holder) this.getApplication()).port+"/search_page");
				httpResponse = httpClient.execute(get);	
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(httpResponse != null){
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					isProgress = findResultRequest(in, 0); 
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
			else{
				isProgress = false; // the server does not answer: stop waiting for the search
			}
			httpClient.getConnectionManager().shutdown();
			try {
				// The pause also follows the final poll, so the result page is read at least 5
				// seconds after the search completes.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		httpClient = new DefaultHttpClient();
		httpResponse = null;
		try {
			if(((Holder) this.getApplication()).withPassword) httpResponse = httpClient.execute(httpPost);
			HttpGet get = new HttpGet(((Holder) this.getApplication()).conn_type+"://"+((Holder) this.getApplication()).hostname+":"+((Holder) this.getApplication()).port+"/search_reload");
			httpResponse = httpClient.execute(get);	
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(httpResponse != null){
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				// Mode 1 fills Holder.listaRicerca and opens SearchActivity; its boolean result is
				// not needed here.
				findResultRequest(in, 1); 
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Sends one stop, resume, pause or erase request; url is a path with query string taken from
	 * the download's entry, appended right after the port.
	 */
	public void executeOperation(String url){
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = ((Holder) getApplication()).getHttpPost();
		HttpResponse httpResponse = null;
		try {
			if(((Holder) this.getApplication()).withPassword) httpResponse = httpClient.execute(httpPost);
			HttpGet get = new HttpGet(((Holder) this.getApplication()).conn_type+"://"+((Holder) this.getApplication()).hostname+":"+((Holder) this.getApplication()).port+url);
			httpResponse = httpClient.execute(get);	
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Posts the xdcc command to /download_json inside a one-field JSON object.
	 */
	public void addURLxWeasel(String url){
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = ((Holder) getApplication()).getHttpPost();
		HttpResponse httpResponse = null;
		try {
			if(((Holder) this.getApplication()).withPassword) httpResponse = httpClient.execute(httpPost);
			HttpPost post = new HttpPost(((Holder) this.getApplication()).conn_type+"://"+((Holder) this.getApplication()).hostname+":"+((Holder) this.getApplication()).port+"/download_json");
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		    // For "xdcc:a.b" the form field is query={"cmd":"xdcc:a.b"}.
		    pairs.add(new BasicNameValuePair("query", "{\"cmd\":\"" + url + "\"}"));
		    try {
				post.setEntity(new UrlEncodedFormEntity(pairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		    httpResponse = httpClient.execute(post);
		} catch (IOException e) {
			e.printStackTrace();	
		}

		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Reads the settings page and hands it to findSettings, which closes the spinner and opens
	 * SettingsActivity.
	 */
	public void executeSettings(){
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = ((Holder) getApplication()).getHttpPost();
		HttpResponse httpResponse = null;
		try {
			if(((Holder) this.getApplication()).withPassword) httpResponse = httpClient.execute(httpPost);
			HttpGet get = new HttpGet(((Holder) this.getApplication()).conn_type+"://"+((Holder) this.getApplication()).hostname+":"+((Holder) this.getApplication()).port+"/get_settings");
			httpResponse = httpClient.execute(get);	
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(httpResponse != null){
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				findSettings(in); 
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Reads the download list page only to pick out the version; hostIsUP follows the same rule as
	 * in executeStatusDownload.
	 */
	public void executeCurrentVersion(){
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = ((Holder) getApplication()).getHttpPost();
		HttpResponse httpResponse = null;
		try {
			if(((Holder) this.getApplication()).withPassword) httpResponse = httpClient.execute(httpPost);
			hostIsUP = true;
			HttpGet get = new HttpGet(((Holder) this.getApplication()).conn_type+"://"+((Holder) this.getApplication()).hostname+":"+((Holder) this.getApplication()).port+"/download_list");
			httpResponse = httpClient.execute(get);	
		} catch (IOException e) {
			e.printStackTrace();
			if(httpResponse == null){
				hostIsUP = false;
			}
		}
		if(httpResponse != null){
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				findCurrentVersion(in); 
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Reads the custom list edit page and hands it to findDB.
	 */
	public void personalDB(){
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = ((Holder) getApplication()).getHttpPost();
		HttpResponse httpResponse = null;
		try {
			if(((Holder) this.getApplication()).withPassword) httpResponse = httpClient.execute(httpPost);
			HttpGet get = new HttpGet(((Holder) this.getApplication()).conn_type+"://"+((Holder) this.getApplication()).hostname+":"+((Holder) this.getApplication()).port+"/customdb_edit");
			httpResponse = httpClient.execute(get);	
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(httpResponse != null){
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				findDB(in); 
			    in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * type is an endpoint name without a leading slash, for example "erase_error_downloads", so
	 * the slash is added when the URL is built.
	 */
	public void eraseDownloads(String type){
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = ((Holder) getApplication()).getHttpPost();
		HttpResponse httpResponse = null;
		try {
			if(((Holder) this.getApplication()).withPassword) httpResponse = httpClient.execute(httpPost);
			HttpGet get = new HttpGet(((Holder) this.getApplication()).conn_type+"://"+((Holder) this.getApplication()).hostname+":"+((Holder) this.getApplication()).port+"/"+type);
			httpResponse = httpClient.execute(get);	
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Line-based parser: parsing starts at the dialog-user marker, each recognised line fills one
	 * field, and the closing list item tag turns the collected fields into a Download.
	 */
	public void findDownload(BufferedReader in){
        String inputLine;
        // Only status and statusImg are reset between entries; the other fields keep their last
        // value until a later line overwrites them.
        statusImg = status = "";
        isParse = false;
        listaFile.clear(); // empties LinkedList
        
		try {
			while ((inputLine = in.readLine()) != null){
			    tmp = "";
			    
				if(inputLine.contains("id=\"dialog-user\"")){ // if is active/queued/completed/failed download
					isParse = true;
				}
				else if(inputLine.contains("class=\"filename") && isParse){
					// Most lines keep the text between the first ">" and the last "<", for example
					// a filename span holding "a.mkv" yields "a.mkv".
					init_index = inputLine.indexOf(">") + 1;
					last_index = inputLine.lastIndexOf("<");
					filename = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("<div>Server:") && isParse){
					// Index 3 falls inside the opening div tag, which is harmless because only the
					// text after each ": " is kept; for example "<div>Server: s1, C: c1," gives
					// server "s1" and canale "c1".
					init_index = 3;
					last_index = inputLine.lastIndexOf(",");
					tmp = inputLine.substring(init_index, last_index);
					srvCan = tmp.split(delimiter1);
					srv = srvCan[0].split(delimiter2);
					server = srv[1];
					can = srvCan[1].split(delimiter2);
					canale = can[1];
				}
				else if(inputLine.contains("Bot:") && isParse){
					init_index = 0;
					// Everything before the last "<", split on ": ", keeps the bot name as the
					// second part.
					last_index = inputLine.lastIndexOf("<");
					tmp = inputLine.substring(init_index, last_index);
					bt = tmp.split(delimiter2);
					bot = bt[1];
				}
				else if(inputLine.contains("<div class=\"message\">")  && isParse){
					init_index = inputLine.indexOf(">") + 1;
					last_index = inputLine.lastIndexOf("<");
					status = inputLine.substring(init_index, last_index);
					
					// The status text picks the icon: "terminato" accept, "sospeso" warning,
					// "aggiunto" time; other texts leave statusImg empty for the fallback below.
					if(status.contains("terminato")){ // if status is "terminato", I add image "accept"
						statusImg = String.valueOf(R.drawable.ic_action_accept);
					}
					else if(status.contains("sospeso")){ // else if status is "sospeso", I add image "warning"
						statusImg = String.valueOf(R.drawable.ic_action_warning);
					}
					else if(status.contains("aggiunto")){ // else if status is "aggiunto", I add image "in progress"
						statusImg = String.valueOf(R.drawable.ic_action_time);
					}
				}
				else if(inputLine.contains("<div class=\"error_msg\">") && isParse){
					init_index = inputLine.indexOf(">") + 1;
					last_index = inputLine.lastIndexOf("<");
					status = inputLine.substring(init_index, last_index);
					// An error line always shows the error icon, whatever its text.
					statusImg = String.valueOf(R.drawable.ic_action_error);
				}
				else if(inputLine.contains("KB&#47;s") && isParse){
					init_index = inputLine.indexOf(">") + 1;
					last_index = inputLine.lastIndexOf("<");
					download = inputLine.substring(init_index, last_index);
					// The entities are decoded first so that "(42%)" can be cut: from after "(" to
					// before the character ahead of ")", giving "42".
					download = download.replace("&#37;", "%"); // replace "&#37;" with "%"
					download = download.replace("&#47;", "/"); // replace "&#47;" with "/"
					init_index = download.indexOf("(") + 1;
					last_index = download.lastIndexOf(")") - 1;
					percentuale = Integer.parseInt(download.substring(init_index, last_index));
				}
				else if(inputLine.contains("title=\"Cancella\"") && isParse){
					// The erase link carries the download's query string; for a link ending
					// "?id=7'" all four actions get "id=7", such as "/stop_download?id=7".
					init_index = inputLine.indexOf("?") + 1;
					last_index = inputLine.lastIndexOf("'");
					tmp = inputLine.substring(init_index, last_index);
					stop = "/stop_download?"+tmp;
					resume = "/resume_download?"+tmp; 
					pause = "/pause_download?"+tmp;
					erase = "/erase_download?"+tmp;
				}
				else if(inputLine.contains("</li>") && isParse){
					toAdd = true;
				}

				if(toAdd){
					
					// Fallback icon: time when nothing is done yet and the size text contains
					// "sconosciuto", otherwise the download icon.
					if(statusImg == ""){
						if(percentuale == 0){
							if(download.contains("sconosciuto")){
								statusImg = String.valueOf(R.drawable.ic_action_time);
							}
							else{
								statusImg = String.valueOf(R.drawable.ic_action_download);
							}
						}
						else{
							statusImg = String.valueOf(R.drawable.ic_action_download);
						}
					}
					
					// adds new file in background
					Download fileDownload = new Download(filename, server, canale, bot, download, percentuale, status, stop, resume, pause, erase, statusImg);
					listaFile.add(fileDownload);
					toAdd = false;
					statusImg = status = "";
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mode 0 reads the search progress and returns true while it is below 100; mode 1 parses the
	 * result table into Holder.listaRicerca and opens SearchActivity, returning false. Both modes
	 * empty listaRicerca first.
	 */
	public boolean findResultRequest(BufferedReader in, int mode){
	    String inputLine;
	    boolean isProgress = false;
	    isParse = false;
	    int i = 0;
	    
	    ((Holder) this.getApplication()).listaRicerca.clear();
	    
	    if(mode == 0){ // TO VIEW REQUEST STATUS
	    	try {
				while ((inputLine = in.readLine()) != null){
					if(inputLine.contains("searchProgressBar")){ // attribute of search status
						// Takes the text between value=" and the final "><div, for example
						// value="40"><div gives "40", so polling goes on.
						init_index = inputLine.indexOf("value=\"") + 7;
						last_index = inputLine.lastIndexOf("\"><div");
						String value = inputLine.substring(init_index, last_index);
						Log.e("TEST", "Value: "+value);
						// Only the exact text "100" ends the polling; a page without a progress
						// bar returns false as well.
						if(value.equals("100")){ // if progress bar is complete
							isProgress = false;
						}
						else{
							isProgress = true;
						}
						break; // exit from cycle once the progress bar is read
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    else{
	    	try {
				while ((inputLine = in.readLine()) != null){
					if(inputLine.contains("<tbody>")){
						isParse = true;
					}
					else if(inputLine.contains("<tr>") && isParse){ // new result row
						i = 0;
					}
					else if(inputLine.contains("<td>") && isParse){
						if(i == 0){
							init_index = inputLine.indexOf(">") + 1;
							last_index = inputLine.lastIndexOf("<");
							serverSearch = inputLine.substring(init_index, last_index);
							i++;
						}
						else if(i == 1){
							init_index = inputLine.indexOf(">") + 1; 
							last_index = inputLine.lastIndexOf("<");
							canaleSearch = inputLine.substring(init_index, last_index);
							i++;
						}
						else if(i == 2){
							init_index = inputLine.indexOf(">") + 1;
							last_index = inputLine.lastIndexOf("<");
							botSearch = inputLine.substring(init_index, last_index);
							i++;
						}
						else if(i == 3){
							// The file cell holds both the name and the argument to pass when
							// downloading; the argument is cut from inside the parentheses and
							// closed with "\"}" so that it ends a JSON string.
							init_index = inputLine.lastIndexOf("\"") + 2;
							last_index = inputLine.lastIndexOf("a")-2;
							filenameSearch = inputLine.substring(init_index, last_index);
							init_index = inputLine.indexOf("(") + 2;
							last_index = inputLine.lastIndexOf(")") - 1;
							downloadSearch = "\""+inputLine.substring(init_index, last_index)+"\"}";
							// "movie.mkv" gives "mkv"; a name without a dot gives lastIndexOf -1,
							// so the whole name becomes the extension.
							init_index = filenameSearch.lastIndexOf(".") + 1;
							extSearch = filenameSearch.substring(init_index).trim();
							i++;
						}
						else if(i == 4){
							init_index = inputLine.indexOf(">") + 1;
							last_index = inputLine.lastIndexOf("<");
							dimSearch = inputLine.substring(init_index, last_index);
							i++;
							
						}
						else if(i == 5){
							init_index = inputLine.indexOf(">") + 1;
							last_index = inputLine.lastIndexOf("<");
							numberSearch = inputLine.substring(init_index, last_index);
							i++;
						}
					}
					else if(inputLine.contains("</tr>") && isParse){
						// adds new file in background
						Search search = new Search(filenameSearch, extSearch, serverSearch, canaleSearch, botSearch, dimSearch, numberSearch, downloadSearch);
						((Holder) this.getApplication()).listaRicerca.add(search);
					}
					else if(inputLine.contains("</tbody>")){
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	// Opened from mode 1 only, after the table has been read.
	    	Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
	    }
		return isProgress;
	}
	
	/**
	 * Replaces Holder.settings with a new Settings and fills it from the form that follows the
	 * set_settings marker. Each line is tested against the keys in the order below and only the
	 * first key it contains is read, so a line holding two keys yields the earlier one.
	 */
	public void findSettings(BufferedReader in){
		((Holder) this.getApplication()).settings = new Settings();
		String inputLine;
		isParse = false;
		
		try {
			while ((inputLine = in.readLine()) != null){					
				if(inputLine.contains("../set_settings")){
					isParse = true;
				}
				else if(inputLine.contains("Url lista") && isParse){
					// Text inputs are read from after the last "=" plus the opening quote up to
					// the last quote, for example value="/data"/> gives "/data".
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.url_list = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("url_powerscript") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.url_powerscript = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("url_news") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.url_news = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("list_cache") && isParse){
					// This value runs from the first "/" through the last "b" on the line.
					init_index = inputLine.indexOf("/");
					last_index = inputLine.lastIndexOf("b") + 1;
					((Holder) this.getApplication()).settings.list_cache = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("personal_list") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.personal_list = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("Username: <input id=\"username\" name=\"username\"") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.username_srv = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("nickserv_mail") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.nickserv_mail = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("nickserv_pw") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.nickserv_pw = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("ssl") && isParse){
					// Checkboxes become true when the line contains "checked" and false otherwise.
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.conn_sslsrv = true;
					}
					else{
						((Holder) this.getApplication()).settings.conn_sslsrv = false;
					}
				}
				else if(inputLine.contains("save_path") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.save_path = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("cuncurrent_downloads") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.cuncurrent_downloads = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("restore_downloads") && isParse){
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.restore_downloads = true;
					}
					else{
						((Holder) this.getApplication()).settings.restore_downloads = false;
					}
				}
				else if(inputLine.contains("enable_scheduler") && isParse){
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.enable_scheduler = true;
					}
					else{
						((Holder) this.getApplication()).settings.enable_scheduler = false;
					}
				}
				else if(inputLine.contains("time_start_downloads") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.time_start_downloads = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("time_stop_downloads") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.time_stop_downloads = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("gfind_search") && isParse){
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.gfind_search = true;
					}
					else{
						((Holder) this.getApplication()).settings.gfind_search = false;
					}
				}
				else if(inputLine.contains("search_powerscript") && isParse){
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.search_powerscript = true;
					}
					else{
						((Holder) this.getApplication()).settings.search_powerscript = false;
					}
				}
				else if(inputLine.contains("gfind_custom_search") && isParse){
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.gfind_custom_search = true;
					}
					else{
						((Holder) this.getApplication()).settings.gfind_custom_search = false;
					}
				}
				else if(inputLine.contains("xdccfinderit_search") && isParse){
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.xdccfinderit_search = true;
					}
					else{
						((Holder) this.getApplication()).settings.xdccfinderit_search = false;
					}
				}
				else if(inputLine.contains("sunxdcc_search") && isParse){
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.sunxdcc_search = true;
					}
					else{
						((Holder) this.getApplication()).settings.sunxdcc_search = false;
					}
				}
				else if(inputLine.contains("protinus_search") && isParse){
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.protinus_search = true;
					}
					else{
						((Holder) this.getApplication()).settings.protinus_search = false;
					}
				}
				else if(inputLine.contains("ixirc_search") && isParse){
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.ixirc_search = true;
					}
					else{
						((Holder) this.getApplication()).settings.ixirc_search = false;
					}
				}
				else if(inputLine.contains("ircbot_search") && isParse){
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.ircbot_search = true;
					}
					else{
						((Holder) this.getApplication()).settings.ircbot_search = false;
					}
				}
				else if(inputLine.contains("enable_authentication") && isParse){
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.enable_authentication = true;
					}
					else{
						((Holder) this.getApplication()).settings.enable_authentication = false;
					}
				}
				else if(inputLine.contains("end_download_action") && isParse){
					// The command field is cut between the last value=" and the final "/>.
					init_index = inputLine.lastIndexOf("value=\"") + 7;
					last_index = inputLine.lastIndexOf("\"/>");
					((Holder) this.getApplication()).settings.commandToExecute = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("web_username") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.web_username = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("web_password") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.web_password = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("enable_https") && isParse){
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.enable_https = true;
					}
					else{
						((Holder) this.getApplication()).settings.enable_https = false;
					}
				}
				else if(inputLine.contains("enable_mail") && isParse){
					if(inputLine.contains("checked")){
						((Holder) this.getApplication()).settings.enable_mail = true;
					}
					else{
						((Holder) this.getApplication()).settings.enable_mail = false;
					}
				}
				else if(inputLine.contains("mail_user") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.mail_user = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("mail_password") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.mail_password = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("mail_to") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.mail_to = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("smtp_server") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.smtp_server = inputLine.substring(init_index, last_index);
				}
				else if(inputLine.contains("smtp_port") && isParse){
					init_index = inputLine.lastIndexOf("=") + 2;
					last_index = inputLine.lastIndexOf("\"");
					((Holder) this.getApplication()).settings.smtp_port = inputLine.substring(init_index, last_index);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		// Closing the spinner and opening the settings screen happen here, after the whole page
		// has been read.
		this.progress.dismiss();
		Intent intent = new Intent(XDCCDownloader.this, SettingsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Stores in Holder.version the text between the last space and the last "<" of the first
	 * current-version line, for example "Version X</span>" gives "X"; reading stops at that line.
	 */
	public void findCurrentVersion(BufferedReader in){
		String inputLine;
		isParse = false;
		
		try {
			while ((inputLine = in.readLine()) != null){
				if(inputLine.contains("id=\"current-version\"")){
					init_index = inputLine.lastIndexOf(" ") + 1;
					last_index = inputLine.lastIndexOf("<");
					((Holder) this.getApplication()).version = inputLine.substring(init_index, last_index);
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds Holder.listaDB from the table after the Rimuovi header, one entry per row whose
	 * server_name input has a value, then opens DBActivity.
	 */
	public void findDB(BufferedReader in){
		String inputLine, server_name=null, server_channel=null, server_url=null, list_url = null;
		isParse = false;
		// This local flag hides the field of the same name; it marks that the row has a server
		// name and is cleared at each row end.
		boolean toAdd = false;
		
		((Holder) this.getApplication()).listaDB.clear();
		
		try {
			while ((inputLine = in.readLine()) != null){			
				if(inputLine.contains("<th>Rimuovi")){
					isParse = true;
				}
				else if(inputLine.contains("server_name") && isParse){
					if(inputLine.contains("value")){
						toAdd = true;
						init_index = inputLine.lastIndexOf("=") + 2;
						last_index = inputLine.lastIndexOf("\"");
						server_name = inputLine.substring(init_index, last_index);
					}
				}
				else if(inputLine.contains("_channel") && isParse){
					if(inputLine.contains("value")){
						init_index = inputLine.lastIndexOf("=") + 2;
						last_index = inputLine.lastIndexOf("\"");
						server_channel = inputLine.substring(init_index, last_index);
					}
				}
				else if(inputLine.contains("server_url") && isParse){
					if(inputLine.contains("value")){
						init_index = inputLine.lastIndexOf("=") + 2;
						last_index = inputLine.lastIndexOf("\"");
						server_url = inputLine.substring(init_index, last_index);
					}
				}
				else if(inputLine.contains("list_url") && isParse){
					if(inputLine.contains("value")){
						init_index = inputLine.lastIndexOf("=") + 2;
						last_index = inputLine.lastIndexOf("\"");
						list_url = inputLine.substring(init_index, last_index);
					}
				}
				else if(inputLine.contains("</tr>") && isParse){
					// Rows without a server name value, such as an empty entry row, are skipped;
					// the values read from them are left for the next row.
					if(toAdd){
						DB db = new DB(server_name, server_channel, server_url, list_url);
						((Holder) this.getApplication()).listaDB.add(db);
					}
					toAdd = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent(this, DBActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Asks for a search text and starts the research task; executeSearch closes the spinner once
	 * the results are read.
	 */
	public void findRequest(){
		final EditText textFind = new EditText(XDCCDownloader.this);
		textFind.setHint(getString(R.string.text_find_message)+"..."); 
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(R.string.text_find_title);
		builder.setView(textFind);
		builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				research = true;
				// Spaces become "+" before the text is posted to /search.
				new HttpTask(textFind.getText().toString().replace(" ", "+")).execute(); // search files
				dialog.dismiss();
				progressDialogCircle();
			}
		});		
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * position indexes listaFile as it stood when the list was drawn. Each button raises
	 * operation, which also pauses RefreshView's requests, and sends that download's stored path.
	 */
	public void chooseOperation(final int position){
		Button stopButton = new Button(XDCCDownloader.this);
		Button resumeButton = new Button(XDCCDownloader.this);
		Button pauseButton = new Button(XDCCDownloader.this);
		Button eraseButton = new Button(XDCCDownloader.this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(XDCCDownloader.this); 
		builder.setTitle(R.string.text_operation_title);
		stopButton.setText(R.string.text_operation_stop);
		stopButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_stop, 0, 0, 0);
		resumeButton.setText(R.string.text_operation_resume);
		resumeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_play, 0, 0, 0);
		pauseButton.setText(R.string.text_operation_pause);
		pauseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_pause, 0, 0, 0);
		eraseButton.setText(R.string.text_operation_cancel);
		eraseButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_cancel, 0, 0, 0);
		LinearLayout ll = new LinearLayout(XDCCDownloader.this);
		ll.setOrientation(LinearLayout.VERTICAL);
		builder.setView(ll);
		ll.addView(stopButton);
		ll.addView(resumeButton);
		ll.addView(pauseButton);
		ll.addView(eraseButton);
		builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});	
			
		final AlertDialog dialog = builder.create();
		dialog.show();
		
		stopButton.setOnClickListener(new View.OnClickListener() {         
	        public void onClick(View v) {  
	        	operation = true;
         		new HttpTask(listaFile.get(position).stop).execute(); // stop the download
	        	dialog.dismiss();
	        	progressDialogCircle();
	        }
	    });
		
		resumeButton.setOnClickListener(new View.OnClickListener() {         
	        public void onClick(View v) {  
	        	operation = true;
         		new HttpTask(listaFile.get(position).resume).execute(); // restart the download
	        	dialog.dismiss();
	        	progressDialogCircle();
	        }
	    });	
		
		pauseButton.setOnClickListener(new View.OnClickListener() {         
	        public void onClick(View v) {  
	        	operation = true;
         		new HttpTask(listaFile.get(position).pause).execute(); // pause the download
	        	dialog.dismiss();
	        	progressDialogCircle();
	        }
	    });	
		
		eraseButton.setOnClickListener(new View.OnClickListener() {         
	        public void onClick(View v) { 
	        	// Scrolls back to the saved position before erasing, since the entry's removal
	        	// shifts the rows below it.
	        	list.setSelectionFromTop(idx, topOffset);
	        	operation = true;
         		new HttpTask(listaFile.get(position).erase).execute(); // erase the download
	        	dialog.dismiss();
	        	progressDialogCircle();
	        }
	    });	
	}
	
	/**
	 * Accepts only text containing "xdcc:"; spaces are replaced with dots, so "xdcc:x y" is sent
	 * as "xdcc:x.y".
	 */
	public void addDownload(){
		final EditText textURL = new EditText(XDCCDownloader.this);
		textURL.setHint(getString(R.string.text_xweasel_message)+"..."); 
		AlertDialog.Builder builder = new AlertDialog.Builder(XDCCDownloader.this); 
		builder.setTitle(R.string.text_xweasel_title);
		builder.setView(textURL);
		builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String url = textURL.getText().toString();
				if(url.equals("") || !url.contains("xdcc:")){ // if textURL is empty or isn't xdcc url
					Toast.makeText(getApplicationContext(), R.string.text_xweasel_err, Toast.LENGTH_SHORT).show();
				}
				else{
					xweasel = true;
					url = url.replace(" ", "."); // replace " " with "."
					new HttpTask(url).execute();
					// The confirmation shows as soon as the task is started, before the server has
					// answered.
					Toast.makeText(getApplicationContext(), R.string.text_xweasel_ok, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * All four fields are required; the entry is turned into a JSON string by Holder and sent by
	 * the addDB branch of doInBackground.
	 */
	public void addDB(){
		final EditText textServer = new EditText(XDCCDownloader.this);
		final EditText textCanale = new EditText(XDCCDownloader.this);	
		final EditText textUrlServer = new EditText(XDCCDownloader.this);
		final EditText textLista = new EditText(XDCCDownloader.this);
		
		textServer.setHint(R.string.text_server);
		textCanale.setHint(R.string.text_canale);
		textUrlServer.setHint(R.string.text_url_server);
		textLista.setHint(R.string.text_url_lista);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(XDCCDownloader.this); 
		builder.setTitle(R.string.text_db_title);
		LinearLayout ll = new LinearLayout(XDCCDownloader.this);
		ll.setOrientation(LinearLayout.VERTICAL);
		builder.setView(ll);
		ll.addView(textServer);
		ll.addView(textCanale);
		ll.addView(textUrlServer);
		ll.addView(textLista);
		builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(textServer.getText().toString().equals("") || textCanale.getText().toString().equals("") || textUrlServer.getText().toString().equals("") || textLista.getText().toString().equals("")){ // if any field is empty
					// Reuses the empty-field message of the login dialogs.
					Toast.makeText(getApplicationContext(), R.string.text_login_err, Toast.LENGTH_SHORT).show();
				}
				else{
					DB db = new DB(textServer.getText().toString(), textCanale.getText().toString(), textUrlServer.getText().toString(), textLista.getText().toString());
					String jsondb = ((Holder) getApplication()).prepareJsonPersonalDB(db);
					addDB = true;
					new HttpTask(jsondb).execute();
					progressDialogCircle();
				}
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Offers off, 5, 10, 15 or 30 seconds; the checked row is indexTime, so the list index and the
	 * seconds are kept in step.
	 */
	public void setTimer(){
		final CharSequence[] items = {this.getString(R.string.text_time_disable), 5 + " " + this.getString(R.string.text_time_seconds),
			        						 10 + " " + this.getString(R.string.text_time_seconds), 
			        						 15 + " " + this.getString(R.string.text_time_seconds), 
			        						 30 + " " + this.getString(R.string.text_time_seconds)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_time_title);
		builder.setSingleChoiceItems(items, indexTime, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	switch(which){
		    		case 0:
		    			timeSleep = 0;
		    			break;
		    		case 1:
		    			timeSleep = 5;
		    			break;
		    		case 2:
		    			timeSleep = 10;
		    			break;
		    		case 3:
		    			timeSleep = 15;
		    			break;
		    		case 4:
		    			timeSleep = 30;
		    			break;
		    	}
		    	
		    	// Off lets the running loop end; any other choice starts a loop only if none runs,
		    	// since a running loop reads timeSleep again on each turn.
		    	if(which == 0){
		    		refreshIsUP = false;
		    	}
		    	else{
		    		if(!refreshIsUP){
		    			refreshIsUP = true;
			    		RefreshView ui = new RefreshView();
						Thread t = new Thread(ui);
						t.start();
		    		}
		    	}
		    	
		    	// Saved as "seconds index", for example choosing 15 seconds stores "15 3", which
		    	// doInBackground splits at the next launch.
		    	editor.putString("textTimeSleep", timeSleep+" "+which);
		    	editor.commit();
		    	indexTime = which;
	            dialog.dismiss();
		    }
		});
		
		builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	
	/**
	 * Replaces the shared progress field on each call; every dismiss elsewhere closes only the
	 * newest dialog.
	 */
	public void progressDialogCircle(){
		// Prepare the progress dialog
		progress = new ProgressDialog(this);
		progress.setMessage(this.getString(R.string.text_progress)+"...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		progress.show();
	}
	
	/**
	 * Rebuilds the adapter from listaFile on each call, then applies the free version's ad and
	 * limit and restores the saved scroll position.
	 */
	public void addFileInView(){
		list = (ListView)findViewById(R.id.listView);
		int size = listaFile.size();
		List<Map<String, String>> values = new ArrayList<Map<String, String>>();
		
		if(size > 0){ // if there is at least a download
			for(int i=0; i< size; i++){
				Map<String, String> tmp = new HashMap<String, String>();
				tmp.put("statusImg", listaFile.get(i).statusImg);
				tmp.put("filename", listaFile.get(i).filename);
				// The second line of each row joins server, channel and bot with their localized
				// labels.
				tmp.put("description", this.getString(R.string.text_server)+": "+listaFile.get(i).server+", "+this.getString(R.string.text_canale)+": "+listaFile.get(i).canale+", "+this.getString(R.string.text_bot)+": "+listaFile.get(i).bot);
				// With an empty status the row shows only the size and speed text; otherwise
				// "download, status".
				if(listaFile.get(i).status.equals("")){
					tmp.put("status", listaFile.get(i).download);
				}
				else{
					tmp.put("status", listaFile.get(i).download+", "+listaFile.get(i).status);
				}
				tmp.put("progressBar", String.valueOf(listaFile.get(i).percentuale));
				values.add(tmp);
			}	
			String[] from = new String[] {"statusImg", "filename", "description", "progressBar", "status"};
		    int[] to = new int[] {R.id.img_status, R.id.filename, R.id.description, R.id.progressBar, R.id.status};
			SimpleAdapter adapter = new SimpleAdapter(this.getApplication(), values, R.layout.listlayout_download, from, to);
			// The progress value is bound as text, so the binder parses it and sets the bar;
			// returning false leaves other views to SimpleAdapter's own binding.
			adapter.setViewBinder(new ViewBinder(){
		        @Override
		        public boolean setViewValue(View view, Object data, String textRepresentation) {
		        	if (view.getId() == R.id.progressBar){
		        		int i = Integer.parseInt(data.toString()); // casting to int
		                ((ProgressBar)view).setProgress(i);
		                return true;
		            }
		            return false;
		        }
		    });
			list.setAdapter(adapter); // adds downloads

			// A long press first closes an open action menu; only a long press with the menu
			// closed opens the operations dialog.
			list.setOnItemLongClickListener(new OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					if(floatingActionsMenu.isOpened()){
						floatingActionsMenu.close(true);
					}
					else{
						chooseOperation(position);
					}
				 	return false;
				}
			});
		}
		else{
			// With no entries a single information row is shown, telling apart an empty list from
			// a host with no response.
			Map<String, String> tmp = new HashMap<String, String>();
			if(hostIsUP){
				tmp.put("info", this.getString(R.string.text_no_download));
			}
			else{
				tmp.put("info", this.getString(R.string.text_host_err));
			}
			values.add(tmp);
			
			String[] from = new String[] {"info"};
		    int[] to = new int[] {R.id.textSingle};
			SimpleAdapter adapter = new SimpleAdapter(this.getApplication(), values, R.layout.listlayout_single, from, to);
			list.setAdapter(adapter); // adds downloads
			
			list.setOnItemLongClickListener(new OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					if(floatingActionsMenu.isOpened()){
						floatingActionsMenu.close(true);
					}
				 	return false;
				}
			});
		}
		 
		this.progress.dismiss();
		
		if(!((Holder) this.getApplication()).pro){ // if it's the FREE version
			// Ad Mob
			adView = (AdView) this.findViewById(R.id.adView);
			// The free version loads a new ad on every redraw.
			AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		    
		    // With limit 3, three entries disable add and search; going back to two enables them
		    // again.
		    if(listaFile.size() >= limit){
		    	((Holder) this.getApplication()).isLimit = true;
		    	this.showLimitInMenu();
		  	}
		    else if(((Holder) this.getApplication()).isLimit){
				((Holder) this.getApplication()).isLimit = false;
		    	this.showLimitInMenu();
			}
		}
		// idx and topOffset come from setPositionView, or are 0 and 0 after a pull to refresh.
		list.setSelectionFromTop(idx, topOffset); // restores first item in list and dy pixel offset
	}
	
	/** the newest auto refresh loop: an older one ends at its next turn */
	volatile RefreshView refreshView;

	/**
	 * The auto refresh loop: it sleeps timeSleep seconds, then starts a download-list task unless
	 * an operation is pending. It runs while refreshIsUP holds and it is still the newest
	 * RefreshView.
	 */
	public class RefreshView implements Runnable {
		RefreshView(){
			// Registering in the constructor makes any older loop fail its check at its next turn.
			refreshView = this;
		}

		@Override
		public void run() { // this method view all file in background
			while(refreshIsUP && refreshView == this){
				try {
					// timeSleep is read anew on each turn, so a change made in setTimer takes
					// effect after the current pause.
					Thread.sleep(timeSleep*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(!operation){
					// The scroll position is saved before the task so that the redraw keeps the
					// user's place.
					setPositionView();
					new HttpTask().execute();
				}
				if(!refreshIsUP) break;
			}
		}
	}
	
	/**
	 * Pixel offset of the first visible row's top, used with idx by setSelectionFromTop.
	 */
	int topOffset;
	
	/**
	 * For first visible position 4 with its view at top -30, later redraws call
	 * setSelectionFromTop(4, -30); an empty list keeps offset 0.
	 */
	public void setPositionView(){
		if(XDCCDownloader.this.list != null){
			idx = XDCCDownloader.this.list.getFirstVisiblePosition();		// gets position of first item
			View vfirst = XDCCDownloader.this.list.getChildAt(0);			// gets View of this item
			topOffset = 0;
			if(vfirst != null){
				topOffset = vfirst.getTop();
			}
		}
	}
	
	/**
	 * Re-arms the host error toast, saves the scroll position and starts a download-list task.
	 */
	public void refresh(){
		this.isFirstTimeHost = true;
		this.setPositionView(); // gets view position
		new HttpTask().execute();
	}
	
	
	/**
	 * Puts the "init" placeholders back and sets the timer to "0 0" and the connection type to
	 * http, so the next launch starts setup again; signHost then asks for the host right away.
	 */
	public void exit(){
		this.editor.putString("textHostPort", "init"); 
		this.editor.commit();
		this.editor.putString("textLogin", "init"); 
		this.editor.commit();
		this.timeSleep = 0;
		this.indexTime = 0;
		this.editor.putString("textTimeSleep", this.timeSleep+" "+this.indexTime);
		this.editor.commit();
		this.editor.putString("textConnType", "http");
		this.editor.commit();
		((Holder) this.getApplication()).conn_type = "http";
		signHost();
	}
	
	/**
	 * Wires the floating action menu: while it is open its background turns opaque and a tap on it
	 * closes the menu. Four of its buttons are removed in the free version.
	 */
	public void setFloatingActionButton(){
		this.floatingActionsMenu = (FloatingActionMenu) this.findViewById(R.id.floating_action_menu);
		
		this.floatingActionsMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                	// The collapsed background is kept so it can be put back when the menu closes.
                	colorBackgroundCollapsed = floatingActionsMenu.getBackground();
                	floatingActionsMenu.setBackgroundColor(getResources().getColor(R.color.opaque_white));
                	floatingActionsMenu.setClickable(true); // background intercepts touches while the menu is open
                	floatingActionsMenu.setOnClickListener(new View.OnClickListener() {
                		@Override
                		public void onClick(View view) {
                			floatingActionsMenu.close(true);
                		}
                	});
                } 
                else {
                	floatingActionsMenu.setBackground(colorBackgroundCollapsed);
                	floatingActionsMenu.setClickable(false); // lets touches pass through again
                }
            }
        });
		
		// Covers a menu that is already open when this runs, which the toggle listener would not
		// have handled.
		if(this.floatingActionsMenu.isOpened()){
			this.floatingActionsMenu.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			floatingActionsMenu.close(true);
        		}
        	});
		}
		
		this.floatingActionRefresh = (FloatingActionButton) this.findViewById(R.id.floating_action_auto_refresh);
        this.floatingActionRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTimer();
                floatingActionsMenu.close(true);
            }
        });
        
        this.floatingActionDownloadError = (FloatingActionButton) this.findViewById(R.id.floating_action_download_error);
        this.floatingActionDownloadError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	erase_complete = true;
        		progressDialogCircle();
        		// Endpoint names go without a leading slash because eraseDownloads adds it.
        		new HttpTask("erase_error_downloads").execute();
        		floatingActionsMenu.close(true);
            }
        });
        
        this.floatingActionDownloadCompleted = (FloatingActionButton) this.findViewById(R.id.floating_action_download_completed);
        this.floatingActionDownloadCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	erase_complete = true;
        		progressDialogCircle();
        		new HttpTask("erase_complete_downloads").execute();
        		floatingActionsMenu.close(true);
            }
        });
        
        this.floatingActionAddChannel = (FloatingActionButton) this.findViewById(R.id.floating_action_add_channel);
        this.floatingActionAddChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	addDB();
            	floatingActionsMenu.close(true);
            }
        });
        
        this.floatingActionLogout = (FloatingActionButton) this.findViewById(R.id.floating_action_logout);
        this.floatingActionLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Stops polling and empties Holder's connection data, so the host and login
            	// dialogs open blank.
            	refreshIsUP = false;
            	((Holder) getApplication()).hostname = "";
            	((Holder) getApplication()).port = "";
            	((Holder) getApplication()).username = "";
            	((Holder) getApplication()).password = "";
            	exit();
            	floatingActionsMenu.close(true);
            }
        });
        
        if(!((Holder) this.getApplication()).pro){ // if it is the FREE version
        	this.floatingActionsMenu.removeMenuButton(this.floatingActionAddChannel);
        	this.floatingActionsMenu.removeMenuButton(this.floatingActionDownloadCompleted);
        	this.floatingActionsMenu.removeMenuButton(this.floatingActionDownloadError);
        	this.floatingActionsMenu.removeMenuButton(this.floatingActionRefresh);
        }
	}
}
