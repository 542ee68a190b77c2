/*
 * Exercises widgets on a bare Activity that Robolectric builds and sets up, without the app's
 * driver. Every layout in R.layout must inflate. The pull-to-refresh list must refresh only after
 * a long enough pull and stop on onRefreshComplete. The tree view must add and remove a node's
 * children when the node is clicked.
 */
package com.ralsarex.mobile72.js.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralsarex.mobile72.js.tree.TreeElement;
import com.ralsarex.mobile72.js.tree.TreeView;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.PullToRefreshBase;
import com.ralsarex.ui.widget.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void everyLayoutInflates() throws Exception {
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Reads every field of R.layout by reflection. A RuntimeException from any layout is
		// reported with the field's name, and inflating without a parent ignores the root's layout
		// parameters.
		for (Field field : R.layout.class.getFields()) {
			try {
				inflater.inflate(field.getInt(null), null);
			} catch (RuntimeException e) {
				throw new AssertionError("layout " + field.getName(), e);
			}
		}
	}

	@Test
	public void pullingTheListDownPastTheThresholdRefreshesUntilComplete() {
		PullToRefreshListView pull = new PullToRefreshListView(activity, null);
		pull.getRefreshableView().setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b")));
		activity.setContentView(pull);
		// Plain ints are MeasureSpec values with mode bits 0, that is, UNSPECIFIED. layout() then
		// fixes the size at 480×800.
		pull.measure(480, 800);
		pull.layout(0, 0, 480, 800);
		AtomicInteger refreshes = new AtomicInteger();
		pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> view) {
				refreshes.incrementAndGet();
			}
		});
		// A 10-pixel pull must not refresh. The 550-pixel pull below moves in ten 55-pixel steps.
		drag(pull, 50, 60);
		assertEquals("a short pull does not refresh", 0, refreshes.get());
		drag(pull, 50, 600);
		assertEquals(1, refreshes.get());
		assertTrue(pull.isRefreshing() && pull.isHeaderShown());
		pull.onRefreshComplete();
		// Runs the main looper's pending tasks before reading the refreshing state.
		ShadowLooper.idleMainLooper();
		assertFalse(pull.isRefreshing());
	}

	/**
	 * One down at fromY, then ten moves at equal steps 10 ms apart, then an up at toY, all at x =
	 * 100.
	 */
	private static void drag(PullToRefreshBase<?> view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100,
					fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void aTreeNodeExpandsToItsChildrenAndCollapsesThemAgain() {
		// g1 is level 1 with children m1 and m2 (parent "g1", level 2); g2 has none. Only level-1
		// nodes show at first, so there are 2 rows. Clicking row 0 (g1) makes 4 rows with m1 at 1,
		// and a second click makes 2 again.
		List<TreeElement> nodes = new ArrayList<>();
		nodes.add(node("g1", null, 1, true));
		nodes.add(node("m1", "g1", 2, false));
		nodes.add(node("m2", "g1", 2, false));
		nodes.add(node("g2", null, 1, false));
		TreeView tree = new TreeView(activity, null);
		tree.initData(activity, nodes);
		assertEquals(2, tree.getAdapter().getCount());
		tree.performItemClick(null, 0, 0);
		assertEquals(4, tree.getAdapter().getCount());
		assertEquals("m1", ((TreeElement) tree.getAdapter().getItem(1)).getId());
		tree.performItemClick(null, 0, 0);
		assertEquals(2, tree.getAdapter().getCount());
	}

	/**
	 * The title is set to the id, and the parent may be null for a top-level node.
	 */
	private static TreeElement node(String id, String parent, int level, boolean hasChild) {
		TreeElement e = new TreeElement();
		e.setId(id);
		e.setTitle(id);
		e.setParentId(parent);
		e.setLevel(level);
		e.setHasChild(hasChild);
		return e;
	}
}
