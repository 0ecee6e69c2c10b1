/*
 * Runs the paid-version features with Holder's pro flag set before each test: server settings, the
 * settings screen's version-dependent entries, the personal channel database, adding channels,
 * erasing finished or failed downloads and auto refresh. Each test starts from saved preferences
 * through AppTestBase, opens screens from the drawer or floating buttons, and checks what reached
 * the server. The EXAMPLE and SAMPLE arrays give channel entries in the order the server keeps
 * them.
 */
package matteo.xdccdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The jobs behind the paid-version check, which each test sets in its own code. */
public class ProJobsTest extends AppTestBase {

	/**
	 * Order is network, channel, server, list address; the database screen shows them as "#example
	 * - ExampleNet" over the server and list address.
	 */
	static final String[] EXAMPLE = {"ExampleNet", "#example", "irc.example.net", "http://lists.example.net/example.txt"};
	static final String[] SAMPLE = {"SampleNet", "#books", "irc.sample.org", "http://lists.sample.org/books.txt"};

	@Before
	public void pro() {
		// JUnit runs the base class's @Before first, so the server is already up when the flag is
		// set, and no activity exists yet.
		holder().pro = true;
	}

	PreferenceFragment openSettings(XDCCDownloader activity) throws InterruptedException {
		drawer(activity, 1);
		SettingsActivity settings = next(activity, SettingsActivity.class);
		// idle lets the settings fragment attach before it is looked up in the content container.
		idle();
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void settingsAreReadEditedAndSaved() throws Exception {
		XDCCDownloader activity = start("false ");
		PreferenceFragment fragment = openSettings(activity);
		EditTextPreference path = (EditTextPreference) fragment.findPreference("save_path");
		// The summary starts from the value the server reports.
		assertEquals("/home/xdcc/downloads", path.getSummary());
		// The change listener must accept the new path before setText stores it and the summary
		// follows.
		assertTrue(path.getOnPreferenceChangeListener().onPreferenceChange(path, "/srv/xdcc"));
		path.setText("/srv/xdcc");
		assertEquals("/srv/xdcc", path.getSummary());
		((CheckBoxPreference) fragment.findPreference("ssl")).setChecked(true);
		((EditTextPreference) fragment.findPreference("mail_password")).setText("say \"hi\" \\o/");
		shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_save);
		// Save posts every setting, not only the edited ones, so untouched values like
		// SEARCH_IXIRC and MAIL_USER arrive too; the password checks that quotes and backslashes
		// survive the trip.
		waitFor(() -> server.settings.get("DOWNLOAD_PATH").equals("/srv/xdcc"));
		assertEquals("true", server.settings.get("SSL"));
		assertEquals("true", server.settings.get("SEARCH_IXIRC"));
		assertEquals("say \"hi\" \\o/", server.settings.get("MAIL_PASSWORD"));
		assertEquals("xdcc@example.net", server.settings.get("MAIL_USER"));

		fragment = openSettings(activity);
		// After reopening the screen, Holder carries the saved path and SSL flag.
		assertEquals("/srv/xdcc", holder().settings.save_path);
		assertTrue(holder().settings.conn_sslsrv);

		// a save that does not reach the server says so
		server.stop();
		shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_save);
		waitFor(() -> activity.getString(R.string.text_host_err).equals(ShadowToast.getTextOfLatestToast()));
		// On the failure path the host error toast shows and the progress dialog is dismissed.
		assertFalse(((SettingsActivity) fragment.getActivity()).progress.isShowing());
	}

	@Test
	public void settingsScreenFollowsTheServerVersionGroup() throws Exception {
		server.version = "1.3.2";
		XDCCDownloader activity = start("false ");
		PreferenceFragment fragment = openSettings(activity);
		// With server 1.3.2 neither entry is offered, and a save still sends the fields that
		// remain.
		assertNull(fragment.findPreference("command_execute"));
		assertNull(fragment.findPreference("search_ircbot"));
		((EditTextPreference) fragment.findPreference("smtp_port")).setText("465");
		shadowOf(fragment.getActivity()).clickMenuItem(R.id.action_save);
		waitFor(() -> server.settings.get("SMTP_PORT").equals("465"));

		server.version = "1.3.3";
		// The refresh updates Holder.version to 1.3.3, which brings command_execute but not
		// search_ircbot into the reopened screen.
		andWaitForList(activity, activity::refresh);
		fragment = openSettings(activity);
		assertNotNull(fragment.findPreference("command_execute"));
		assertNull(fragment.findPreference("search_ircbot"));
	}

	DBActivity openDB(XDCCDownloader activity) throws InterruptedException {
		drawer(activity, 2);
		return next(activity, DBActivity.class);
	}

	/**
	 * Waits for the info dialog that follows a finished save.
	 */
	void saveDB(DBActivity db) throws InterruptedException {
		shadowOf(db).clickMenuItem(R.id.action_saveDB);
		waitFor(() -> {
			TextView message = (TextView) dialog().findViewById(android.R.id.message);
			return message != null && message.getText().toString().equals(db.getString(R.string.text_db_info_message));
		});
	}

	@Test
	public void personalDatabaseIsListedAndSavedBackUnchanged() throws Exception {
		server.channels.add(EXAMPLE);
		XDCCDownloader activity = start("false ");
		DBActivity db = openDB(activity);
		assertEquals("#example - ExampleNet", row(db.list, 0).get("nameDB"));
		assertEquals("irc.example.net, http://lists.example.net/example.txt", row(db.list, 0).get("descriptionDB"));
		// Saving without edits sends back the single channel exactly as listed.
		saveDB(db);
		assertEquals(1, server.channels.size());
		assertArrayEquals(EXAMPLE, server.channels.get(0));

		server.stop();
		shadowOf(db).clickMenuItem(R.id.action_saveDB);
		waitFor(() -> db.getString(R.string.text_host_err).equals(ShadowToast.getTextOfLatestToast()));
		// When the save fails, the host error toast shows while the latest dialog is still a
		// ProgressDialog.
		assertTrue(dialog() instanceof ProgressDialog);
	}

	@Test
	public void longPressedChannelIsGoneAfterTheSave() throws Exception {
		server.channels.add(EXAMPLE);
		server.channels.add(SAMPLE);
		XDCCDownloader activity = start("false ");
		DBActivity db = openDB(activity);
		// A long press marks row 0, the EXAMPLE channel, and the save drops it, leaving SAMPLE
		// alone.
		db.list.getOnItemLongClickListener().onItemLongClick(db.list, rowView(db.list, 0), 0, 0);
		saveDB(db);
		assertEquals(1, server.channels.size());
		assertArrayEquals(SAMPLE, server.channels.get(0));
	}

	@Test
	public void longPressMarksOnlyItsOwnRowWhenTheListScrolls() throws Exception {
		// Forty channels make the list longer than the screen, so rows are recycled when it
		// scrolls.
		for (int i = 0; i < 40; i++) {
			server.channels.add(new String[] {"Net" + i, "#channel" + i, "irc" + i + ".example.net", "http://lists.example.net/" + i + ".txt"});
		}
		XDCCDownloader activity = start("false ");
		DBActivity db = openDB(activity);
		waitFor(() -> db.list.getChildCount() > 0);
		db.list.getOnItemLongClickListener().onItemLongClick(db.list, db.list.getChildAt(0), 0, 0);
		// Scrolling three row heights moves row 0 off screen; a recycled view must not carry its
		// mark.
		db.list.scrollListBy(3 * db.list.getChildAt(0).getHeight());
		assertTrue(db.list.getFirstVisiblePosition() > 0);
		for (int i = 0; i < db.list.getChildCount(); i++) {
			Drawable background = db.list.getChildAt(i).getBackground();
			// A view without a ColorDrawable background counts as transparent.
			assertEquals(Color.TRANSPARENT, background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT);
		}
		// The mark lives on the data in Holder.listaDB, not on the view.
		assertTrue(holder().listaDB.get(0).remove);
	}

	@Test
	public void addChannelRefusesAnEmptyFieldThenSaves() throws Exception {
		XDCCDownloader activity = start("false ");
		activity.findViewById(R.id.floating_action_add_channel).performClick();
		idle();
		// The empty channel field is refused with the login error toast and nothing is sent.
		answer("ExampleNet", "", "irc.example.net", "http://lists.example.net/example.txt");
		assertEquals(activity.getString(R.string.text_login_err), ShadowToast.getTextOfLatestToast());
		assertTrue(server.channels.isEmpty());

		activity.findViewById(R.id.floating_action_add_channel).performClick();
		idle();
		andWaitForList(activity, activity::refresh); // a refresh while the dialog is open
		answer(EXAMPLE);
		waitFor(() -> server.channels.size() == 1);
		assertArrayEquals(EXAMPLE, server.channels.get(0));

		String[] quoted = {"Say \"Hi\" Net", "#back\\slash", "irc.example.net", "http://lists.example.net/example.txt"};
		activity.findViewById(R.id.floating_action_add_channel).performClick();
		idle();
		answer(quoted);
		// The new channel is checked at index 0, so the wait is for the first entry to change; its
		// quotes and backslash must arrive as typed.
		waitFor(() -> !server.channels.get(0)[0].equals("ExampleNet"));
		assertArrayEquals(quoted, server.channels.get(0));
	}

	@Test
	public void erasesCompletedThenFailedDownloads() throws Exception {
		for (int pack = 1; pack <= 3; pack++) {
			server.addLink("{\"cmd\":\"" + LINK + pack + "\"}");
		}
		// Pack 1 is done and pack 2 failed; each button removes only its own kind, leaving 2 and
		// then 1 row.
		server.downloads.get(0).state = "done";
		server.downloads.get(1).state = "failed";
		XDCCDownloader activity = start("false ");
		andWaitForList(activity, activity.findViewById(R.id.floating_action_download_completed)::performClick);
		assertEquals(2, activity.list.getAdapter().getCount());
		assertEquals("Open.Movie.2008.1080p.mkv", row(activity.list, 0).get("filename"));
		andWaitForList(activity, activity.findViewById(R.id.floating_action_download_error)::performClick);
		assertEquals(1, activity.list.getAdapter().getCount());
		assertEquals("Open.Movie.Soundtrack.mp3", row(activity.list, 0).get("filename"));
	}

	@Test
	public void autoRefreshReloadsTheListUntilTurnedOff() throws Exception {
		server.addLink("{\"cmd\":\"" + LINK + "1\"}");
		XDCCDownloader activity = start("false ");
		activity.findViewById(R.id.floating_action_auto_refresh).performClick();
		idle();
		// Picking item 1 stores "5 1" and starts the timer, so the row reaches 25 percent with no
		// manual refresh.
		shadowOf((AlertDialog) dialog()).clickOnItem(1);
		assertEquals("5 1", activity.getSharedPreferences("mypref", 0).getString("textTimeSleep", ""));
		waitFor(() -> "25".equals(row(activity.list, 0).get("progressBar")));

		activity.findViewById(R.id.floating_action_auto_refresh).performClick();
		idle();
		// Item 0 stores "0 0" and stops the refresh loop.
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		assertEquals("0 0", activity.getSharedPreferences("mypref", 0).getString("textTimeSleep", ""));
		assertFalse(activity.refreshIsUP);
	}
}
