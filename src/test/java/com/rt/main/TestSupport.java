package com.rt.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.rt.utils.Config;
import com.rt.utils.DataContainer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cardserver.CardServer;

/** Test support: the backend replacement on a free port, a fresh login state, and waiting. */
public final class TestSupport {
	private TestSupport() {
	}

	/** The backend's data file as shipped. */
	public static String data() throws IOException {
		// The relative path resolves against the working directory, so tests must run from the
		// module root.
		return new String(Files.readAllBytes(Paths.get("stubs/server/data.txt")), StandardCharsets.UTF_8);
	}

	/** Starts the backend on the given data, points the app at it and forgets any login. */
	public static CardServer backend(String data) throws IOException {
		// A temp copy per call lets a test alter the data without touching the shipped file.
		Path file = Files.createTempFile("data", ".txt");
		Files.write(file, data.getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the server take a free port, and Config.ip points the app at it.
		CardServer server = CardServer.start(0, file.toString());
		Config.ip = "127.0.0.1:" + server.port();
		// The login state is static, so it would otherwise carry over from an earlier test.
		DataContainer.isLoginSuccess = false;
		DataContainer.sessionid = "";
		DataContainer.cardNoList.clear();
		return server;
	}

	public static CardServer backend() throws IOException {
		return backend(data());
	}

	/** The main tabs, as the splash opens them; they also make the map manager the merchant screens share. */
	public static MainTabActivity tabs() {
		return Robolectric.buildActivity(MainTabActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).putExtra("notification", "false"))
				.setup().get();
	}

	/** Waits until the AsyncTasks queued so far have run, then runs the results they posted. */
	public static void drainTasks() {
		AtomicBoolean done = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks in order, so a marker queued last runs only after every task
		// queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background calls post their results there). */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is 15 s. The looper is idled every 20 ms round, since background results
		// are posted to it.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, which ends the loop.
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
