/*
 * Drives the free version end to end: each test opens XDCCDownloader through AppTestBase, answers
 * its dialogs or menus, and checks the rows it builds, the toasts it shows and what the
 * XdccManagerServer on a local port received. State flows through the Holder application object
 * and the "mypref" shared preferences, so start() can skip the connect dialogs by saving host,
 * login and refresh timing before the launch. Several tests stop the server midway to check the
 * error row and toast.
 */
package matteo.xdccdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import xdccmanager.XdccManagerServer;

/** The jobs of the free version, each from the launcher against the server stand-in. */
public class FreeJobsTest extends AppTestBase {

	@Test
	public void connectShowsTheNoteThenAsksHostAndLoginAndKeepsThem() throws Exception {
		// The default server takes no login, so this test replaces it with one that requires admin
		// and secret, on a fresh port.
		server.stop();
		server = new XdccManagerServer("1.3.7", "admin", "secret");
		port = server.start(0);
		server.addLink("{\"cmd\":\"" + LINK + "1\"}");

		XDCCDownloader activity = launch();
		assertEquals(activity.getString(R.string.text_use), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// An empty port field is refused with the login error toast, and the host dialog is
		// answered again with the real port.
		answer("localhost", "");
		assertEquals(activity.getString(R.string.text_login_err), ShadowToast.getTextOfLatestToast());
		answer("localhost", String.valueOf(port));
		// The positive button of the login choice takes the login path, which asks for user and
		// password.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// As with the port, an empty password gives the login error toast before the right pair is
		// accepted.
		answer("admin", "");
		assertEquals(activity.getString(R.string.text_login_err), ShadowToast.getTextOfLatestToast());
		answer("admin", "secret");
		waitFor(() -> activity.list != null);
		assertEquals("Open.Movie.2008.avi", row(activity.list, 0).get("filename"));

		SharedPreferences prefs = activity.getSharedPreferences("mypref", 0);
		// Host and port are saved joined by one space, as are user and password below.
		assertEquals("localhost " + port, prefs.getString("textHostPort", ""));
		assertEquals("admin secret", prefs.getString("textLogin", ""));
		// A second launch reads those preferences and reaches the list with no dialog in between.
		XDCCDownloader again = launch();
		waitFor(() -> again.list != null);
		assertEquals("Open.Movie.2008.avi", row(again.list, 0).get("filename"));
	}

	@Test
	public void connectWithoutLoginKeepsThatChoice() throws Exception {
		XDCCDownloader first = launch();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		answer("localhost", String.valueOf(port));
		// After the host is accepted the login choice is showing; the activity is then left
		// without answering it.
		assertEquals(first.getString(R.string.text_user_title1), shadowOf(dialog()).getTitle().toString());

		// closed before the login choice: the next start asks for the host again
		XDCCDownloader activity = launch();
		// The wait is on the title, so it ends only once the host dialog is the latest one, with
		// the saved host name already in its first field.
		waitFor(() -> activity.getString(R.string.text_insert_hostname).equals(shadowOf(dialog()).getTitle().toString()));
		assertEquals("localhost", fields(dialog().getWindow().getDecorView()).get(0).getText().toString());
		answer("localhost", String.valueOf(port));
		// The negative button of the login choice goes on without a login, stored as "false " with
		// its trailing space and leaving withPassword false.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> activity.list != null);
		assertEquals(activity.getString(R.string.text_no_download), row(activity.list, 0).get("info"));
		assertEquals("false ", activity.getSharedPreferences("mypref", 0).getString("textLogin", ""));
		assertFalse(holder().withPassword);
	}

	@Test
	public void downloadListShowsEachDownloadAndRefreshesOnSwipe() throws Exception {
		server.addLink("{\"cmd\":\"" + LINK + "1\"}");
		XDCCDownloader activity = start("false ");
		Map<String, String> row = row(activity.list, 0);
		assertEquals("Open.Movie.2008.avi", row.get("filename"));
		assertEquals("Server: irc.example.net, Channel: #example, Bot: ExampleBot", row.get("description"));
		// The first load shows the server's initial state at 0 percent with the time icon; the
		// refresh below moves it to 128 KB/s and 25 percent.
		assertEquals("700 MB, sconosciuto KB/s (0%)", row.get("status"));
		assertEquals(String.valueOf(R.drawable.ic_action_time), row.get("statusImg"));

		SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.activity_main_swipe_refresh_layout);
		// The refresh listener has no public getter, so it is read from the layout's private field
		// and called as a swipe would.
		SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
		andWaitForList(activity, listener::onRefresh);
		row = row(activity.list, 0);
		assertEquals("700 MB, 128 KB/s (25%)", row.get("status"));
		assertEquals(String.valueOf(R.drawable.ic_action_download), row.get("statusImg"));
		assertEquals(25, ((ProgressBar) rowView(activity.list, 0).findViewById(R.id.progressBar)).getProgress());
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void downloadListSaysWhenEmptyOrServerDown() throws Exception {
		XDCCDownloader activity = start("false ");
		assertEquals(activity.getString(R.string.text_no_download), row(activity.list, 0).get("info"));
		// With the server stopped, a refresh replaces the rows with one host error row and also
		// toasts the same text.
		server.stop();
		andWaitForList(activity, activity::refresh);
		assertEquals(activity.getString(R.string.text_host_err), row(activity.list, 0).get("info"));
		assertEquals(activity.getString(R.string.text_host_err), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverVersionIsReadOnEveryRefresh() throws Exception {
		// Holder.version follows the server on each refresh, not only at start: 1.3.2 at launch,
		// then 1.3.4 after one refresh.
		server.version = "1.3.2";
		XDCCDownloader activity = start("false ");
		assertEquals("1.3.2", holder().version);
		server.version = "1.3.4";
		andWaitForList(activity, activity::refresh);
		assertEquals("1.3.4", holder().version);
	}

	@Test
	public void addByLinkRefusesTextWithoutXdccThenAdds() throws Exception {
		XDCCDownloader activity = start("false ");
		shadowOf(activity).clickMenuItem(R.id.action_add);
		// A text with no xdcc link is refused with the xweasel error toast and sends nothing to
		// the server.
		answer("irc.example.net ExampleBot 3");
		assertEquals(activity.getString(R.string.text_xweasel_err), ShadowToast.getTextOfLatestToast());
		assertTrue(server.downloads.isEmpty());

		shadowOf(activity).clickMenuItem(R.id.action_add);
		// A link ending in pack 3 is posted; the rebuilt list shows that pack's file and the
		// server records its bot.
		andWaitForList(activity, () -> answer(LINK + "3"));
		assertEquals("Open.Movie.Soundtrack.mp3", row(activity.list, 0).get("filename"));
		assertEquals("ExampleBot", server.downloads.get(0).bot);
	}

	@Test
	public void searchPostsTheQueryAndOpensTheResults() throws Exception {
		XDCCDownloader activity = start("false ");
		shadowOf(activity).clickMenuItem(R.id.action_search);
		answer("open movie");
		// next waits until the activity has started SearchActivity, so the results are in Holder
		// before they are checked.
		SearchActivity results = next(activity, SearchActivity.class);
		assertEquals(3, holder().listaRicerca.size());
		Search first = holder().listaRicerca.get(0);
		assertEquals("avi", first.ext);
		assertEquals("#1", first.number);
		// The download field keeps the link in quotes plus the closing brace, which SendDownload
		// puts after {"cmd":.
		assertEquals("\"" + LINK + "1\"}", first.download);
		assertEquals("Open.Movie.2008.1080p.mkv", row(results.list, 1).get("filename"));
		assertEquals(String.valueOf(R.drawable.mkv), row(results.list, 1).get("imgSearch"));

		// with the server down, the search ends and the list says so
		server.stop();
		shadowOf(activity).clickMenuItem(R.id.action_search);
		andWaitForList(activity, () -> answer("open movie"));
		assertEquals(activity.getString(R.string.text_host_err), row(activity.list, 0).get("info"));
		// The progress dialog opened for the search must be closed on the failure path too.
		assertFalse(activity.progress.isShowing());
	}

	@Test
	public void searchResultsScreenListsResultsAndAsksForThePickedPack() throws Exception {
		XDCCDownloader activity = start("false ");
		// Drawer row 0 opens the results screen; with no search yet it shows the no-search info
		// row.
		drawer(activity, 0);
		SearchActivity empty = next(activity, SearchActivity.class);
		assertEquals(activity.getString(R.string.text_no_search), row(empty.list, 0).get("info"));

		// Results are put straight into Holder, so the screen can be checked without a search
		// request.
		holder().listaRicerca.add(new Search("Networking.Handbook.pdf", "pdf", "irc.sample.org", "#books", "ShelfBot", "3 MB", "#7",
			"\"xdcc://irc.sample.org/#books/ShelfBot/7\"}"));
		drawer(activity, 0);
		SearchActivity results = next(activity, SearchActivity.class);
		Map<String, String> row = row(results.list, 0);
		assertEquals(String.valueOf(R.drawable.pdf), row.get("imgSearch"));
		assertEquals("Server: irc.sample.org, Channel: #books, Bot: ShelfBot, 3 MB, #7", row.get("description"));
		results.list.performItemClick(rowView(results.list, 0), 0, 0);
		// SendDownload runs on a background thread, so the test waits until the server has one
		// download.
		waitFor(() -> server.downloads.size() == 1);
		assertEquals("Networking.Handbook.pdf", server.downloads.get(0).file);
	}

	@Test
	public void freeVersionShowsTheAdAndStopsAtThreeDownloads() throws Exception {
		// Three downloads already on the server put the app at its free limit, as isLimit shows
		// below.
		for (int pack = 1; pack <= 3; pack++) {
			server.addLink("{\"cmd\":\"" + LINK + pack + "\"}");
		}
		saveServer("false ");
		// the server answers before the first frame, which builds the action bar's menu
		ActivityController<XDCCDownloader> controller = Robolectric.buildActivity(XDCCDownloader.class, launchIntent()).create();
		controllers.add(controller);
		XDCCDownloader activity = controller.get();
		// The zero clock step runs posted work without advancing time, and only create() has run,
		// so the list arrives while the menu is still null.
		waitFor(() -> activity.list != null, 0);
		assertNull(activity.menu);
		assertTrue(holder().isLimit);
		controller.start().postCreate(null).resume().visible();
		// Once the menu is built after the limit is known, add and search must come up disabled.
		waitFor(() -> activity.menu != null);
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		assertFalse(activity.menu.findItem(R.id.action_add).isEnabled());
		assertFalse(activity.menu.findItem(R.id.action_search).isEnabled());

		holder().listaRicerca.add(new Search("Networking.Handbook.pdf", "pdf", "irc.sample.org", "#books", "ShelfBot", "3 MB", "#7",
			"\"xdcc://irc.sample.org/#books/ShelfBot/7\"}"));
		drawer(activity, 0);
		SearchActivity results = next(activity, SearchActivity.class);
		// Tapping a result and opening drawer row 1 both give the pro-version toast, and the
		// server still holds exactly three downloads.
		results.list.performItemClick(rowView(results.list, 0), 0, 0);
		assertEquals(activity.getString(R.string.text_pro_version), ShadowToast.getTextOfLatestToast());
		drawer(activity, 1);
		assertEquals(activity.getString(R.string.text_pro_version), ShadowToast.getTextOfLatestToast());
		assertEquals(3, server.downloads.size());

		// With one download removed, a refresh clears isLimit and enables both menu items again.
		server.downloads.remove(0);
		andWaitForList(activity, activity::refresh);
		assertFalse(holder().isLimit);
		assertTrue(activity.menu.findItem(R.id.action_add).isEnabled());
		assertTrue(activity.menu.findItem(R.id.action_search).isEnabled());
	}

	@Test
	public void longPressStopsPausesResumesAndErasesADownload() throws Exception {
		server.addLink("{\"cmd\":\"" + LINK + "1\"}");
		XDCCDownloader activity = start("false ");
		// Each operation goes through operate and waits for the list, so server state and row
		// icons are read after the rebuild.
		operate(activity, R.string.text_operation_pause);
		assertEquals("paused", server.downloads.get(0).state);
		assertEquals(String.valueOf(R.drawable.ic_action_warning), row(activity.list, 0).get("statusImg"));
		operate(activity, R.string.text_operation_resume);
		assertEquals("active", server.downloads.get(0).state);
		operate(activity, R.string.text_operation_stop);
		assertEquals(String.valueOf(R.drawable.ic_action_error), row(activity.list, 0).get("statusImg"));
		assertEquals("700 MB, 0 KB/s (25%), Download fermato", row(activity.list, 0).get("status"));
		operate(activity, R.string.text_operation_cancel);
		assertTrue(server.downloads.isEmpty());
		assertEquals(activity.getString(R.string.text_no_download), row(activity.list, 0).get("info"));
	}

	/**
	 * Long-presses the first row, finds the operation's button in the dialog by its label, and
	 * waits for the list to be rebuilt after the click.
	 */
	void operate(XDCCDownloader activity, int label) throws InterruptedException {
		activity.list.getOnItemLongClickListener().onItemLongClick(activity.list, rowView(activity.list, 0), 0, 0);
		idle();
		Button button = button(dialog().getWindow().getDecorView(), activity.getString(label));
		andWaitForList(activity, button::performClick);
	}

	/**
	 * Depth-first search for the first Button whose text equals the label; returns null when no
	 * view matches.
	 */
	static Button button(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void logoutForgetsTheServerAndAsksForTheHostAgain() throws Exception {
		XDCCDownloader activity = start("false ");
		// Logout writes init to both saved keys and opens an empty host dialog, as on a first
		// start.
		activity.findViewById(R.id.floating_action_logout).performClick();
		idle();
		SharedPreferences prefs = activity.getSharedPreferences("mypref", 0);
		assertEquals("init", prefs.getString("textHostPort", ""));
		assertEquals("init", prefs.getString("textLogin", ""));
		assertEquals("", fields(dialog().getWindow().getDecorView()).get(0).getText().toString());
		assertEquals(activity.getString(R.string.text_insert_hostname), shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void infoScreenOpensTheDeveloperAndContributorPages() throws Exception {
		XDCCDownloader activity = start("false ");
		// Drawer row 3 opens the info screen; each of its two text views starts its own view
		// intent.
		drawer(activity, 3);
		InfoActivity info = next(activity, InfoActivity.class);
		info.findViewById(R.id.textInfoDev).performClick();
		Intent browser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://profile.example/developer", browser.getDataString());
		info.findViewById(R.id.textInfoThanks1).performClick();
		assertEquals("https://profile.example/contributor", shadowOf(info).getNextStartedActivity().getDataString());
	}
}
