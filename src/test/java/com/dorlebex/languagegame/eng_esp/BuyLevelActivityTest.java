/*
 * Robolectric tests of buying levels. A test taps a locked row of the menu, captures the intent
 * the menu starts for a result, and builds BuyLevelActivity from that intent. A purchase succeeds
 * here only for a sku recorded beforehand with IabHelper.recordPurchase; without one the failure
 * path runs. The unlock state is read back from the UNLOCKED column of the level's row.
 */
package com.dorlebex.languagegame.eng_esp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.android.vending.billing.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BuyLevelActivityTest extends GameTestBase {

	/**
	 * Kept so that a test can hand the result back to the menu for the same request.
	 */
	private Intent buyRequest;

	/** Taps the menu row of the level and opens the screen it asks for. */
	private BuyLevelActivity openBuyLevel(GameMenuActivity menu, int level) {
		ListView lv = (ListView) menu.findViewById(R.id.lvMainMenu);
		// Rows are zero-based, so level 3 is row 2; the tap makes the menu start the buy screen
		// for a locked level.
		lv.performItemClick(null, level - 1, level - 1);
		buyRequest = shadowOf(menu).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(BuyLevelActivity.class, buyRequest).setup().get();
	}

	private static boolean isUnlocked(int level) {
		DBOpenHelper db = DBOpenHelper.getInst(app());
		Cursor c = db.getLevelsCursor(level);
		c.moveToFirst();
		// 1 in UNLOCKED means the level can be played.
		boolean unlocked = c.getInt(c.getColumnIndex("UNLOCKED")) == 1;
		c.close();
		db.releaseDBOH();
		return unlocked;
	}

	private static String lastToast() {
		// Toasts use a custom view whose message sits in tv_info.
		return text(ShadowToast.getLatestToast().getView(), R.id.tv_info);
	}

	@Test
	public void unpaidPurchaseShowsTheFailureAndLeavesTheLevelLocked() {
		// Nothing is recorded, so the purchase fails; the title still names level 3, whose title
		// is DB_LEVEL_TITLES[2].
		BuyLevelActivity buy = openBuyLevel(startMenu(), 3);
		assertTrue(text(buy.findViewById(android.R.id.content), R.id.tv_title).contains(AppConfig.DB_LEVEL_TITLES[2]));

		buy.findViewById(R.id.b_yes).performClick();
		assertEquals(app().getString(R.string.info_iab_failed), lastToast());
		assertFalse(isUnlocked(3));
		assertFalse(buy.isFinishing());

		buy.findViewById(R.id.b_no).performClick();
		assertTrue(buy.isFinishing());
	}

	@Test
	public void boughtLevelIsUnlockedAndTheMenuRowShowsIt() {
		GameMenuActivity menu = startMenu();
		BuyLevelActivity buy = openBuyLevel(menu, 3);
		// Recording the sku makes the next purchase flow report it as bought.
		IabHelper.recordPurchase(AppConfig.PURCHASE_LEVEL_SKU[2]);

		buy.findViewById(R.id.b_yes).performClick();
		assertEquals(app().getString(R.string.info_iab_success), lastToast());
		assertTrue(isUnlocked(3));
		assertFalse(isUnlocked(4));
		assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
		assertTrue(buy.isFinishing());

		// Handing RESULT_OK back to the menu refreshes its list, so row 2 (level 3) shows the
		// unlocked text.
		shadowOf(menu).receiveResult(buyRequest, Activity.RESULT_OK, null);
		ListView lv = (ListView) menu.findViewById(R.id.lvMainMenu);
		assertEquals(app().getString(R.string.unlocked), text(lv.getAdapter().getView(2, null, lv), R.id.tv_locked));
	}

	@Test
	public void bundleUnlocksAllLevels() {
		// Opened from level 2, yet the bundle unlocks all six levels, level 1 included.
		BuyLevelActivity buy = openBuyLevel(startMenu(), 2);
		IabHelper.recordPurchase("level_2to6");
		buy.findViewById(R.id.b_all).performClick();
		for (int level = 1; level <= 6; level++) {
			assertTrue(isUnlocked(level));
		}
	}

	@Test
	public void ownedLevelIsRestoredAtMenuStart() {
		startMenu();
		assertFalse(isUnlocked(4));
		// Recorded while no buy screen is open; the next menu start restores the owned level 4
		// alone, and level 5 stays locked.
		IabHelper.recordPurchase(AppConfig.PURCHASE_LEVEL_SKU[3]);
		GameMenuActivity menu = startMenu();
		assertTrue(isUnlocked(4));
		assertFalse(isUnlocked(5));
		ListView lv = (ListView) menu.findViewById(R.id.lvMainMenu);
		assertEquals(app().getString(R.string.unlocked), text(lv.getAdapter().getView(3, null, lv), R.id.tv_locked));
	}
}
