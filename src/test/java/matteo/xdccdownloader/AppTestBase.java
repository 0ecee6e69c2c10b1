package matteo.xdccdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import xdccmanager.XdccManagerServer;

/** Starts the app from its launcher against the server stand-in on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String LINK = "xdcc://irc.example.net/#example/ExampleBot/";

	XdccManagerServer server;
	int port;
	List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		server = new XdccManagerServer("1.3.7", null, null);
		port = server.start(0);
	}

	@After
	public void stopAll() {
		for (ActivityController<?> controller : controllers) {
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	Holder holder() {
		return (Holder) RuntimeEnvironment.getApplication();
	}

	/** Starts the app the way the launcher does. */
	XDCCDownloader launch() {
		return open(XDCCDownloader.class, launchIntent());
	}

	static Intent launchIntent() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(XDCCDownloader.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	<T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Opens the screen that the activity started last. */
	<T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** Starts the app with a server saved by an earlier start, and waits for its download list. */
	XDCCDownloader start(String login) throws InterruptedException {
		saveServer(login);
		XDCCDownloader activity = launch();
		waitFor(() -> activity.list != null);
		return activity;
	}

	void saveServer(String login) {
		RuntimeEnvironment.getApplication().getSharedPreferences("mypref", 0).edit()
			.putString("textHostPort", "localhost " + port).putString("textLogin", login)
			.putString("textTimeSleep", "0 0").commit();
	}

	/** Runs an action and waits until the download list is shown anew. */
	static void andWaitForList(XDCCDownloader activity, Runnable action) throws InterruptedException {
		ListAdapter before = activity.list == null ? null : activity.list.getAdapter();
		action.run();
		waitFor(() -> activity.list != null && activity.list.getAdapter() != before);
	}

	/** Lets the main thread run until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// the clock moves too, so that a frame draws and the action bar makes its menu
		waitFor(condition, 50);
	}

	static void waitFor(BooleanSupplier condition, long clockStepMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMillis));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Types into the dialog's fields, in order, and presses OK. */
	static void answer(String... values) {
		AlertDialog dialog = dialog();
		List<EditText> fields = fields(dialog.getWindow().getDecorView());
		assertEquals(values.length, fields.size());
		for (int i = 0; i < values.length; i++) {
			fields.get(i).setText(values[i]);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static List<EditText> fields(View view) {
		List<EditText> found = new ArrayList<EditText>();
		if (view instanceof EditText) {
			found.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(fields(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	/** The values that a row of a list shows. */
	@SuppressWarnings("unchecked")
	static Map<String, String> row(ListView list, int position) {
		return (Map<String, String>) list.getAdapter().getItem(position);
	}

	static View rowView(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static void drawer(XDCCDownloader activity, int position) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		drawer.performItemClick(rowView(drawer, position), position, position);
		idle();
	}
}
