/*
 * Shows the settings held by the Holder application object on an Android preference screen, and
 * posts them as JSON to the host and port that Holder names. On creation the activity copies
 * Holder.settings into the default SharedPreferences. The nested fragment then loads a preference
 * XML and shows each text value as its summary. Both choose their variant by the same Holder
 * version string: 1.3.2, 1.3.3, or 1.3.4/1.3.7. Tapping the save action shows a spinner and starts
 * SendSettings, which builds the version's JSON from the stored preferences on a worker thread and
 * passes it to saveSettings for the POST. The sharedPrefs field is the shared state: the copy step
 * in onCreate sets it and every JSON builder reads it, so the copy must run before any JSON is
 * built.
 */
package matteo.xdccdownloader;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Data flows two ways: Holder.settings into SharedPreferences and the fragment's summaries, then
 * SharedPreferences into JSON for the server. onCreate overwrites the stored preferences with
 * Holder's values each time it runs. Edits kept only in SharedPreferences are therefore replaced
 * whenever the activity is recreated, for example after a rotation.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Spinner shown while a save runs. progressDialogCircle puts a new dialog here on every save
	 * tap, and SendSettings.onPostExecute dismisses whichever dialog the field holds at that
	 * moment.
	 */
	ProgressDialog progress;
	/**
	 * Default SharedPreferences for this activity. It is null until an addFileInView method
	 * assigns it in onCreate, and every createJson method reads it, so a builder called before
	 * that would throw NullPointerException.
	 */
	SharedPreferences sharedPrefs;
	/**
	 * Editor taken from sharedPrefs and used only inside the addFileInView methods. They put every
	 * value and then commit them in one batch.
	 */
	SharedPreferences.Editor editor;

	/**
	 * Places the settings fragment as the whole content view, then seeds the stored preferences
	 * for the current server version.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// On recreation, super.onCreate restores the previous SettingsFragment; the replace call
		// below then swaps it for a new instance.
		super.onCreate(savedInstanceState);
		// commit() only schedules the transaction. The fragment's onCreate therefore runs after
		// this method returns, and by then the addFileInView call below has already committed the
		// values the fragment shows as summaries.
		getFragmentManager().beginTransaction()
		.replace(android.R.id.content, new SettingsFragment()).commit();

		// SettingsFragment.onCreate and SendSettings.doInBackground make the same version choice
		// as this code, and all three must stay in step. That way the keys written here, the XML
		// shown and the JSON sent cover the same settings. Version 1.3.7 takes the 1.3.4 branch,
		// and any other string writes nothing. getApplication() must be a Holder, or each cast
		// throws ClassCastException.
		if(((Holder)getApplication()).version.equals("1.3.2"))
			addFileInView_132();
		else if(((Holder)getApplication()).version.equals("1.3.3"))
			addFileInView_133();
		else if(((Holder)getApplication()).version.equals("1.3.4") || ((Holder)getApplication()).version.equals("1.3.7"))
			addFileInView_134_137();
	}

	/**
	 * Returning true makes the inflated menu, including the save action, visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	/**
	 * Handles the save action itself and passes every other item to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Becomes true when the tap is consumed here, otherwise takes whatever the superclass
		// reports.
		boolean state = false;
		if (id == R.id.action_save) {
			// The spinner must be in the progress field before the task starts, because
			// onPostExecute dismisses it through that field.
			progressDialogCircle();
			// execute() only starts the background send and returns at once; SendSettings dismisses
			// the dialog when the POST has finished.
			new SendSettings().execute();
			// Returning true tells the framework the item was handled.
			state = true;
		}
		else
			state = super.onOptionsItemSelected(item);
		return state;
	}

	/**
	 * Public and static so the framework can recreate the fragment through its no-argument
	 * constructor after a configuration change. It reaches Holder only through getActivity().
	 */
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if(((Holder)getActivity().getApplication()).version.equals("1.3.2")) {
				addPreferencesFromResource(R.xml.settings_132);
				populateSummary_132();
			} else if(((Holder)getActivity().getApplication()).version.equals("1.3.3")) {
				addPreferencesFromResource(R.xml.settings_133);
				populateSummary_133();
			} else if(((Holder)getActivity().getApplication()).version.equals("1.3.4") || ((Holder)getActivity().getApplication()).version.equals("1.3.7")) {
				addPreferencesFromResource(R.xml.settings_134_137);
				populateSummary_134_137();
			} 
		}

		/**
		 * Uses the same key set as populateSummary_133 and populateSummary_134_137. For each text
		 * preference it shows the stored value, falling back to the matching Holder.settings field
		 * when the key is absent. It then attaches the listener that keeps the summary in step
		 * with edits. Every key must exist in the loaded XML: findPreference returns null
		 * otherwise, and setSummary would throw NullPointerException.
		 */
		public void populateSummary() {
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			Preference pref = findPreference("url_lista");
			// onCreate has just written every key, so the stored value normally wins and the
			// Holder field is used only when the key is missing from the stored map.
			String val = sharedPrefs.getString("url_lista", ((Holder)getActivity().getApplication()).settings.url_list);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("url_powerscript");
			val = sharedPrefs.getString("url_powerscript", ((Holder)getActivity().getApplication()).settings.url_powerscript);
			pref.setSummary(val);
			setSummaryChange(pref);
			
			pref = findPreference("url_news");
			val = sharedPrefs.getString("url_news", ((Holder)getActivity().getApplication()).settings.url_news);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("cache_lista");
			val = sharedPrefs.getString("cache_lista", ((Holder)getActivity().getApplication()).settings.list_cache);
			pref.setSummary(val);
			setSummaryChange(pref);
			
			pref = findPreference("lista_personale");
			val = sharedPrefs.getString("lista_personale", ((Holder)getActivity().getApplication()).settings.personal_list);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("username");
			// The key username is filled from settings.username_srv and reaches the server as
			// USERNAME.
			val = sharedPrefs.getString("username", ((Holder)getActivity().getApplication()).settings.username_srv);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("mail_nickserv");
			val = sharedPrefs.getString("mail_nickserv", ((Holder)getActivity().getApplication()).settings.nickserv_mail);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("save_path");
			val = sharedPrefs.getString("save_path", ((Holder)getActivity().getApplication()).settings.save_path);
			pref.setSummary(val);
			setSummaryChange(pref);


			pref = findPreference("concurrent_downloads");
			// concurrent_downloads is kept as a String, so the summary shows it as typed, for
			// example 3, and the JSON later sends it quoted.
			val = sharedPrefs.getString("concurrent_downloads", ((Holder)getActivity().getApplication()).settings.cuncurrent_downloads);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("command_execute");
			val = sharedPrefs.getString("command_execute", ((Holder)getActivity().getApplication()).settings.commandToExecute);
			pref.setSummary(val);
			setSummaryChange(pref);

			// The two scheduler times get a summary but no change listener. After an edit, their
			// summary keeps the value shown when the screen was built until the screen is built
			// again.
			pref = findPreference("time_start_downloads");
			val = sharedPrefs.getString("time_start_downloads", ((Holder)getActivity().getApplication()).settings.time_start_downloads);
			pref.setSummary(val);

			pref = findPreference("time_stop_downloads");
			val = sharedPrefs.getString("time_stop_downloads", ((Holder)getActivity().getApplication()).settings.time_stop_downloads);
			pref.setSummary(val);

			// Only the user name gets a summary. The password keys web_password, password_nickserv
			// and mail_password are not copied into any summary by these methods.
			pref = findPreference("web_username");
			val = sharedPrefs.getString("web_username", ((Holder)getActivity().getApplication()).settings.web_username);
			pref.setSummary(val);
			setSummaryChange(pref);



			pref = findPreference("mail_user");
			val = sharedPrefs.getString("mail_user", ((Holder)getActivity().getApplication()).settings.mail_user);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("mail_to");
			val = sharedPrefs.getString("mail_to", ((Holder)getActivity().getApplication()).settings.mail_to);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("smtp_server");
			val = sharedPrefs.getString("smtp_server", ((Holder)getActivity().getApplication()).settings.smtp_server);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("smtp_port");
			val = sharedPrefs.getString("smtp_port", ((Holder)getActivity().getApplication()).settings.smtp_port);
			pref.setSummary(val);
			setSummaryChange(pref);

		}

		/**
		 * Variant used with settings_132. It differs from populateSummary only by leaving out
		 * command_execute, a key that addFileInView_132 does not write either.
		 */
		public void populateSummary_132() {
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			Preference pref = findPreference("url_lista");
			String val = sharedPrefs.getString("url_lista", ((Holder)getActivity().getApplication()).settings.url_list);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("url_powerscript");
			val = sharedPrefs.getString("url_powerscript", ((Holder)getActivity().getApplication()).settings.url_powerscript);
			pref.setSummary(val);
			setSummaryChange(pref);
			
			pref = findPreference("url_news");
			val = sharedPrefs.getString("url_news", ((Holder)getActivity().getApplication()).settings.url_news);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("cache_lista");
			val = sharedPrefs.getString("cache_lista", ((Holder)getActivity().getApplication()).settings.list_cache);
			pref.setSummary(val);
			setSummaryChange(pref);
			
			pref = findPreference("lista_personale");
			val = sharedPrefs.getString("lista_personale", ((Holder)getActivity().getApplication()).settings.personal_list);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("username");
			val = sharedPrefs.getString("username", ((Holder)getActivity().getApplication()).settings.username_srv);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("mail_nickserv");
			val = sharedPrefs.getString("mail_nickserv", ((Holder)getActivity().getApplication()).settings.nickserv_mail);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("save_path");
			val = sharedPrefs.getString("save_path", ((Holder)getActivity().getApplication()).settings.save_path);
			pref.setSummary(val);
			setSummaryChange(pref);


			pref = findPreference("concurrent_downloads");
			val = sharedPrefs.getString("concurrent_downloads", ((Holder)getActivity().getApplication()).settings.cuncurrent_downloads);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("time_start_downloads");
			val = sharedPrefs.getString("time_start_downloads", ((Holder)getActivity().getApplication()).settings.time_start_downloads);
			pref.setSummary(val);

			pref = findPreference("time_stop_downloads");
			val = sharedPrefs.getString("time_stop_downloads", ((Holder)getActivity().getApplication()).settings.time_stop_downloads);
			pref.setSummary(val);

			pref = findPreference("web_username");
			val = sharedPrefs.getString("web_username", ((Holder)getActivity().getApplication()).settings.web_username);
			pref.setSummary(val);
			setSummaryChange(pref);



			pref = findPreference("mail_user");
			val = sharedPrefs.getString("mail_user", ((Holder)getActivity().getApplication()).settings.mail_user);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("mail_to");
			val = sharedPrefs.getString("mail_to", ((Holder)getActivity().getApplication()).settings.mail_to);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("smtp_server");
			val = sharedPrefs.getString("smtp_server", ((Holder)getActivity().getApplication()).settings.smtp_server);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("smtp_port");
			val = sharedPrefs.getString("smtp_port", ((Holder)getActivity().getApplication()).settings.smtp_port);
			pref.setSummary(val);
			setSummaryChange(pref);
		}

		/**
		 * Variant used with settings_133. It has the same keys as populateSummary, and its
		 * command_execute summary shows the command text copied by addFileInView_133.
		 */
		public void populateSummary_133() {
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			Preference pref = findPreference("url_lista");
			String val = sharedPrefs.getString("url_lista", ((Holder)getActivity().getApplication()).settings.url_list);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("url_powerscript");
			val = sharedPrefs.getString("url_powerscript", ((Holder)getActivity().getApplication()).settings.url_powerscript);
			pref.setSummary(val);
			setSummaryChange(pref);
			
			pref = findPreference("url_news");
			val = sharedPrefs.getString("url_news", ((Holder)getActivity().getApplication()).settings.url_news);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("cache_lista");
			val = sharedPrefs.getString("cache_lista", ((Holder)getActivity().getApplication()).settings.list_cache);
			pref.setSummary(val);
			setSummaryChange(pref);
			
			pref = findPreference("lista_personale");
			val = sharedPrefs.getString("lista_personale", ((Holder)getActivity().getApplication()).settings.personal_list);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("username");
			val = sharedPrefs.getString("username", ((Holder)getActivity().getApplication()).settings.username_srv);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("mail_nickserv");
			val = sharedPrefs.getString("mail_nickserv", ((Holder)getActivity().getApplication()).settings.nickserv_mail);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("save_path");
			val = sharedPrefs.getString("save_path", ((Holder)getActivity().getApplication()).settings.save_path);
			pref.setSummary(val);
			setSummaryChange(pref);


			pref = findPreference("concurrent_downloads");
			val = sharedPrefs.getString("concurrent_downloads", ((Holder)getActivity().getApplication()).settings.cuncurrent_downloads);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("command_execute");
			val = sharedPrefs.getString("command_execute", ((Holder)getActivity().getApplication()).settings.commandToExecute);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("time_start_downloads");
			val = sharedPrefs.getString("time_start_downloads", ((Holder)getActivity().getApplication()).settings.time_start_downloads);
			pref.setSummary(val);

			pref = findPreference("time_stop_downloads");
			val = sharedPrefs.getString("time_stop_downloads", ((Holder)getActivity().getApplication()).settings.time_stop_downloads);
			pref.setSummary(val);

			pref = findPreference("web_username");
			val = sharedPrefs.getString("web_username", ((Holder)getActivity().getApplication()).settings.web_username);
			pref.setSummary(val);
			setSummaryChange(pref);



			pref = findPreference("mail_user");
			val = sharedPrefs.getString("mail_user", ((Holder)getActivity().getApplication()).settings.mail_user);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("mail_to");
			val = sharedPrefs.getString("mail_to", ((Holder)getActivity().getApplication()).settings.mail_to);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("smtp_server");
			val = sharedPrefs.getString("smtp_server", ((Holder)getActivity().getApplication()).settings.smtp_server);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("smtp_port");
			val = sharedPrefs.getString("smtp_port", ((Holder)getActivity().getApplication()).settings.smtp_port);
			pref.setSummary(val);
			setSummaryChange(pref);
		}
		
		/**
		 * Variant used for 1.3.4 and 1.3.7 with settings_134_137. Its keys match
		 * populateSummary_133, because the extra 1.3.4 settings are search switches, which are
		 * booleans and get no summary.
		 */
		public void populateSummary_134_137() {
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			Preference pref = findPreference("url_lista");
			String val = sharedPrefs.getString("url_lista", ((Holder)getActivity().getApplication()).settings.url_list);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("url_powerscript");
			val = sharedPrefs.getString("url_powerscript", ((Holder)getActivity().getApplication()).settings.url_powerscript);
			pref.setSummary(val);
			setSummaryChange(pref);
			
			pref = findPreference("url_news");
			val = sharedPrefs.getString("url_news", ((Holder)getActivity().getApplication()).settings.url_news);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("cache_lista");
			val = sharedPrefs.getString("cache_lista", ((Holder)getActivity().getApplication()).settings.list_cache);
			pref.setSummary(val);
			setSummaryChange(pref);
			
			pref = findPreference("lista_personale");
			val = sharedPrefs.getString("lista_personale", ((Holder)getActivity().getApplication()).settings.personal_list);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("username");
			val = sharedPrefs.getString("username", ((Holder)getActivity().getApplication()).settings.username_srv);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("mail_nickserv");
			val = sharedPrefs.getString("mail_nickserv", ((Holder)getActivity().getApplication()).settings.nickserv_mail);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("save_path");
			val = sharedPrefs.getString("save_path", ((Holder)getActivity().getApplication()).settings.save_path);
			pref.setSummary(val);
			setSummaryChange(pref);


			pref = findPreference("concurrent_downloads");
			val = sharedPrefs.getString("concurrent_downloads", ((Holder)getActivity().getApplication()).settings.cuncurrent_downloads);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("command_execute");
			val = sharedPrefs.getString("command_execute", ((Holder)getActivity().getApplication()).settings.commandToExecute);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("time_start_downloads");
			val = sharedPrefs.getString("time_start_downloads", ((Holder)getActivity().getApplication()).settings.time_start_downloads);
			pref.setSummary(val);

			pref = findPreference("time_stop_downloads");
			val = sharedPrefs.getString("time_stop_downloads", ((Holder)getActivity().getApplication()).settings.time_stop_downloads);
			pref.setSummary(val);

			pref = findPreference("web_username");
			val = sharedPrefs.getString("web_username", ((Holder)getActivity().getApplication()).settings.web_username);
			pref.setSummary(val);
			setSummaryChange(pref);



			pref = findPreference("mail_user");
			val = sharedPrefs.getString("mail_user", ((Holder)getActivity().getApplication()).settings.mail_user);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("mail_to");
			val = sharedPrefs.getString("mail_to", ((Holder)getActivity().getApplication()).settings.mail_to);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("smtp_server");
			val = sharedPrefs.getString("smtp_server", ((Holder)getActivity().getApplication()).settings.smtp_server);
			pref.setSummary(val);
			setSummaryChange(pref);

			pref = findPreference("smtp_port");
			val = sharedPrefs.getString("smtp_port", ((Holder)getActivity().getApplication()).settings.smtp_port);
			pref.setSummary(val);
			setSummaryChange(pref);
		}

		/**
		 * Installs a listener that copies each accepted new value into the summary.
		 * setOnPreferenceChangeListener replaces any listener already set on that preference.
		 */
		public void setSummaryChange(Preference preference) {

			preference
			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference prefs,
						Object value) {
					// The cast holds for text preferences, whose new value arrives as a String.
					// Attaching this listener to a switch would throw ClassCastException, since a
					// switch's value is a Boolean.
					prefs.setSummary((CharSequence) value);
					// Returning true lets the preference store the new value; returning false
					// would reject the edit and leave the stored value as it was.
					return true;
				}

			});
		}

	}

	/**
	 * Copies every setting from Holder.settings into the default preferences, overwriting what is
	 * stored. It writes the same keys as addFileInView_134_137. Text goes in with putString and
	 * switches with putBoolean, and the JSON builders depend on those types: a Boolean's toString
	 * gives a bare true or false, while Strings are wrapped in quotes.
	 */
	public void addFileInView() {
		// Assigns the shared field that the createJson methods read later on the worker thread.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPrefs.edit();

		editor.putString("url_lista", ((Holder)getApplication()).settings.url_list);
		editor.putString("url_powerscript", ((Holder)getApplication()).settings.url_powerscript);
		editor.putString("url_news", ((Holder)getApplication()).settings.url_news);
		editor.putString("cache_lista", ((Holder)getApplication()).settings.list_cache);
		editor.putString("lista_personale", ((Holder)getApplication()).settings.personal_list);
		editor.putString("username", ((Holder)getApplication()).settings.username_srv);
		editor.putString("mail_nickserv", ((Holder)getApplication()).settings.nickserv_mail);
		editor.putString("password_nickserv", ((Holder)getApplication()).settings.nickserv_pw);

		// The boolean keys get no summary in the populate methods and are sent in the JSON as bare
		// true or false.
		editor.putBoolean("ssl", ((Holder)getApplication()).settings.conn_sslsrv);
		editor.putBoolean("search_list", ((Holder)getApplication()).settings.gfind_search);
		editor.putBoolean("search_powerscript", ((Holder)getApplication()).settings.search_powerscript);
		editor.putBoolean("search_personal", ((Holder)getApplication()).settings.gfind_custom_search);
		editor.putBoolean("search_xdcc", ((Holder)getApplication()).settings.xdccfinderit_search);
		editor.putBoolean("search_sun", ((Holder)getApplication()).settings.sunxdcc_search);
		editor.putBoolean("search_protinus", ((Holder)getApplication()).settings.protinus_search);
		editor.putBoolean("search_ixirc", ((Holder)getApplication()).settings.ixirc_search);
		editor.putBoolean("search_ircbot", ((Holder)getApplication()).settings.ircbot_search);
		editor.putString("save_path", ((Holder)getApplication()).settings.save_path);
		editor.putString("concurrent_downloads", ((Holder)getApplication()).settings.cuncurrent_downloads);
		editor.putBoolean("restore_downloads", ((Holder)getApplication()).settings.restore_downloads);
		editor.putString("command_execute", ((Holder)getApplication()).settings.commandToExecute);
		editor.putBoolean("enable_scheduler", ((Holder)getApplication()).settings.enable_scheduler);
		editor.putString("time_start_downloads", ((Holder)getApplication()).settings.time_start_downloads);
		editor.putString("time_stop_downloads", ((Holder)getApplication()).settings.time_stop_downloads);
		editor.putBoolean("enable_authentication", ((Holder)getApplication()).settings.enable_authentication);
		editor.putString("web_username", ((Holder)getApplication()).settings.web_username);
		editor.putString("web_password", ((Holder)getApplication()).settings.web_password);
		editor.putBoolean("enable_https", ((Holder)getApplication()).settings.enable_https);
		
		// The mail settings end the JSON, with SMTP_PORT as its last pair.
		editor.putBoolean("enable_mail", ((Holder)getApplication()).settings.enable_mail);
		editor.putString("mail_user", ((Holder)getApplication()).settings.mail_user);
		editor.putString("mail_password", ((Holder)getApplication()).settings.mail_password);
		editor.putString("mail_to", ((Holder)getApplication()).settings.mail_to);
		editor.putString("smtp_server", ((Holder)getApplication()).settings.smtp_server);
		editor.putString("smtp_port", ((Holder)getApplication()).settings.smtp_port);

		// commit() updates the in-memory values before it returns and writes the file on the
		// calling thread, here the UI thread. The fragment created afterwards therefore reads
		// every value put above.
		editor.commit();
	}

	/**
	 * Variant for 1.3.2. It writes no command_execute and none of the protinus, ixirc or ircbot
	 * switches, matching the keys createJson_132 reads. Adding a key to createJson_132 without
	 * writing it here would make that builder throw NullPointerException during a save.
	 */
	public void addFileInView_132() {
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPrefs.edit();

		editor.putString("url_lista", ((Holder)getApplication()).settings.url_list);
		editor.putString("url_powerscript", ((Holder)getApplication()).settings.url_powerscript);
		editor.putString("url_news", ((Holder)getApplication()).settings.url_news);
		editor.putString("cache_lista", ((Holder)getApplication()).settings.list_cache);
		editor.putString("lista_personale", ((Holder)getApplication()).settings.personal_list);
		editor.putString("username", ((Holder)getApplication()).settings.username_srv);
		editor.putString("mail_nickserv", ((Holder)getApplication()).settings.nickserv_mail);
		editor.putString("password_nickserv", ((Holder)getApplication()).settings.nickserv_pw);

		editor.putBoolean("ssl", ((Holder)getApplication()).settings.conn_sslsrv);
		editor.putBoolean("search_list", ((Holder)getApplication()).settings.gfind_search);
		editor.putBoolean("search_powerscript", ((Holder)getApplication()).settings.search_powerscript);
		editor.putBoolean("search_personal", ((Holder)getApplication()).settings.gfind_custom_search);
		editor.putBoolean("search_xdcc", ((Holder)getApplication()).settings.xdccfinderit_search);
		editor.putBoolean("search_sun", ((Holder)getApplication()).settings.sunxdcc_search);
		editor.putString("save_path", ((Holder)getApplication()).settings.save_path);
		editor.putString("concurrent_downloads", ((Holder)getApplication()).settings.cuncurrent_downloads);
		editor.putBoolean("restore_downloads", ((Holder)getApplication()).settings.restore_downloads);
		editor.putBoolean("enable_scheduler", ((Holder)getApplication()).settings.enable_scheduler);
		editor.putString("time_start_downloads", ((Holder)getApplication()).settings.time_start_downloads);
		editor.putString("time_stop_downloads", ((Holder)getApplication()).settings.time_stop_downloads);
		editor.putBoolean("enable_authentication", ((Holder)getApplication()).settings.enable_authentication);
		editor.putString("web_username", ((Holder)getApplication()).settings.web_username);
		editor.putString("web_password", ((Holder)getApplication()).settings.web_password);
		editor.putBoolean("enable_https", ((Holder)getApplication()).settings.enable_https);
		
		editor.putBoolean("enable_mail", ((Holder)getApplication()).settings.enable_mail);
		editor.putString("mail_user", ((Holder)getApplication()).settings.mail_user);
		editor.putString("mail_password", ((Holder)getApplication()).settings.mail_password);
		editor.putString("mail_to", ((Holder)getApplication()).settings.mail_to);
		editor.putString("smtp_server", ((Holder)getApplication()).settings.smtp_server);
		editor.putString("smtp_port", ((Holder)getApplication()).settings.smtp_port);
		
		editor.commit();
	}
	
	/**
	 * Variant for 1.3.3. It is addFileInView_132 plus command_execute, which createJson_133 sends
	 * as END_DOWNLOAD_ACTION.
	 */
	public void addFileInView_133() {
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPrefs.edit();

		editor.putString("url_lista", ((Holder)getApplication()).settings.url_list);
		editor.putString("url_powerscript", ((Holder)getApplication()).settings.url_powerscript);
		editor.putString("url_news", ((Holder)getApplication()).settings.url_news);
		editor.putString("cache_lista", ((Holder)getApplication()).settings.list_cache);
		editor.putString("lista_personale", ((Holder)getApplication()).settings.personal_list);
		editor.putString("username", ((Holder)getApplication()).settings.username_srv);
		editor.putString("mail_nickserv", ((Holder)getApplication()).settings.nickserv_mail);
		editor.putString("password_nickserv", ((Holder)getApplication()).settings.nickserv_pw);

		editor.putBoolean("ssl", ((Holder)getApplication()).settings.conn_sslsrv);
		editor.putBoolean("search_list", ((Holder)getApplication()).settings.gfind_search);
		editor.putBoolean("search_powerscript", ((Holder)getApplication()).settings.search_powerscript);
		editor.putBoolean("search_personal", ((Holder)getApplication()).settings.gfind_custom_search);
		editor.putBoolean("search_xdcc", ((Holder)getApplication()).settings.xdccfinderit_search);
		editor.putBoolean("search_sun", ((Holder)getApplication()).settings.sunxdcc_search);
		editor.putString("save_path", ((Holder)getApplication()).settings.save_path);
		editor.putString("concurrent_downloads", ((Holder)getApplication()).settings.cuncurrent_downloads);
		editor.putBoolean("restore_downloads", ((Holder)getApplication()).settings.restore_downloads);
		editor.putString("command_execute", ((Holder)getApplication()).settings.commandToExecute);
		editor.putBoolean("enable_scheduler", ((Holder)getApplication()).settings.enable_scheduler);
		editor.putString("time_start_downloads", ((Holder)getApplication()).settings.time_start_downloads);
		editor.putString("time_stop_downloads", ((Holder)getApplication()).settings.time_stop_downloads);
		editor.putBoolean("enable_authentication", ((Holder)getApplication()).settings.enable_authentication);
		editor.putString("web_username", ((Holder)getApplication()).settings.web_username);
		editor.putString("web_password", ((Holder)getApplication()).settings.web_password);
		editor.putBoolean("enable_https", ((Holder)getApplication()).settings.enable_https);
		
		editor.putBoolean("enable_mail", ((Holder)getApplication()).settings.enable_mail);
		editor.putString("mail_user", ((Holder)getApplication()).settings.mail_user);
		editor.putString("mail_password", ((Holder)getApplication()).settings.mail_password);
		editor.putString("mail_to", ((Holder)getApplication()).settings.mail_to);
		editor.putString("smtp_server", ((Holder)getApplication()).settings.smtp_server);
		editor.putString("smtp_port", ((Holder)getApplication()).settings.smtp_port);
		
		editor.commit();
	}
	
	/**
	 * Variant for 1.3.4 and 1.3.7. It writes the full key set that createJson_134_137 reads.
	 */
	public void addFileInView_134_137() {
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPrefs.edit();

		// url_lista holds settings.url_list and is sent as DB_URL, while url_powerscript and
		// url_news go out as SEARCH_POWERSCRIPT_URL and NEWS_URL.
		editor.putString("url_lista", ((Holder)getApplication()).settings.url_list);
		editor.putString("url_powerscript", ((Holder)getApplication()).settings.url_powerscript);
		editor.putString("url_news", ((Holder)getApplication()).settings.url_news);
		// cache_lista and lista_personale carry list_cache and personal_list and are sent as
		// DB_FILE and CUSTOM_DB_FILE.
		editor.putString("cache_lista", ((Holder)getApplication()).settings.list_cache);
		editor.putString("lista_personale", ((Holder)getApplication()).settings.personal_list);
		editor.putString("username", ((Holder)getApplication()).settings.username_srv);
		editor.putString("mail_nickserv", ((Holder)getApplication()).settings.nickserv_mail);
		// password_nickserv is stored here and sent as NICKSERV_PW, but it has no summary on
		// screen.
		editor.putString("password_nickserv", ((Holder)getApplication()).settings.nickserv_pw);

		// ssl comes from conn_sslsrv and is sent as SSL.
		editor.putBoolean("ssl", ((Holder)getApplication()).settings.conn_sslsrv);
		// search_list, search_personal and search_xdcc come from gfind_search, gfind_custom_search
		// and xdccfinderit_search. They go out as SEARCH_CACHE, SEARCH_CUSTOM_CACHE and
		// SEARCH_XDCC_IT.
		editor.putBoolean("search_list", ((Holder)getApplication()).settings.gfind_search);
		editor.putBoolean("search_powerscript", ((Holder)getApplication()).settings.search_powerscript);
		editor.putBoolean("search_personal", ((Holder)getApplication()).settings.gfind_custom_search);
		editor.putBoolean("search_xdcc", ((Holder)getApplication()).settings.xdccfinderit_search);
		editor.putBoolean("search_sun", ((Holder)getApplication()).settings.sunxdcc_search);
		// In this file these three switches are written only here and in addFileInView, and read
		// only by createJson_134_137 and createJson.
		editor.putBoolean("search_protinus", ((Holder)getApplication()).settings.protinus_search);
		editor.putBoolean("search_ixirc", ((Holder)getApplication()).settings.ixirc_search);
		editor.putBoolean("search_ircbot", ((Holder)getApplication()).settings.ircbot_search);
		editor.putString("save_path", ((Holder)getApplication()).settings.save_path);
		// Stored as a String from cuncurrent_downloads, so a value of 3 is sent as
		// "SIM_DOWNLOAD":"3" rather than as a number.
		editor.putString("concurrent_downloads", ((Holder)getApplication()).settings.cuncurrent_downloads);
		// restore_downloads is the first pair in the JSON, RESUME_DOWNLOADS.
		editor.putBoolean("restore_downloads", ((Holder)getApplication()).settings.restore_downloads);
		// command_execute comes from commandToExecute and is sent as END_DOWNLOAD_ACTION, just
		// after DOWNLOAD_PATH.
		editor.putString("command_execute", ((Holder)getApplication()).settings.commandToExecute);
		editor.putBoolean("enable_scheduler", ((Holder)getApplication()).settings.enable_scheduler);
		editor.putString("time_start_downloads", ((Holder)getApplication()).settings.time_start_downloads);
		editor.putString("time_stop_downloads", ((Holder)getApplication()).settings.time_stop_downloads);
		editor.putBoolean("enable_authentication", ((Holder)getApplication()).settings.enable_authentication);
		editor.putString("web_username", ((Holder)getApplication()).settings.web_username);
		editor.putString("web_password", ((Holder)getApplication()).settings.web_password);
		editor.putBoolean("enable_https", ((Holder)getApplication()).settings.enable_https);
		
		editor.putBoolean("enable_mail", ((Holder)getApplication()).settings.enable_mail);
		editor.putString("mail_user", ((Holder)getApplication()).settings.mail_user);
		editor.putString("mail_password", ((Holder)getApplication()).settings.mail_password);
		editor.putString("mail_to", ((Holder)getApplication()).settings.mail_to);
		editor.putString("smtp_server", ((Holder)getApplication()).settings.smtp_server);
		editor.putString("smtp_port", ((Holder)getApplication()).settings.smtp_port);
		
		editor.commit();
	}

	/**
	 * Builds the full settings JSON by hand from the stored values. Its keys and their order are
	 * the same as in createJson_134_137.
	 */
	public String createJson() {
		// Every key read here must already be in sharedPrefs. get() returns null for a missing
		// key, and toString() then throws NullPointerException. Booleans are written bare and
		// Strings inside quotes, so the text looks like
		// {"RESUME_DOWNLOADS":true,"SSL":false,...,"SMTP_PORT":"587"}. JSONObject.quote escapes
		// the String values, so double quotes and backslashes in them keep the JSON valid.
		return 		"{\"RESUME_DOWNLOADS\":"+sharedPrefs.getAll().get("restore_downloads").toString()+","+
				"\"SSL\":"+sharedPrefs.getAll().get("ssl").toString()+","+
				"\"SEARCH_CACHE\":"+sharedPrefs.getAll().get("search_list").toString()+","+
				"\"SEARCH_POWERSCRIPT\":"+sharedPrefs.getAll().get("search_powerscript").toString()+","+
				"\"SEARCH_CUSTOM_CACHE\":"+sharedPrefs.getAll().get("search_personal").toString()+","+
				"\"SEARCH_XDCC_IT\":"+sharedPrefs.getAll().get("search_xdcc").toString()+","+
				"\"SEARCH_SUNXDCC\":"+sharedPrefs.getAll().get("search_sun").toString()+","+
				"\"SEARCH_PROTINUS\":"+sharedPrefs.getAll().get("search_protinus").toString()+","+
				"\"SEARCH_IXIRC\":"+sharedPrefs.getAll().get("search_ixirc").toString()+","+
				"\"SEARCH_IRCBOT\":"+sharedPrefs.getAll().get("search_ircbot").toString()+","+
				"\"SCHEDULER\":"+sharedPrefs.getAll().get("enable_scheduler").toString()+","+
				"\"SCHEDULER_START\":"+JSONObject.quote(sharedPrefs.getAll().get("time_start_downloads").toString())+","+
				"\"SCHEDULER_END\":"+JSONObject.quote(sharedPrefs.getAll().get("time_stop_downloads").toString())+","+
				"\"USERNAME\":"+JSONObject.quote(sharedPrefs.getAll().get("username").toString())+","+
				"\"NICKSERV_MAIL\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_nickserv").toString())+","+
				"\"NICKSERV_PW\":"+JSONObject.quote(sharedPrefs.getAll().get("password_nickserv").toString())+","+
				"\"DB_FILE\":"+JSONObject.quote(sharedPrefs.getAll().get("cache_lista").toString())+","+
				"\"CUSTOM_DB_FILE\":"+JSONObject.quote(sharedPrefs.getAll().get("lista_personale").toString())+","+
				"\"DB_URL\":"+JSONObject.quote(sharedPrefs.getAll().get("url_lista").toString())+","+
				"\"SEARCH_POWERSCRIPT_URL\":"+JSONObject.quote(sharedPrefs.getAll().get("url_powerscript").toString())+","+
				"\"NEWS_URL\":"+JSONObject.quote(sharedPrefs.getAll().get("url_news").toString())+","+
				"\"SIM_DOWNLOAD\":"+JSONObject.quote(sharedPrefs.getAll().get("concurrent_downloads").toString())+","+
				"\"DOWNLOAD_PATH\":"+JSONObject.quote(sharedPrefs.getAll().get("save_path").toString())+","+
				"\"END_DOWNLOAD_ACTION\":"+JSONObject.quote(sharedPrefs.getAll().get("command_execute").toString())+","+
				"\"AUTHENTICATION\":"+sharedPrefs.getAll().get("enable_authentication").toString()+","+
				"\"WEB_USERNAME\":"+JSONObject.quote(sharedPrefs.getAll().get("web_username").toString())+","+
				"\"WEB_PASSWORD\":"+JSONObject.quote(sharedPrefs.getAll().get("web_password").toString())+","+
				"\"HTTPS\":"+sharedPrefs.getAll().get("enable_https").toString()+","+
				"\"ENABLE_MAIL\":"+sharedPrefs.getAll().get("enable_mail").toString()+","+
				"\"MAIL_USER\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_user").toString())+","+
				"\"MAIL_PASSWORD\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_password").toString())+","+
				"\"MAIL_TO\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_to").toString())+","+
				"\"SMTP_SERVER\":"+JSONObject.quote(sharedPrefs.getAll().get("smtp_server").toString())+","+
				"\"SMTP_PORT\":"+JSONObject.quote(sharedPrefs.getAll().get("smtp_port").toString())+"}";
	}

	/**
	 * Builds the 1.3.2 JSON. It follows the layout of createJson without SEARCH_PROTINUS,
	 * SEARCH_IXIRC, SEARCH_IRCBOT and END_DOWNLOAD_ACTION, so it reads only keys that
	 * addFileInView_132 writes.
	 */
	public String createJson_132() {
		// An exception thrown while building this string ends doInBackground before saveSettings
		// is reached, so nothing is posted.
		return 		"{\"RESUME_DOWNLOADS\":"+sharedPrefs.getAll().get("restore_downloads").toString()+","+
				"\"SSL\":"+sharedPrefs.getAll().get("ssl").toString()+","+
				"\"SEARCH_CACHE\":"+sharedPrefs.getAll().get("search_list").toString()+","+
				"\"SEARCH_POWERSCRIPT\":"+sharedPrefs.getAll().get("search_powerscript").toString()+","+
				"\"SEARCH_CUSTOM_CACHE\":"+sharedPrefs.getAll().get("search_personal").toString()+","+
				"\"SEARCH_XDCC_IT\":"+sharedPrefs.getAll().get("search_xdcc").toString()+","+
				"\"SEARCH_SUNXDCC\":"+sharedPrefs.getAll().get("search_sun").toString()+","+
				"\"SCHEDULER\":"+sharedPrefs.getAll().get("enable_scheduler").toString()+","+
				"\"SCHEDULER_START\":"+JSONObject.quote(sharedPrefs.getAll().get("time_start_downloads").toString())+","+
				"\"SCHEDULER_END\":"+JSONObject.quote(sharedPrefs.getAll().get("time_stop_downloads").toString())+","+
				"\"USERNAME\":"+JSONObject.quote(sharedPrefs.getAll().get("username").toString())+","+
				"\"NICKSERV_MAIL\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_nickserv").toString())+","+
				"\"NICKSERV_PW\":"+JSONObject.quote(sharedPrefs.getAll().get("password_nickserv").toString())+","+
				"\"DB_FILE\":"+JSONObject.quote(sharedPrefs.getAll().get("cache_lista").toString())+","+
				"\"CUSTOM_DB_FILE\":"+JSONObject.quote(sharedPrefs.getAll().get("lista_personale").toString())+","+
				"\"DB_URL\":"+JSONObject.quote(sharedPrefs.getAll().get("url_lista").toString())+","+
				"\"SEARCH_POWERSCRIPT_URL\":"+JSONObject.quote(sharedPrefs.getAll().get("url_powerscript").toString())+","+
				"\"NEWS_URL\":"+JSONObject.quote(sharedPrefs.getAll().get("url_news").toString())+","+
				"\"SIM_DOWNLOAD\":"+JSONObject.quote(sharedPrefs.getAll().get("concurrent_downloads").toString())+","+
				"\"DOWNLOAD_PATH\":"+JSONObject.quote(sharedPrefs.getAll().get("save_path").toString())+","+
				"\"AUTHENTICATION\":"+sharedPrefs.getAll().get("enable_authentication").toString()+","+
				"\"WEB_USERNAME\":"+JSONObject.quote(sharedPrefs.getAll().get("web_username").toString())+","+
				"\"WEB_PASSWORD\":"+JSONObject.quote(sharedPrefs.getAll().get("web_password").toString())+","+
				"\"HTTPS\":"+sharedPrefs.getAll().get("enable_https").toString()+","+
				"\"ENABLE_MAIL\":"+sharedPrefs.getAll().get("enable_mail").toString()+","+
				"\"MAIL_USER\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_user").toString())+","+
				"\"MAIL_PASSWORD\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_password").toString())+","+
				"\"MAIL_TO\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_to").toString())+","+
				"\"SMTP_SERVER\":"+JSONObject.quote(sharedPrefs.getAll().get("smtp_server").toString())+","+
				"\"SMTP_PORT\":"+JSONObject.quote(sharedPrefs.getAll().get("smtp_port").toString())+"}";
	}
	
	/**
	 * Builds the 1.3.3 JSON: createJson_132 plus END_DOWNLOAD_ACTION, taken from command_execute
	 * and placed after DOWNLOAD_PATH.
	 */
	public String createJson_133() {
		return 		"{\"RESUME_DOWNLOADS\":"+sharedPrefs.getAll().get("restore_downloads").toString()+","+
				"\"SSL\":"+sharedPrefs.getAll().get("ssl").toString()+","+
				"\"SEARCH_CACHE\":"+sharedPrefs.getAll().get("search_list").toString()+","+
				"\"SEARCH_POWERSCRIPT\":"+sharedPrefs.getAll().get("search_powerscript").toString()+","+
				"\"SEARCH_CUSTOM_CACHE\":"+sharedPrefs.getAll().get("search_personal").toString()+","+
				"\"SEARCH_XDCC_IT\":"+sharedPrefs.getAll().get("search_xdcc").toString()+","+
				"\"SEARCH_SUNXDCC\":"+sharedPrefs.getAll().get("search_sun").toString()+","+
				"\"SCHEDULER\":"+sharedPrefs.getAll().get("enable_scheduler").toString()+","+
				"\"SCHEDULER_START\":"+JSONObject.quote(sharedPrefs.getAll().get("time_start_downloads").toString())+","+
				"\"SCHEDULER_END\":"+JSONObject.quote(sharedPrefs.getAll().get("time_stop_downloads").toString())+","+
				"\"USERNAME\":"+JSONObject.quote(sharedPrefs.getAll().get("username").toString())+","+
				"\"NICKSERV_MAIL\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_nickserv").toString())+","+
				"\"NICKSERV_PW\":"+JSONObject.quote(sharedPrefs.getAll().get("password_nickserv").toString())+","+
				"\"DB_FILE\":"+JSONObject.quote(sharedPrefs.getAll().get("cache_lista").toString())+","+
				"\"CUSTOM_DB_FILE\":"+JSONObject.quote(sharedPrefs.getAll().get("lista_personale").toString())+","+
				"\"DB_URL\":"+JSONObject.quote(sharedPrefs.getAll().get("url_lista").toString())+","+
				"\"SEARCH_POWERSCRIPT_URL\":"+JSONObject.quote(sharedPrefs.getAll().get("url_powerscript").toString())+","+
				"\"NEWS_URL\":"+JSONObject.quote(sharedPrefs.getAll().get("url_news").toString())+","+
				"\"SIM_DOWNLOAD\":"+JSONObject.quote(sharedPrefs.getAll().get("concurrent_downloads").toString())+","+
				"\"DOWNLOAD_PATH\":"+JSONObject.quote(sharedPrefs.getAll().get("save_path").toString())+","+
				"\"END_DOWNLOAD_ACTION\":"+JSONObject.quote(sharedPrefs.getAll().get("command_execute").toString())+","+
				"\"AUTHENTICATION\":"+sharedPrefs.getAll().get("enable_authentication").toString()+","+
				"\"WEB_USERNAME\":"+JSONObject.quote(sharedPrefs.getAll().get("web_username").toString())+","+
				"\"WEB_PASSWORD\":"+JSONObject.quote(sharedPrefs.getAll().get("web_password").toString())+","+
				"\"HTTPS\":"+sharedPrefs.getAll().get("enable_https").toString()+","+
				"\"ENABLE_MAIL\":"+sharedPrefs.getAll().get("enable_mail").toString()+","+
				"\"MAIL_USER\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_user").toString())+","+
				"\"MAIL_PASSWORD\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_password").toString())+","+
				"\"MAIL_TO\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_to").toString())+","+
				"\"SMTP_SERVER\":"+JSONObject.quote(sharedPrefs.getAll().get("smtp_server").toString())+","+
				"\"SMTP_PORT\":"+JSONObject.quote(sharedPrefs.getAll().get("smtp_port").toString())+"}";
	}
	
	/**
	 * Builds the 1.3.4 and 1.3.7 JSON, with the same keys and order as createJson. The three
	 * search switches for these versions follow SEARCH_SUNXDCC.
	 */
	public String createJson_134_137() {
		return 		"{\"RESUME_DOWNLOADS\":"+sharedPrefs.getAll().get("restore_downloads").toString()+","+
				"\"SSL\":"+sharedPrefs.getAll().get("ssl").toString()+","+
				"\"SEARCH_CACHE\":"+sharedPrefs.getAll().get("search_list").toString()+","+
				"\"SEARCH_POWERSCRIPT\":"+sharedPrefs.getAll().get("search_powerscript").toString()+","+
				"\"SEARCH_CUSTOM_CACHE\":"+sharedPrefs.getAll().get("search_personal").toString()+","+
				"\"SEARCH_XDCC_IT\":"+sharedPrefs.getAll().get("search_xdcc").toString()+","+
				"\"SEARCH_SUNXDCC\":"+sharedPrefs.getAll().get("search_sun").toString()+","+
				"\"SEARCH_PROTINUS\":"+sharedPrefs.getAll().get("search_protinus").toString()+","+
				"\"SEARCH_IXIRC\":"+sharedPrefs.getAll().get("search_ixirc").toString()+","+
				"\"SEARCH_IRCBOT\":"+sharedPrefs.getAll().get("search_ircbot").toString()+","+
				"\"SCHEDULER\":"+sharedPrefs.getAll().get("enable_scheduler").toString()+","+
				"\"SCHEDULER_START\":"+JSONObject.quote(sharedPrefs.getAll().get("time_start_downloads").toString())+","+
				"\"SCHEDULER_END\":"+JSONObject.quote(sharedPrefs.getAll().get("time_stop_downloads").toString())+","+
				"\"USERNAME\":"+JSONObject.quote(sharedPrefs.getAll().get("username").toString())+","+
				"\"NICKSERV_MAIL\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_nickserv").toString())+","+
				"\"NICKSERV_PW\":"+JSONObject.quote(sharedPrefs.getAll().get("password_nickserv").toString())+","+
				"\"DB_FILE\":"+JSONObject.quote(sharedPrefs.getAll().get("cache_lista").toString())+","+
				"\"CUSTOM_DB_FILE\":"+JSONObject.quote(sharedPrefs.getAll().get("lista_personale").toString())+","+
				"\"DB_URL\":"+JSONObject.quote(sharedPrefs.getAll().get("url_lista").toString())+","+
				"\"SEARCH_POWERSCRIPT_URL\":"+JSONObject.quote(sharedPrefs.getAll().get("url_powerscript").toString())+","+
				"\"NEWS_URL\":"+JSONObject.quote(sharedPrefs.getAll().get("url_news").toString())+","+
				"\"SIM_DOWNLOAD\":"+JSONObject.quote(sharedPrefs.getAll().get("concurrent_downloads").toString())+","+
				"\"DOWNLOAD_PATH\":"+JSONObject.quote(sharedPrefs.getAll().get("save_path").toString())+","+
				"\"END_DOWNLOAD_ACTION\":"+JSONObject.quote(sharedPrefs.getAll().get("command_execute").toString())+","+
				"\"AUTHENTICATION\":"+sharedPrefs.getAll().get("enable_authentication").toString()+","+
				"\"WEB_USERNAME\":"+JSONObject.quote(sharedPrefs.getAll().get("web_username").toString())+","+
				"\"WEB_PASSWORD\":"+JSONObject.quote(sharedPrefs.getAll().get("web_password").toString())+","+
				"\"HTTPS\":"+sharedPrefs.getAll().get("enable_https").toString()+","+
				"\"ENABLE_MAIL\":"+sharedPrefs.getAll().get("enable_mail").toString()+","+
				"\"MAIL_USER\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_user").toString())+","+
				"\"MAIL_PASSWORD\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_password").toString())+","+
				"\"MAIL_TO\":"+JSONObject.quote(sharedPrefs.getAll().get("mail_to").toString())+","+
				"\"SMTP_SERVER\":"+JSONObject.quote(sharedPrefs.getAll().get("smtp_server").toString())+","+
				"\"SMTP_PORT\":"+JSONObject.quote(sharedPrefs.getAll().get("smtp_port").toString())+"}";
	}

	/**
	 * Creates a new spinner dialog in the progress field and shows it. The message is the
	 * text_progress string with three dots appended. It is indeterminate because saveSettings
	 * reports only a final result, not progress.
	 */
	public void progressDialogCircle() {
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.text_progress) + "...");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		progress.show();
	}

	/**
	 * Posts the settings string to the host held in Holder. It is called from
	 * SendSettings.doInBackground, so the blocking network calls run on that worker thread, not
	 * the UI thread. Returns false when the server could not be reached.
	 */
	public boolean saveSettings(String settings) {
		// Starts true and turns false only on IOException. Any status the server returns therefore
		// counts as saved.
		boolean saved = true;
		// One client serves both requests, so DefaultHttpClient's cookie store sends any cookie
		// set in the reply to authPost along with the save request.
		HttpClient client = new DefaultHttpClient();
		// Holder builds this request, and it is executed only when withPassword is true.
		HttpPost authPost = ((Holder) this.getApplication()).getHttpPost();
		try {
			// The authentication request runs before the save request. If it throws IOException,
			// the save is skipped and the method returns false.
			if(((Holder) this.getApplication()).withPassword)
				client.execute(authPost);

			HttpPost savePost = new HttpPost(((Holder) this.getApplication()).conn_type+"://"+((Holder) this.getApplication()).hostname+":"+((Holder) this.getApplication()).port+"/save_config_json");
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// The JSON travels as a single URL-encoded form field named query. An empty string
			// from SendSettings still posts the field, with no value.
			parameters.add(new BasicNameValuePair("query", settings));
			try {
				// If the entity cannot be built, the stack trace is printed and the POST is sent
				// without a body.
				savePost.setEntity(new UrlEncodedFormEntity(parameters));
			} catch (UnsupportedEncodingException e) {e.printStackTrace();}
			
			// The response is not read. An IOException is printed, and the method returns false.
			client.execute(savePost);
		} catch (IOException e) {e.printStackTrace(); saved = false;}
		// Runs after either outcome, because the IOException is caught above it, and releases the
		// client's connections.
		client.getConnectionManager().shutdown();
		return saved;
	}

	/**
	 * Runs the JSON build and POST off the UI thread and reports back on it. As an inner class it
	 * uses the activity's sharedPrefs, progress and methods directly.
	 */
	private class SendSettings extends AsyncTask<Void, Void, Void> {

		/**
		 * Result of saveSettings, set in doInBackground and read in onPostExecute. AsyncTask makes
		 * writes done in doInBackground visible to onPostExecute.
		 */
		boolean saved;

		@Override
		protected Void doInBackground(Void... params) {
			
			// Stays empty when the version matches no branch, and that empty string is then
			// posted.
			String json = "";
			
			// Same version choice as onCreate, so the builder reads exactly the keys the matching
			// addFileInView wrote. For example, version 1.3.3 leads to createJson_133, which needs
			// the command_execute value written by addFileInView_133.
			if(((Holder)getApplication()).version.equals("1.3.2"))
				json = createJson_132();
			else if(((Holder)getApplication()).version.equals("1.3.3"))
				json = createJson_133();
			else if(((Holder)getApplication()).version.equals("1.3.4") || ((Holder)getApplication()).version.equals("1.3.7"))
				json = createJson_134_137();
			
			// Blocks this worker thread until the requests finish or fail.
			saved = saveSettings(json);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so it can dismiss the dialog and show a Toast. It relies on
			// progressDialogCircle having set progress before execute was called.
			progress.dismiss();
			// Only the IOException path in saveSettings leads to this message.
			if(!saved)
				Toast.makeText(getApplicationContext(), R.string.text_host_err, Toast.LENGTH_SHORT).show();
		}
	}
}
