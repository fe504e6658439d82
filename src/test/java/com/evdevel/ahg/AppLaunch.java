package com.evdevel.ahg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevel.ahg.server.ShopServer;
import com.evdevel.ahg.ui.ManageFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of starting the app (run by Launcher; the name keeps it out of the test run):
 * starts the stand-in shop server, opens ManageFragment or -Dlaunch.activity with the string extras
 * of -Dlaunch.extras=key=value;..., then runs -Dlaunch.steps=step,step,... where "id" clicks the
 * view with that id name, "id:n" taps its n-th row or child, "id=text" types text into it, and
 * "outer:n/id..." looks for id inside the n-th row or child of outer; "BACK" presses back. Only shown
 * views take steps. Activities started by a click are opened,
 * finished ones hand their result to the one below. Each screen's view tree is printed and the last
 * screen is saved as a PNG to -Dlaunch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private int toasts;

	@Test
	public void launch() throws Exception {
		// frames wait for the clock, as on a device: an endless animation must not hold the main looper
		ShadowChoreographer.setPaused(true);
		ShopServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.baseurl)).getPort()).reset();
		String name = System.getProperty("launch.activity", "");
		Class<?> first = name.isEmpty() ? ManageFragment.class
				: Class.forName(name.contains(".") ? name : "com.evdevel.ahg.ui." + name);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), first);
		for (String pair : System.getProperty("launch.extras", "").split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				intent.putExtra(pair.substring(0, eq).trim(), pair.substring(eq + 1));
			}
		}
		open(intent, -1);
		print("start");
		for (String step : System.getProperty("launch.steps", "").split(",")) {
			if (step.trim().equals("BACK")) {
				top().get().onBackPressed();
				settle();
				print("BACK");
			} else if (!step.trim().isEmpty()) {
				perform(step.trim());
				print(step.trim());
			}
		}
		String png = System.getProperty("launch.png", "target/launch.png");
		View root = window();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File(png).getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + new File(png).getAbsolutePath());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void open(Intent intent, int requestCode) {
		if (!stack.isEmpty()) {
			top().pause();
		}
		ActivityController controller = Robolectric.buildActivity((Class) classOf(intent), intent);
		stack.add(controller);
		requestCodes.add(requestCode);
		controller.setup();
		settle();
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	private void perform(String step) {
		int eq = step.indexOf('=');
		String[] path = (eq < 0 ? step : step.substring(0, eq)).split("/");
		View view = null;
		String id = "";
		int colon = -1;
		for (int i = 0; i < path.length; i++) {
			String part = path[i];
			colon = part.indexOf(':');
			id = colon < 0 ? part : part.substring(0, colon);
			view = find(id, view);
			if (view == null || !view.isShown()) {
				System.out.println("step " + step + ": no visible view @id/" + id);
				return;
			}
			if (colon >= 0 && i < path.length - 1) {
				view = ((ViewGroup) view).getChildAt(Integer.parseInt(part.substring(colon + 1)));
			}
		}
		String last = path[path.length - 1];
		if (eq < 0 && colon >= 0) {
			int n = Integer.parseInt(last.substring(colon + 1));
			boolean done;
			if (view instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) view;
				done = list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
			} else {
				done = ((ViewGroup) view).getChildAt(n).performClick();
			}
			System.out.println("click item " + n + " of @id/" + id + " -> " + done);
		} else if (eq >= 0) {
			((EditText) view).setText(step.substring(eq + 1));
			System.out.println("typed into @id/" + id);
		} else {
			System.out.println("click @id/" + id + " -> " + view.performClick());
		}
		settle();
	}

	/** Lets worker threads answer, runs the main looper, then follows started and finished activities. */
	private void settle() {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		Activity activity = top().get();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (started != null && started.intent.getComponent() != null) {
			// CLEAR_TOP, as on a device: the activities above an open one of that class close; it
			// takes the intent (SINGLE_TOP) or is started anew
			int flags = started.intent.getFlags();
			int at = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 ? indexOf(classOf(started.intent)) : -1;
			boolean reuse = at >= 0 && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
			if (at >= 0) {
				top().pause();
			}
			while (at >= 0 && stack.size() > (reuse ? at + 1 : at)) {
				requestCodes.remove(stack.size() - 1);
				stack.remove(stack.size() - 1).stop().destroy();
			}
			if (reuse) {
				top().newIntent(started.intent).resume();
				settle();
			} else {
				open(started.intent, started.requestCode);
			}
		} else if (activity.isFinishing() && stack.size() > 1) {
			ShadowActivity finished = shadowOf(activity);
			int requestCode = requestCodes.remove(stack.size() - 1);
			top().pause().stop().destroy();
			stack.remove(stack.size() - 1);
			Activity below = top().get();
			if (requestCode >= 0) {
				shadowOf(below).receiveResult(activity.getIntent(), finished.getResultCode(), finished.getResultIntent());
			}
			top().resume();
			settle();
		}
	}

	private int indexOf(Class<?> type) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().getClass() == type) {
				return i;
			}
		}
		return -1;
	}

	/** The top activity's screen, or its dialog while one shows. */
	private View window() {
		Activity activity = top().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Context owner = dialog == null ? null : dialog.getContext();
		while (owner instanceof ContextWrapper && owner != activity) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		if (owner == activity && dialog.isShowing()) {
			return dialog.getWindow().getDecorView();
		}
		return activity.getWindow().getDecorView();
	}

	/** The view with that id name inside scope (the screen, or its dialog, when scope is null). */
	private View find(String name, View scope) {
		Activity activity = top().get();
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		if (id == 0) {
			id = activity.getResources().getIdentifier(name, "id", "android");
		}
		View view = id == 0 ? null : (scope != null ? scope : window()).findViewById(id);
		return view != null || scope != null || id == 0 ? view : activity.findViewById(id);
	}

	private void print(String after) {
		System.out.println("=== after " + after + ": " + top().get().getClass().getName());
		print(window(), "");
		// a toast floats over the screen on a device; it shows here after the tree
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
	}

	private void print(View view, String indent) {
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" @id/").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText().toString().replace('\n', ' ')).append('"');
		}
		int visibility = view.getVisibility();
		line.append(visibility == View.VISIBLE ? "" : visibility == View.GONE ? " [gone]" : " [invisible]");
		System.out.println(line);
		if (view instanceof ViewGroup && visibility != View.GONE) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
