/*
 * Starts the app under Robolectric at a fixed 360x640 dp screen and logs the addresses of its stub
 * backend and IM relay and the launcher activity. It then runs the main looper for app.seconds
 * seconds, prints the visible texts of the top activity and saves a screenshot. There are no
 * assertions, so the test fails only if a step throws. Main runs it outside a test build.
 */
package com.ralsarex.mobile72.js.launch;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsarex.mobile72.js.AppDriver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The host's part of a start: the stub servers, the manifest's launcher, the looper for app.seconds, the visible texts, a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		long start = System.currentTimeMillis();
		AppDriver driver = new AppDriver();
		System.out.println("[launch] stub servers: backend on port " + driver.backend.port() + ", IM relay at "
				+ driver.relay.address());
		Application app = driver.app;
		driver.launch();
		System.out.println("[launch] application " + app.getClass().getName() + ", launcher "
				+ driver.top().getClass().getName());
		// Long.getLong reads the system property and falls back to 3 when it is absent or not a
		// number, giving a 3000 ms run.
		driver.run(1000L * Long.getLong("app.seconds", 3));
		Activity shown = driver.top();
		View root = shown.getWindow().getDecorView();
		System.out.println("[launch] screen " + shown.getClass().getName());
		printTexts(root, "");
		File out = driver.screenshot("launch");
		System.out.println("[launch] screenshot " + out.getAbsolutePath());
		System.out.println("[launch] ok in " + (System.currentTimeMillis() - start) + " ms");
	}

	/**
	 * Walks the tree depth first, adding two spaces of indent per level. A view that is INVISIBLE
	 * or GONE hides its whole subtree, and TextViews with empty text are skipped.
	 */
	private static void printTexts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("[launch] " + indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
