package com.dorlebex.languagegame.eng_esp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Hosts the app under Robolectric: media info for MediaPlayer.create before the app is first
 * touched, AsyncTasks on a background executor that runTasks drains, and the static state of the
 * database helper and the billing stand-in cleared between tests.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class GameTestBase {

	protected PausedExecutorService tasks;

	@Before
	public void setUpHost() {
		// MediaPlayer.create under Robolectric needs media info for its source. Each sound reports
		// 1000 ms with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		tasks = new PausedExecutorService();
		// AsyncTasks wait on this executor until runTasks drains it.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	@After
	public void tearDownHost() throws Exception {
		tasks.shutdownNow();
		// DBOpenHelper keeps its shared instance, database and reference count in statics.
		// Resetting them gives each test a fresh database.
		setStatic(DBOpenHelper.class, "refCount", 0);
		setStatic(DBOpenHelper.class, "inst", null);
		setStatic(DBOpenHelper.class, "db", null);
		// Purchases recorded by a test sit in a static set. Clearing it keeps them out of the next
		// test.
		Field f = com.android.vending.billing.IabHelper.class.getDeclaredField("purchased");
		f.setAccessible(true);
		((Set<?>) f.get(null)).clear();
	}

	protected static LanguageGameApp app() {
		return (LanguageGameApp) RuntimeEnvironment.getApplication();
	}

	/** Opens the menu as the launcher would and lets its tasks (the first-run database init) finish. */
	protected GameMenuActivity startMenu() {
		GameMenuActivity menu = Robolectric.buildActivity(GameMenuActivity.class).setup().get();
		runTasks();
		return menu;
	}

	/** Runs queued AsyncTasks on their background thread, then their results on the main looper. */
	protected void runTasks() {
		shadowOf(Looper.getMainLooper()).idle();
		// A task's result can queue further tasks, so the loop runs until a pass finds none left.
		while (tasks.runAll() > 0) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
