/*
 * Wraps an AppDriver with the steps the home-school message tests repeat: signing in, waiting on a
 * condition, finding and tapping list rows, answering the send pickers, and passing results
 * between activities. until polls the app in 50 ms runs and treats a failing condition as not yet
 * true, so tests can wait on views that do not exist yet. returnResult hands Robolectric's record
 * of activities started for result back to the activity that asked.
 */
package com.ralsarex.mobile72.js.jxhd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.Store;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Home-school message jobs as a user runs them: sign in, tap through, answer the pickers and dialogs. */
class JxhdJobs {
	final AppDriver driver;

	JxhdJobs(AppDriver driver) {
		this.driver = driver;
	}

	Store store() {
		return driver.backend.store();
	}

	/** Signs in on the sign-in screen (from the launcher, or opened again to change account). */
	MainActivity signIn(String phone) throws Exception {
		driver.submitSignIn(phone, "abc123");
		MainActivity main = driver.waitFor(MainActivity.class, 15000);
		driver.run(1500);
		return main;
	}

	/** Runs the app until the condition holds, at most ms milliseconds. */
	void until(BooleanSupplier condition, long ms) throws Exception {
		// Wall-clock deadline; on timeout the error names the top activity and the last toast,
		// showing where the flow stopped.
		long end = System.currentTimeMillis() + ms;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; top is " + driver.top() + ", toast: "
						+ ShadowToast.getTextOfLatestToast());
			}
			driver.run(50);
		}
	}

	/** A condition on views not there yet does not hold. */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (AssertionError | RuntimeException e) {
			return false;
		}
	}

	ListView list(int id) {
		return (ListView) driver.view(id);
	}

	/** The position of the first row of the list whose text view with the id reads text (after layout). */
	int position(int listId, int textId, String text) {
		ListView lv = list(listId);
		// Only laid-out child rows are searched, so a row off screen gives -1; the child index
		// becomes an adapter position by adding getFirstVisiblePosition, e.g. first visible 3 and
		// a match at child 1 give 4.
		for (int i = 0; i < lv.getChildCount(); i++) {
			View tv = lv.getChildAt(i).findViewById(textId);
			if (tv instanceof TextView && ((TextView) tv).getText().toString().contains(text)) {
				return lv.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	void clickItem(int listId, int position) {
		ListView lv = list(listId);
		// The reverse mapping: position minus the first visible position picks the child view,
		// which is null if the row is off screen.
		lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position,
				lv.getAdapter().getItemId(position));
	}

	void longClickItem(int listId, int position) {
		ListView lv = list(listId);
		AdapterView.OnItemLongClickListener l = lv.getOnItemLongClickListener();
		l.onItemLongClick(lv, lv.getChildAt(position - lv.getFirstVisiblePosition()), position,
				lv.getAdapter().getItemId(position));
	}

	/** Answers the time picker with its preset time (now) and the confirm dialog with 确定. */
	void sendNow() throws Exception {
		driver.clickWhenShown(R.id.btn_ok, 5000);
		driver.clickWhenShown(R.id.tvDialogOk, 5000);
	}

	/**
	 * Taps the view with the id on a screen opened for a result (a picker's 完成 or a row), then gives
	 * the result to the screen that asked for it, as the system does.
	 */
	void clickAndReturn(int id) throws Exception {
		Activity child = driver.top();
		driver.click(id);
		returnResult(child);
	}

	void returnResult(Activity child) throws Exception {
		driver.run(200);
		Activity parent = driver.top();
		ShadowActivity.IntentForResult request;
		// Skips requests the parent started for other screens until one targets the child's class;
		// if none is left, request is null and the next line throws.
		do {
			request = shadowOf(parent).getNextStartedActivityForResult();
		} while (request != null && !request.intent.getComponent().getClassName().equals(child.getClass().getName()));
		shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		driver.run(300);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
