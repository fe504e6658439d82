/*
 * Runs AppLaunch through JUnitCore, prints each failure's trace and exits with 0 when every test
 * passes, 1 otherwise.
 */
package com.evdevel.ahg;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app under Robolectric (the host here) through AppLaunch; see README. */
public final class Launcher {
	private Launcher() {
	}

	public static void main(String[] args) {
		// A value already set, such as one passed with -D, is left unchanged.
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		Result result = new JUnitCore().run(AppLaunch.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
