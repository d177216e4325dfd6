/*
 * Checks the promo flow end to end. With LocalGameServer up, the first menu start fetches a promo
 * without showing it. The image is saved under the app's files dir, and its file name, link and
 * fetch time go into preferences. The next menu start launches PromoActivity with the file name
 * and link as extras, and a third does not. The second test builds PromoActivity from the stored
 * preferences and checks its image, the tap that opens the link, and the countdown that closes the
 * screen.
 */
package com.dorlebex.languagegame.eng_esp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

import server.LocalGameServer;

public class PromoTest extends GameTestBase {

	/** The promo's link; the parser hands its text over in pieces around the escaped "&". */
	private static final String LINK = "http://games-host.example/remote/games.html?lang=es&from=app";

	/**
	 * Drains the menu's queue of started activities and returns the first one aimed at
	 * PromoActivity, or null. Intents taken before the match are consumed, so a later call on the
	 * same menu sees only what came after.
	 */
	private static Intent promoStartedBy(GameMenuActivity menu) {
		for (Intent i; (i = shadowOf(menu).getNextStartedActivity()) != null;) {
			if (PromoActivity.class.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void fetchedPromoIsStoredAndShownOnTheNextMenuStartOnceADay() throws Exception {
		LocalGameServer server = new LocalGameServer();
		try {
			GameMenuActivity first = startMenu();
			assertNull(promoStartedBy(first));
		}
		finally {
			server.stop();
		}
		String file = app().pref.getString("PRO_FL", "INVALID");
		assertEquals("promo.png", file);
		assertTrue(new File(app().getFilesDir(), file).length() > 0);
		assertEquals(LINK, app().pref.getString("PRO_URL", "INVALID"));
		// PRO_DT is a time in milliseconds, and a value under a minute old shows this run's fetch
		// wrote it.
		assertTrue(System.currentTimeMillis() - app().pref.getLong("PRO_DT", 0) < 60000);

		Intent promo = promoStartedBy(startMenu());
		assertNotNull(promo);
		assertEquals(file, promo.getStringExtra("PRO_FL"));
		assertEquals(LINK, promo.getStringExtra("PRO_URL"));

		// A third start right away launches no promo, which is the once-a-day rule this test
		// checks.
		assertNull(promoStartedBy(startMenu()));
	}

	@Test
	public void promoScreenOpensTheLinkOnATapAndClosesWhenItsCountdownEnds() throws Exception {
		LocalGameServer server = new LocalGameServer();
		try {
			startMenu();
		}
		finally {
			server.stop();
		}
		// Starts the promo screen by hand from what the fetch stored, with the same extras the
		// menu passes.
		Intent intent = new Intent(app(), PromoActivity.class).putExtra("PRO_FL", app().pref.getString("PRO_FL", ""))
				.putExtra("PRO_URL", app().pref.getString("PRO_URL", ""));
		PromoActivity promo = Robolectric.buildActivity(PromoActivity.class, intent).setup().get();
		ImageView image = (ImageView) promo.findViewById(R.id.iv_promo);
		// The bitmap is decoded from the saved file, whose image is 64 pixels wide.
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		image.performClick();
		Intent view = shadowOf(promo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(LINK), view.getData());

		// The screen is still open after 3 seconds of main-looper time and finishing after 4, so
		// the countdown ends between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(!promo.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(promo.isFinishing());
	}
}
