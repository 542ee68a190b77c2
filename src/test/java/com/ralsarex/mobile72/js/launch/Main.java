/*
 * Runs LaunchApp through JUnitCore, prints the stack trace of each failure, and exits with status
 * 0 on success or 1 on failure.
 */
package com.ralsarex.mobile72.js.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app under Robolectric, its host here: `mvn -q test-compile exec:exec`. */
public class Main {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(LaunchApp.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("[launch] failed: " + failure.getTrace());
		}
		// Volley and Robolectric leave non-daemon threads behind
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
