/*
 * Robolectric tests of the game menu. They cover the first start, which fills the database from
 * the six raw word lists and sets INIT, and a DB_VER change, which brings a changed database back
 * in line with the lists. They also cover an import or update that failed and is run again on the
 * next start, the extras a row tap sends to the buy screen or the start screen, and the steps and
 * day intervals of the rating prompt kept in RT_IDX and RT_DATETIME.
 */
package com.dorlebex.languagegame.eng_esp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class GameMenuActivityTest extends GameTestBase {

	/** Words a list holds: data lines after [data], a word for each name before ";;". */
	private static int countListWords(int rawId) throws Exception {
		// Counts the comma-separated names before ";;" on each data line; "a,b;;x" counts 2.
		BufferedReader r = new BufferedReader(new InputStreamReader(app().getResources().openRawResource(rawId), "UTF-8"));
		int n = 0;
		boolean data = false;
		for (String line; (line = r.readLine()) != null;) {
			line = line.trim();
			if (data && !line.startsWith("#") && line.contains(";;")) {
				n += line.split(";;")[0].split(",").length;
			}
			// Set after the check, so the [data] line itself is never counted and only later lines
			// are.
			data |= line.equals("[data]");
		}
		return n;
	}

	@Test
	public void firstStartFillsTheDatabaseFromTheSixListsAndTheMenuShowsThem() throws Exception {
		GameMenuActivity menu = startMenu();
		ListView lv = (ListView) menu.findViewById(R.id.lvMainMenu);
		DBOpenHelper db = DBOpenHelper.getInst(app());
		Cursor levels = db.getLevelsCursor();
		assertEquals(6, levels.getCount());
		assertEquals(6, lv.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			levels.moveToPosition(i);
			int words = countListWords(AppConfig.DB_FILE_RESOURCES[i]);
			assertEquals(words, db.getWordCount(i + 1));
			// On the first start only level 1 is unlocked.
			assertEquals(i == 0 ? 1 : 0, levels.getInt(levels.getColumnIndex("UNLOCKED")));
			View row = lv.getAdapter().getView(i, null, lv);
			assertEquals(AppConfig.DB_LEVEL_TITLES[i], text(row, R.id.tv_title));
			assertEquals(app().getString(i == 0 ? R.string.unlocked : R.string.unlock), text(row, R.id.tv_locked));
			assertTrue(text(row, R.id.tv_info).contains("0 of " + words));
		}
		levels.close();
		db.releaseDBOH();
		assertTrue(app().pref.getBoolean("INIT", false));
	}

	@Test
	public void wordListUpdateBringsAChangedDatabaseBackInLine() throws Exception {
		startMenu();
		DBOpenHelper db = DBOpenHelper.getInst(app());
		int[] counts = new int[6];
		for (int i = 0; i < 6; i++) {
			counts[i] = db.getWordCount(i + 1);
		}
		// Adds an extra word, deletes one and changes another's translation, then resets DB_VER so
		// the next start runs the update.
		db.addWord(2, "spoon of honey", "miel");
		Cursor c = db.getWordsByLevel(1);
		c.moveToFirst();
		String removed = c.getString(c.getColumnIndex("ORIG"));
		db.deleteWordById(c.getInt(c.getColumnIndex("W_ID")));
		c.moveToNext();
		db.updateWordDb(c.getInt(c.getColumnIndex("W_ID")), c.getString(c.getColumnIndex("ORIG")), "cambiado");
		c.close();
		app().ed.putInt("DB_VER", 0).commit();

		startMenu();

		for (int i = 0; i < 6; i++) {
			// After the update each level holds its list's word count again, with the removed word
			// back, the translation restored and the extra word gone.
			assertEquals(counts[i], db.getWordCount(i + 1));
		}
		c = db.getWordsByLevel(1);
		boolean found = false;
		while (c.moveToNext()) {
			assertFalse("cambiado".equals(c.getString(c.getColumnIndex("TRANS"))));
			found |= removed.equals(c.getString(c.getColumnIndex("ORIG")));
		}
		assertTrue(found);
		c.close();
		c = db.getWordsByLevel(2);
		while (c.moveToNext()) {
			assertFalse("spoon of honey".equals(c.getString(c.getColumnIndex("ORIG"))));
		}
		c.close();
		db.releaseDBOH();
		assertEquals(1, app().pref.getInt("DB_VER", 0));
	}

	/** Starts the menu while the last word list can't be read. */
	private void startMenuWithoutTheLastList() {
		int lastList = AppConfig.DB_FILE_RESOURCES[5];
		// Resource id 0 cannot be opened, so the import fails; the finally block restores the
		// shared static array for the later tests.
		AppConfig.DB_FILE_RESOURCES[5] = 0;
		try {
			startMenu();
		}
		finally {
			AppConfig.DB_FILE_RESOURCES[5] = lastList;
		}
	}

	@Test
	public void importOrUpdateThatFailedRunsAgainOnTheNextStart() throws Exception {
		startMenuWithoutTheLastList();
		// The failed import leaves INIT false, which makes the next start import again.
		assertFalse(app().pref.getBoolean("INIT", true));
		startMenu();
		assertTrue(app().pref.getBoolean("INIT", false));
		DBOpenHelper db = DBOpenHelper.getInst(app());
		assertEquals(countListWords(AppConfig.DB_FILE_RESOURCES[5]), db.getWordCount(6));
		db.releaseDBOH();

		app().ed.putInt("DB_VER", 0).commit();
		startMenuWithoutTheLastList();
		// A failed update leaves DB_VER at 0, and the next good start raises it to 1.
		assertEquals(0, app().pref.getInt("DB_VER", 1));
		startMenu();
		assertEquals(1, app().pref.getInt("DB_VER", 0));
	}

	@Test
	public void lockedRowOpensBuyLevelAndUnlockedRowOpensStartGameWithTheirExtras() {
		GameMenuActivity menu = startMenu();
		ListView lv = (ListView) menu.findViewById(R.id.lvMainMenu);
		DBOpenHelper db = DBOpenHelper.getInst(app());

		// Row 2 is level 3, which is locked, so the menu starts the buy screen with the level's
		// title, its word count and the total.
		lv.performItemClick(null, 2, 2);
		IntentForResult buy = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(BuyLevelActivity.class.getName(), buy.intent.getComponent().getClassName());
		assertEquals(3, buy.intent.getIntExtra("LEVEL_ID", 0));
		assertEquals(AppConfig.DB_LEVEL_TITLES[2], buy.intent.getStringExtra("LEVEL_TTL"));
		assertEquals(db.getWordCount(3), buy.intent.getIntExtra("LEVEL_CNT", 0));
		assertEquals(db.getWordCountTotal(), buy.intent.getIntExtra("DB_TOT", 0));

		// Row 0 is the unlocked level 1, which opens the start screen instead.
		lv.performItemClick(null, 0, 0);
		IntentForResult start = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(StartGameActivity.class.getName(), start.intent.getComponent().getClassName());
		assertEquals(1, start.intent.getIntExtra("LEVEL_ID", 0));
		assertEquals(db.getWordCountTotal(), start.intent.getIntExtra("DB_TOT", 0));
		db.releaseDBOH();
	}

	@Test
	public void ratingPromptFollowsItsStepsAndIntervals() {
		ActivityController<GameMenuActivity> menu = Robolectric.buildActivity(GameMenuActivity.class).setup();
		runTasks();
		// step 0: no prompt before five words are learned
		assertEquals(0, app().pref.getInt("RT_IDX", 0));

		DBOpenHelper db = DBOpenHelper.getInst(app());
		Cursor c = db.getWordsByLevel(1);
		for (int i = 0; i < 5 && c.moveToNext(); i++) {
			// 80 % marks a word learned; five such words make a prompt due.
			db.updateWordMemorized(c.getInt(c.getColumnIndex("W_ID")), 80f);
		}
		c.close();
		db.releaseDBOH();
		restart(menu);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals(1, app().pref.getInt("RT_IDX", 0));
		dlg.dismiss();

		// step 1 waits RATING_DAYS_ELAPSED[1] days from the last prompt
		long day = 86400000L;
		// One minute short of RATING_DAYS_ELAPSED[1] days is too soon, while one minute past it
		// shows the prompt and moves RT_IDX to 2.
		app().ed.putLong("RT_DATETIME", System.currentTimeMillis() - (AppConfig.RATING_DAYS_ELAPSED[1] * day - 60000)).commit();
		restart(menu);
		assertFalse(dlg.isShowing());
		assertEquals(1, app().pref.getInt("RT_IDX", 0));

		app().ed.putLong("RT_DATETIME", System.currentTimeMillis() - (AppConfig.RATING_DAYS_ELAPSED[1] * day + 60000)).commit();
		restart(menu);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(2, app().pref.getInt("RT_IDX", 0));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// past the last step (or after rating) it never comes again
		app().ed.putInt("RT_IDX", 6).putLong("RT_DATETIME", 0).commit();
		restart(menu);
		assertEquals(6, app().pref.getInt("RT_IDX", 0));
	}

	private void restart(ActivityController<GameMenuActivity> menu) {
		// A full pause and restart cycle makes the menu check again whether a prompt is due.
		menu.pause().stop().restart().start().resume();
		runTasks();
	}
}
