/*
 * Robolectric tests of the offer to post on Facebook that the game over screen makes. The
 * preferences drive it: DL_CNT holds the words learned today, FB_DATE the time of the last post,
 * FB_AUTO whether posting is automatic, and FB_ON whether the feature is on. The offer needs at
 * least five words and no post made today. A successful post resets DL_CNT to 0 and stores the
 * time in FB_DATE.
 */
package com.dorlebex.languagegame.eng_esp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class FacebookPostTest extends GameTestBase {

	@Before
	public void fillDatabase() {
		// startMenu fills the database; resetting the dialog record makes getLatestAlertDialog see
		// only this test's dialogs.
		startMenu();
		ShadowAlertDialog.reset();
	}

	/** Ends a game with the given words learned today and returns the offer, if one is made. */
	private static AlertDialog gameOver(int wordsLearned) {
		app().ed.putInt("DL_CNT", wordsLearned).commit();
		Intent intent = new Intent(app(), GameOverActivity.class).putExtra("LEVEL_ID", 1).putExtra("SC_TOTAL", 100);
		Robolectric.buildActivity(GameOverActivity.class, intent).setup();
		// Moving the main looper 300 ms on lets any dialog the screen posts after a short delay
		// appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertPosted() {
		assertEquals(app().getString(R.string.facebook_post_success), text(ShadowToast.getLatestToast().getView(), R.id.tv_info));
		assertEquals(0, app().pref.getInt("DL_CNT", -1));
		// FB_DATE must have been written within the last minute.
		assertTrue(System.currentTimeMillis() - app().pref.getLong("FB_DATE", 0) < 60000);
	}

	@Test
	public void offerNeedsFiveWordsAndNoPostToday() {
		// Four words is one short of the threshold.
		assertNull(gameOver(4));

		// A post dated now counts as today's post, so even five words bring no offer.
		app().ed.putLong("FB_DATE", System.currentTimeMillis()).commit();
		assertNull(gameOver(5));
	}

	@Test
	public void okOnTheOfferPostsAndKeepsTheAutomaticChoice() {
		AlertDialog offer = gameOver(6);
		assertEquals(app().getString(R.string.info_facebook_dialog, 6), text(offer.getWindow().getDecorView(), R.id.tv_info));
		// The automatic box starts checked, and OK keeps that choice in FB_AUTO.
		assertTrue(((CheckBox) offer.findViewById(R.id.check_automatic)).isChecked());
		click(offer, DialogInterface.BUTTON_POSITIVE);
		assertPosted();
		assertTrue(app().pref.getBoolean("FB_AUTO", false));
	}

	@Test
	public void automaticPostingPostsWithoutTheOffer() {
		app().ed.putBoolean("FB_AUTO", true).commit();
		// the only dialog is the posting progress, already closed
		AlertDialog shown = gameOver(5);
		assertTrue(shown instanceof ProgressDialog);
		assertFalse(shown.isShowing());
		assertPosted();
	}

	@Test
	public void neutralButtonTurnsFacebookOff() {
		// Neutral turns the feature off without posting, so the five words stay counted.
		click(gameOver(5), DialogInterface.BUTTON_NEUTRAL);
		assertFalse(app().pref.getBoolean("FB_ON", true));
		assertEquals(5, app().pref.getInt("DL_CNT", -1));
	}
}
