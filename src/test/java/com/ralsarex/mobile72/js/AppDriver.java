/*
 * Drives the app through Robolectric for end-to-end tests. The constructor starts the backend and
 * IM stubs, and launch and open build each activity through an ActivityController kept in screens.
 * step advances real time and the main looper by 10 ms, then opens any activity the app asked to
 * start. All the waiting methods loop over step against a wall-clock deadline, and view lookups
 * prefer a showing dialog over the top screen. back and deliverResult move screens through their
 * lifecycles by hand, and stop must run after each test.
 */
package com.ralsarex.mobile72.js;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralsarex.stub.BackendServer;
import com.ralsarex.stub.ImRelay;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as a user would, under Robolectric: the stub servers on loopback, the manifest's launcher,
 * each screen the app starts opened as the system would, the main looper's clock moving with the real one.
 */
public class AppDriver {
	public final BackendServer backend;
	public final ImRelay relay;
	public final Application app = RuntimeEnvironment.getApplication();
	/** The screens opened so far, the newest last. */
	public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	public AppDriver() throws Exception {
		// Both stubs start here and run until stop, so each driver needs a matching stop call.
		backend = BackendServer.start();
		relay = ImRelay.start();
	}

	/** Starts the manifest's launcher. */
	public Activity launch() throws Exception {
		// The launch intent names the manifest's launcher activity. open needs the intent's
		// component, so a null intent or component throws.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return open(intent);
	}

	/** Opens a screen from an intent, as the system does for startActivity. */
	public Activity open(Intent intent) throws Exception {
		// The class is loaded by name from the component, so an intent without an explicit
		// component cannot be opened here.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		screens.add(controller);
		// setup takes the activity through create, start, resume and visible, so the returned
		// screen is already in front.
		controller.setup();
		return controller.get();
	}

	/** Lets the app run for ms milliseconds, opening each screen it starts. */
	public void run(long ms) throws Exception {
		// The loop is bounded by the wall clock and each step sleeps 10 ms, so run(100) makes
		// about ten steps. The looper's clock moves about as far as real time.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/** Runs until the top screen is of the given class (and not finishing), at most ms milliseconds. */
	public <T extends Activity> T waitFor(Class<T> cls, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Activity top = top();
			// The top screen is checked before stepping, so a screen already in front returns
			// without any wait.
			if (cls.isInstance(top) && !top.isFinishing()) {
				return cls.cast(top);
			}
			step();
		}
		throw new AssertionError("no " + cls.getSimpleName() + " after " + ms + " ms; top is " + top() + ", toast: "
				+ ShadowToast.getTextOfLatestToast());
	}

