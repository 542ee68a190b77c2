/*
 * Test helpers for class features, built on one AppDriver. They sign in and wait for the class
 * list, open a class by its id, find list rows by their text, and answer pending requests for
 * results. They also force a layout so list rows exist, fake a pull-down gesture, and reach views
 * inside fragments held by the top screen. Row lookups only see laid-out children, so callers run
 * layout first, and every wait polls in 100 ms runs.
 */
package com.ralsarex.mobile72.js.clazz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.ClassContainActivity;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.Store;

import org.robolectric.shadows.ShadowActivity;

/** Class jobs as a user runs them: sign in, open a class from the class tab, tap rows and answer pickers. */
class ClassJobs {
	final AppDriver driver;

	ClassJobs(AppDriver driver) {
		this.driver = driver;
	}

	Store store() {
		return driver.backend.store();
	}

	/** Signs in from the launcher and waits on the class tab until the class list has rows. */
	MainActivity signIn(String phone) throws Exception {
		MainActivity main = driver.signIn(phone);
		// Sign-in does not wait for the class list request, so this polls until rows arrive or 10
		// s pass.
		until(() -> list(R.id.lvClass).getCount() > 0, 10000);
		return main;
	}

	ListView list(int id) {
		return (ListView) driver.view(id);
	}

	/** Taps the class with the id in the class tab's list and waits for its page. */
	ClassContainActivity openClass(long classId) throws Exception {
		ListView lv = list(R.id.lvClass);
		// Items are matched by adapter id rather than by position, so the order of the class list
		// does not matter.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItemId(i) == classId) {
				// performItemClick with a null view fires the list's listener with the position
				// and the class id. The opened page then gets 1.5 s for its first requests.
				lv.performItemClick(null, i, classId);
				ClassContainActivity page = driver.waitFor(ClassContainActivity.class, 5000);
				driver.run(1500);
				return page;
			}
		}
		throw new AssertionError("no class " + classId + " in the list");
	}

	/** The row of an adapter view whose text view with the id reads text. */
	View row(AdapterView<?> list, int textId, String text) {
		// Only attached children are searched, not adapter positions, so a list that is not laid
		// out, or a row scrolled away, is not found. The error lists the texts that were present.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			View tv = row.findViewById(textId);
			if (tv instanceof TextView && text.equals(((TextView) tv).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row reading " + text + " in " + texts(list, textId) + " of " + list.getChildCount());
	}

	/** The position of the row reading text in an adapter view. */
	int position(AdapterView<?> list, int textId, String text) {
		// getPositionForView maps the found child back to its position in the list.
		return list.getPositionForView(row(list, textId, text));
	}

	/** Texts of the views with the id in the rows of an adapter view. */
	String texts(AdapterView<?> list, int textId) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View tv = list.getChildAt(i).findViewById(textId);
			if (tv instanceof TextView) {
				// Each text is followed by a bar, so two rows reading A and B give "A|B|".
				sb.append(((TextView) tv).getText()).append('|');
			}
		}
		return sb.toString();
	}

	/** Answers the top screen's newest request for a result (a picker, the camera, the cropper). */
	Intent answer(int resultCode, Intent data) throws Exception {
		Activity top = driver.top();
		// Takes the next request for a result from the top screen's shadow and feeds the result
		// back with that request's intent, then runs 300 ms. The intent is returned so callers can
		// check what was asked for; with no request pending, request is null and the next line
		// throws.
		ShadowActivity.IntentForResult request = shadowOf(top).getNextStartedActivityForResult();
		shadowOf(top).receiveResult(request.intent, resultCode, data);
		driver.run(300);
		return request.intent;
	}

	/** Lays out the top screen so list rows exist, then runs. */
	void layout() throws Exception {
		View root = driver.top().getWindow().getDecorView();
		// Exact specs of 480 by 2000 px lay out the whole window, so lists create rows for as many
		// items as fit in 2000 px.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 2000);
		driver.run(200);
	}

	/** Pulls the pull-to-refresh view with the id down past its threshold, as a finger does. */
	void pullDown(int id) throws Exception {
		layout();
		View v = driver.view(id);
		long t = android.os.SystemClock.uptimeMillis();
		// The finger goes down at y 50 and moves in ten 55 px steps, 10 ms apart, to y 600. It
		// lifts at y 600 after 120 ms, a drag of 550 px in total.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE,
					100, 50 + 55 * i, 0));
		}
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, 100, 600, 0));
		driver.run(200);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	void until(Check check, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Unlike AppDriver.until, the check may throw, and each miss runs 100 ms. The deadline is
		// only tested after a failed check, so a check that passes at once never waits.
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + ms + " ms; top " + driver.top());
			}
			driver.run(100);
		}
	}

	/** A view in the shown fragment of the class (ClazzJxhdInfoFragment, ClazzMemberFragment, ...) on the top screen. */
	View in(Class<?> fragment, int id) throws Exception {
		Activity top = driver.top();
		// Matches declared fields of the top activity whose type is exactly the fragment class, so
		// a field typed as a superclass is missed. The first such field whose fragment has a view
		// answers.
		for (java.lang.reflect.Field field : top.getClass().getDeclaredFields()) {
			if (field.getType() == fragment) {
				field.setAccessible(true);
				android.support.v4.app.Fragment f = (android.support.v4.app.Fragment) field.get(top);
				if (f != null && f.getView() != null) {
					// The id is searched only inside that fragment's view, and null is returned
					// when the fragment lacks it.
					return f.getView().findViewById(id);
				}
			}
		}
		throw new AssertionError("no " + fragment.getSimpleName() + " shown on " + top);
	}

	/** The list of a pull-to-refresh list view on the top screen. */
	ListView listOf(int id) {
		return (ListView) ((com.ralsarex.ui.widget.PullToRefreshListView) driver.view(id)).getRefreshableView();
	}

	/** The list of a pull-to-refresh list view (or a plain list view) in the fragment. */
	ListView listIn(Class<?> fragment, int id) throws Exception {
		View v = in(fragment, id);
		// An id that names neither a ListView nor a PullToRefreshListView throws
		// ClassCastException.
		return v instanceof ListView ? (ListView) v
				: (ListView) ((com.ralsarex.ui.widget.PullToRefreshListView) v).getRefreshableView();
	}
}
