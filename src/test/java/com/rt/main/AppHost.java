package com.rt.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's host: starts the manifest's MAIN/LAUNCHER activity in Robolectric, lets the splash
 * delay pass and prints the screen it lands on. With -Dhost.swipes=N it then swipes left N times,
 * and with -Dhost.tap=TEXT taps the view showing TEXT, as a person would, and prints the screen that
 * opens. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void run() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.rt.main");
		Activity screen = start(launch);
		// Two seconds covers the splash's delay. If the first screen opened nothing, it stays the
		// screen that is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null) {
			screen = start(next);
		}
		show(screen);
		for (int i = Integer.getInteger("host.swipes", 0); i > 0; i--) {
			System.out.println("Swipe left");
			long t = SystemClock.uptimeMillis();
			// Down, move and up share the down time t and come 50 ms apart, from x 600 to 100 at y
			// 400, so together they make one leftward swipe.
			float[] xs = { 600, 350, 100 };
			int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
			for (int k = 0; k < 3; k++) {
				screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * k, actions[k], xs[k], 400, 0));
			}
		}
		String tap = System.getProperty("host.tap");
		if (tap != null && !tap.isEmpty()) {
			ArrayList<View> found = new ArrayList<View>();
			screen.getWindow().getDecorView().findViewsWithText(found, tap, View.FIND_VIEWS_WITH_TEXT);
			System.out.println("Tap " + tap);
			// Only the first view showing the text is tapped; if none shows it, get(0) throws and
			// the run ends.
			found.get(0).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			show(start(shadowOf(screen).getNextStartedActivity()));
		}
	}

	private static void show(Activity screen) {
		System.out.println("Screen: " + screen.getClass().getName());
		print(screen.getWindow().getDecorView(), "  ");
		if (screen instanceof TabActivity) { // Robolectric's TabHost starts no tab content: the host does
			show(start(shadowOf(shadowOf(((TabActivity) screen).getTabHost()).getCurrentTabSpec())
					.getContentAsIntent()));
		}
	}

	/**
	 * The intent must name its component. The class is loaded by name and taken through
	 * Robolectric's full setup.
	 */
	private static Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			System.out.println("Start " + c.getName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An invisible view is skipped together with its children, and empty texts are not printed.
	 * The indent stays the same at every depth.
	 */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
