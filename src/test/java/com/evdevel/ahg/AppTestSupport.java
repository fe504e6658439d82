package com.evdevel.ahg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.evdevel.ahg.server.ShopServer;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: the stand-in server on baseurl's port, logging in, waiting for answers. */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	/** Starts the stand-in shop server on the port of R.string.baseurl (once per JVM) with fresh seed data. */
	public static ShopServer server() {
		Application app = RuntimeEnvironment.getApplication();
		ShopServer server = ShopServer.start(URI.create(app.getString(R.string.baseurl)).getPort());
		server.reset();
		return server;
	}

	/** Logs in through the stand-in's /user/login and stores the login as LoginActivity does. */
	public static void login(String phone, String password) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String url = app.getString(R.string.baseurl) + "/user/login?phone=" + URLEncoder.encode(phone, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8") + "&appkey=" + app.getString(R.string.appkey);
		try (InputStream in = new URL(url).openStream(); Scanner body = new Scanner(in, "UTF-8")) {
			JSONObject answer = new JSONObject(body.useDelimiter("\\A").next());
			if (answer.optInt("result", -1) != 0) {
				fail("login refused: " + answer);
			}
			JSONObject user = answer.getJSONObject("user");
			SharedPreferences.Editor editor = app.getSharedPreferences("userInfo", 0).edit();
			editor.putString("user", user.toString());
			editor.putString("userId", String.valueOf(user.getInt("id")));
			editor.putString("token", answer.getString("token"));
			editor.commit();
		}
	}

	/** Runs the main looper, its clock, and lets worker threads answer until done holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			step();
		}
	}

	/** Lets worker threads answer and the main looper run for about half a second. */
	public static void idle() {
		for (int i = 0; i < 25; i++) {
			step();
		}
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
