/*
 * A lazily created singleton that holds one Handler bound to the main looper, so that any thread
 * can hand work to the UI thread through it.
 */
package com.belvilor.videodemo;

import android.os.Handler;
import android.os.Looper;

/**
 * Shared access to the main (UI) thread for the player: a Handler on the main looper and
 * {@link #runOnUiThread(Runnable)}.
 */
public class ExtractorThread {

	private static ExtractorThread instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ExtractorThread() {
	}

	/**
	 * The method is synchronized, so two threads calling at once cannot each create an instance;
	 * the first call also builds the main-looper Handler.
	 */
	public static synchronized ExtractorThread getInstance() {
		if (instance == null) {
			instance = new ExtractorThread();
		}
		return instance;
	}

	/** A Handler whose messages and runnables run on the main thread. */
	public Handler getMainHandler() {
		return mainHandler;
	}

	/** Runs r at once when called on the main thread, otherwise posts it there. */
	public void runOnUiThread(Runnable r) {
		// Comparing loopers tells whether the caller is on the main thread; there r runs inline,
		// while other threads queue it behind pending main-thread messages.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}
}
