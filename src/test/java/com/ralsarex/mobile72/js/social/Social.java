/*
 * Static helpers the social tests share: they find list rows by the contact or conversation name
 * shown and tap rows that handle their own touches. The private constructor keeps the class from
 * being instantiated.
 */
package com.ralsarex.mobile72.js.social;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.sz.R;

/** Small steps the social tests share. */
final class Social {
	private Social() {
	}

	/** Position of the first row of a list whose item is a Contact with the name (-1 when none). */
	static int contactRow(AppDriver driver, int listId, String name) {
		// Matching on adapter items finds rows that are not drawn yet; items other than Contact
		// never match.
		Adapter adapter = driver.list(listId).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Contact && name.equals(((Contact) item).getName())) {
				return i;
			}
		}
		return -1;
	}

	/** Position of the conversation row of the chat list (lvChat) with the buddy name (-1 when none). */
	static int chatRow(AppDriver driver, String name) {
		// This reads each row's buddy_name text rather than the adapter item, so it works on what
		// the row shows.
		for (int i = 0; i < driver.list(R.id.lvChat).getCount(); i++) {
			TextView buddy = (TextView) driver.row(R.id.lvChat, i).findViewById(R.id.buddy_name);
			if (name.equals(buddy.getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	/** A short tap on a row that handles its own touches (SlideDeleteListAdapter). */
	static void touch(View row) {
		// Both events share the same down time; the up follows 50 ms later, 2 px to the right, a
		// small move for the row to handle as a tap.
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 12, 10, 0));
	}
}