	private void step() throws Exception {
		// Sleeping gives the stub servers' threads real time to answer. idleFor then runs the main
		// looper's tasks that fall due within the same 10 ms, so posted delays and network replies
		// advance together.
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		// Only one started intent is taken per step, so several starts are opened over the
		// following steps. Intents with no component are dropped, because open could not load a
		// class for them.
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			open(next);
		}
	}

	/** The newest screen that is not finished. */
	public Activity top() {
		// The scan runs from the newest screen, so one the app finished is skipped and the screen
		// below becomes the top. It returns null when every screen is gone, and callers that
		// dereference the result then throw.
		for (int i = screens.size() - 1; i >= 0; i--) {
			Activity a = screens.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed()) {
				return a;
			}
		}
		return null;
	}

	public void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	public void click(int id) {
		View v = view(id);
		// performClick returns false when the view has no click listener; that is reported with
		// the id's resource name.
		if (!v.performClick()) {
			throw new AssertionError("nothing handles a click on " + app.getResources().getResourceName(id));
		}
	}

	/** Taps the view once the top screen or its dialog shows it, waiting at most ms milliseconds. */
	public void clickWhenShown(int id, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			try {
				// view throws AssertionError while the id is absent. Here that means "not yet"
				// until the deadline has passed, and then the same error is rethrown.
				view(id);
				break;
			} catch (AssertionError notYet) {
				if (System.currentTimeMillis() > end) {
					throw notYet;
				}
				step();
			}
		}
		click(id);
	}

	/** A view of the shown dialog, else of the top screen. */
	public View view(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is consulted. It wins only when it is showing and holds the id;
		// otherwise the top screen is searched.
		if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
			return dialog.findViewById(id);
		}
		View v = top().findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + app.getResources().getResourceName(id) + " on " + top());
		}
		return v;
	}

	public String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Leaves the top screen as the back key does: it finishes and is paused, stopped and destroyed, and the
	 * screen below comes to the front again (paused and resumed, so its onResume runs).
	 */
	public void back() throws Exception {
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> top = screens.get(i);
			// Finished or destroyed screens are passed over, so back closes only the newest live
			// screen and does nothing when none is left.
			if (top.get().isFinishing() || top.get().isDestroyed()) {
				continue;
			}
			top.get().finish();
			// The controller is walked through pause, stop and destroy, so the closing screen's
			// callbacks run before the screen below resumes.
			top.pause().stop().destroy();
			Activity below = top();
			for (ActivityController<? extends Activity> c : screens) {
				if (c.get() == below) {
					// The screen below is paused and then resumed, so its onResume runs again. The
					// 100 ms run then handles its work and any screen it starts.
					c.pause().resume();
				}
			}
			run(100);
			return;
		}
	}

	/**
	 * Closes a screen that set its result and finished, and hands that result to the screen that started it for
	 * result (onActivityResult with its request code), which comes to the front again, as the system does.
	 */
	public void deliverResult(Activity finished) throws Exception {
		if (!finished.isFinishing()) {
			throw new AssertionError(finished + " has not finished");
		}
		org.robolectric.shadows.ShadowActivity.IntentForResult request;
		// Requests for a result are popped from the queue until one matches the finished screen's
		// intent by filterEquals; that request carries the caller's request code. Reaching the end
		// of the queue without a match is an error.
		do {
			request = shadowOf(finished).getNextStartedActivityForResult();
			if (request == null) {
				throw new AssertionError("nothing started " + finished + " for result");
			}
		} while (!request.intent.filterEquals(finished.getIntent()));
		for (ActivityController<? extends Activity> c : screens) {
			// A screen the app already destroyed is not driven through its lifecycle again.
			if (c.get() == finished && !finished.isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		// With the finished screen destroyed, top is its caller. The caller is paused, handed the
		// result and resumed, so onActivityResult runs before onResume.
		Activity caller = top();
		for (ActivityController<? extends Activity> c : screens) {
			if (c.get() == caller) {
				c.pause();
				shadowOf(caller).callOnActivityResult(request.requestCode, shadowOf(finished).getResultCode(),
						shadowOf(finished).getResultIntent());
				c.resume();
			}
		}
		run(100);
	}

	/** Waits for the sign-in screen, types account and password (password tab) and taps the sign-in button. */
	public void submitSignIn(String account, String password) throws Exception {
		waitFor(com.ralsarex.mobile72.js.activity.LoginActivity.class, 5000);
		type(com.ralsarex.mobile72.sz.R.id.etUsername, account);
		type(com.ralsarex.mobile72.sz.R.id.etPassword, password);
		click(com.ralsarex.mobile72.sz.R.id.btnLogin);
	}

	/** From the launcher, signs in with account and password (password tab) and waits for the main screen. */
	public com.ralsarex.mobile72.js.activity.MainActivity signIn(String account, String password) throws Exception {
		launch();
		submitSignIn(account, password);
		return waitFor(com.ralsarex.mobile72.js.activity.MainActivity.class, 15000);
	}

	/** Signs in from the launcher with the seed password and waits for the main screen. */
	public com.ralsarex.mobile72.js.activity.MainActivity signIn(String phone) throws Exception {
		return signIn(phone, "abc123");
	}

	/** The text of the latest toast, or null. */
	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs until the condition holds, at most ms milliseconds. */
	public void until(java.util.function.BooleanSupplier condition, long ms, String what) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not " + what + " after " + ms + " ms; top is " + top() + ", toast: "
						+ ShadowToast.getTextOfLatestToast());
			}
			step();
		}
	}

	/** The list of a ListView id, or of a pull-to-refresh list id, on the top screen. */
	public android.widget.ListView list(int id) {
		View v = view(id);
		return v instanceof com.ralsarex.ui.widget.PullToRefreshBase
				? (android.widget.ListView) ((com.ralsarex.ui.widget.PullToRefreshBase<?>) v).getRefreshableView()
				: (android.widget.ListView) v;
	}

	/** Row position of a list as its adapter makes it. */
	public View row(int listId, int position) {
		android.widget.ListView lv = list(listId);
		// The adapter builds a fresh row with no recycled view, so the position need not be on
		// screen; the row is never attached to the list.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Taps row position of a list (its item click). */
	public void tapItem(int listId, int position) {
		android.widget.ListView lv = list(listId);
		// The item click receives the built row, its position and the adapter's id for it, as a
		// real tap on the list would.
		lv.performItemClick(row(listId, position), position, lv.getAdapter().getItemId(position));
	}

	/** Draws the top screen into target/screenshots/NAME.png (text shows under GraphicsMode NATIVE). */
	public File screenshot(String name) throws Exception {
		return draw(top().getWindow().getDecorView(), name);
	}

	/** Draws the shown dialog into target/screenshots/NAME.png. */
	public File screenshotDialog(String name) throws Exception {
		return draw(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
	}

	private File draw(View root, String name) throws Exception {
		// The bitmap takes the root's laid-out size. An unmeasured view has width or height 0,
		// which makes createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative to the working directory, and mkdirs creates the folder when
		// missing. PNG is lossless, so the quality of 100 has no effect.
		File out = new File("target/screenshots/" + name + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		return out;
	}

	public void stop() throws Exception {
		// answers still on their way must not reach the next test's screens
		com.ralsarex.mobile72.js.app.BaseApplication.getInstance().cancelAllRequest();
		com.ralsarex.mobile72.js.app.BaseApplication.getInstance().getRequestQueue().stop();
		// close the screens still open, so their windows do not outlive the test
		for (ActivityController<? extends Activity> c : screens) {
			if (!c.get().isDestroyed()) {
				c.get().finish();
				c.pause().stop().destroy();
			}
		}
		backend.stop();
		relay.stop();
		// ORMLite keeps the app's database helper in a static that outlives the test: close it, so the next
		// test opens its own database
		com.ralsarex.mobile72.js.datasource.DataHelper helper =
				com.ralsarex.mobile72.js.datasource.DataHelper.getHelper(app);
		// Each releaseHelper call drops one use of the shared helper, and the helper only closes
		// at zero. The loop therefore releases as many times as the helper was taken.
		while (helper.isOpen()) {
			com.j256.ormlite.android.apptools.OpenHelperManager.releaseHelper();
		}
	}
}
