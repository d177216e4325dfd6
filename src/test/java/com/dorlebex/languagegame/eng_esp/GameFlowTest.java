/*
 * Robolectric tests of a game from the start screen to game over. They cover the start screen's
 * countdown, scoring and the word memory a right or wrong answer leaves, lives lost to wrong
 * answers and timeouts, pausing, rounds of 30 answers that carry their totals into the next round,
 * and the game over top-score list. The tests set GameActivity's fields directly (curWordId,
 * curAnswerId and the countdown fields) to choose an answer or move the clock. They then advance
 * the main looper to run the screens' delayed steps.
 */
package com.dorlebex.languagegame.eng_esp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameFlowTest extends GameTestBase {

	private DBOpenHelper db;

	@Before
	public void fillDatabase() {
		startMenu();
		// Stays open for the whole test; GameTestBase clears the helper's static state afterwards.
		db = DBOpenHelper.getInst(app());
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static ActivityController<GameActivity> startGame(Intent intent) {
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	private static Intent gameIntent(int level, int lives, int score) {
		return new Intent(app(), GameActivity.class).putExtra("LEVEL_ID", level).putExtra("LV_TOTAL", lives).putExtra("SC_TOTAL", score);
	}

	private static View answer(GameActivity game, boolean right) {
		LinearLayout answers = (LinearLayout) game.findViewById(R.id.lay_answers);
		for (int i = 0; i < 5; i++) {
			// Among the five answers the right one is the slot whose id equals curWordId, so this
			// returns the first right or the first wrong slot.
			if ((game.curAnswerId[i] == game.curWordId) == right) {
				return answers.getChildAt(i);
			}
		}
		throw new AssertionError("no such answer");
	}

	private int mem(int wordId) {
		Cursor c = db.getWordsById(wordId);
		c.moveToFirst();
		int mem = c.getInt(c.getColumnIndex("MEM"));
		c.close();
		return mem;
	}

	private static int backgroundOf(View v) {
		// Compares backgrounds by the drawable resource they were made from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static Intent nextStarted(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void startScreenShowsTheLevelAndStartsTheGameWhenItsCountdownEnds() {
		// Stored as level 1's best score, which the start screen shows as "420".
		db.updateLevelTopScore(1, 420);
		StartGameActivity start = Robolectric.buildActivity(StartGameActivity.class,
				new Intent(app(), StartGameActivity.class).putExtra("LEVEL_ID", 1)).setup().get();
		assertTrue(text(start.getWindow().getDecorView(), R.id.tv_title).endsWith(AppConfig.DB_LEVEL_TITLES[0]));
		assertEquals("420", text(start.getWindow().getDecorView(), R.id.tv_score));
		assertEquals("0 of " + db.getWordCount(1), text(start.getWindow().getDecorView(), R.id.tv_learned));

		// At 4 s no game has started yet, and by 5 s the game has been started for level 1.
		idle(4000);
		assertEquals(null, shadowOf(start).peekNextStartedActivity());
		idle(1000);
		Intent game = nextStarted(start);
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(1, game.getIntExtra("LEVEL_ID", 0));
	}

	@Test
	public void rightAnswerScoresByTheTimeLeftAndRaisesTheWordsMemory() {
		GameActivity game = startGame(gameIntent(2, 5, 0)).get();
		int word = game.curWordId;
		// Leaves 4/5 of the countdown, so the score becomes 200 × 4/5 = 160.
		game.countDownLeft = game.countDownTotal * 4 / 5;
		answer(game, true).performClick();
		// level 2 gives (100 + 100) points for a full countdown, and 4/5 of it was left
		idle(1300);
		assertEquals("160", text(game.getWindow().getDecorView(), R.id.tv_score));
		// The right answer leaves the word's memory at 30 %, in the stored form that pcToInt
		// gives.
		assertEquals(DBOpenHelper.pcToInt(30f), mem(word));
	}

	@Test
	public void wrongAnswerAndTimeoutEachCostALifeAndLowerTheWordsMemory() {
		GameActivity game = startGame(gameIntent(1, 5, 0)).get();
		LinearLayout hearts = (LinearLayout) game.findViewById(R.id.lay_hearts);
		assertEquals(5, hearts.getChildCount());

		int word = game.curWordId;
		// Memory set to 50 % so the wrong answer's drop to 35 % can be checked.
		db.updateWordMemorized(word, 50f);
		View right = answer(game, true);
		View wrong = answer(game, false);
		wrong.performClick();
		// The wrong answer shows the right slot green and the tapped slot red; after a second a
		// heart is gone and the right slot is back to button_tx.
		assertEquals(R.drawable.button_green, backgroundOf(right));
		assertEquals(R.drawable.button_red, backgroundOf(wrong));
		assertEquals(DBOpenHelper.pcToInt(35f), mem(word));
		idle(1000);
		assertEquals(4, hearts.getChildCount());
		assertEquals(R.drawable.button_tx, backgroundOf(right));

		word = game.curWordId;
		db.updateWordMemorized(word, 50f);
		// Zero time left makes the next tick count as a timeout, with the same drop from 50 % to
		// 35 % and a further lost heart.
		game.countDownLeft = 0;
		idle(1000);
		assertEquals(DBOpenHelper.pcToInt(35f), mem(word));
		assertEquals(3, hearts.getChildCount());
	}

	@Test
	public void nextQuestionAfterAWrongAnswerGetsItsFullTimeAndAPauseKeepsItsClockStopped() {
		GameActivity game = startGame(gameIntent(1, 5, 0)).get();
		answer(game, false).performClick();
		// the 650 ms that the right answer is shown pass on the clock as well
		game.countDownLastUpdate -= 650;
		idle(700);
		// The new question starts with nearly all of its time, even though 700 ms passed.
		assertTrue(game.countDownTotal - game.countDownLeft < 650);

		answer(game, false).performClick();
		// Pausing right after a wrong answer covers the pause that falls while the right answer is
		// shown.
		game.findViewById(R.id.lay_pause).performClick();
		idle(700);
		// the player stays on the pause screen for a minute
		game.countDownLastUpdate -= 60000;
		idle(1000);
		LinearLayout hearts = (LinearLayout) game.findViewById(R.id.lay_hearts);
		// Two wrong answers and no timeout during the minute-long pause leave 3 of the 5 hearts.
		assertEquals(3, hearts.getChildCount());
		game.findViewById(R.id.lay_game_paused).performClick();
		idle(200);
		assertEquals(3, hearts.getChildCount());
		// After resuming, the clock still shows under 650 ms used, so the pause did not run it
		// down.
		assertTrue(game.countDownTotal - game.countDownLeft < 650);
	}

	@Test
	public void thirtiethAnswerFinishesTheRoundAndTheNextRoundCarriesTheTotals() {
		// every word one right answer short of learned
		Cursor words = db.getWordsByLevel(1);
		while (words.moveToNext()) {
			// 79 % is one right answer short of the 80 % that counts as learned, so the round
			// reports new words.
			db.updateWordMemorized(words.getInt(words.getColumnIndex("W_ID")), 79f);
		}
		words.close();
		ActivityController<GameActivity> controller = startGame(gameIntent(1, 5, 0));
		GameActivity game = controller.get();
		for (int i = 0; i < 30; i++) {
			// A full countdown on each answer gives 100 points at level 1, so 30 answers give
			// 3000.
			game.countDownLeft = game.countDownTotal;
			answer(game, true).performClick();
		}
		controller.pause().stop().destroy();
		Intent finished = nextStarted(game);
		assertEquals(RoundFinishedActivity.class.getName(), finished.getComponent().getClassName());
		assertEquals(1, finished.getIntExtra("ROUND", 0));
		assertEquals(3000, finished.getIntExtra("SC_TOTAL", 0));
		// The round adds one life: 5 + 1 = 6, and ROUND_LV reports that one life.
		assertEquals(6, finished.getIntExtra("LV_TOTAL", 0));
		assertEquals(1, finished.getIntExtra("ROUND_LV", 0));
		int newWords = finished.getIntExtra("NEW_WD", -1);
		assertTrue(newWords > 0);
		assertEquals(newWords, finished.getIntExtra("ROUND_WD", -1));

		RoundFinishedActivity round = Robolectric.buildActivity(RoundFinishedActivity.class, finished).setup().get();
		View screen = round.getWindow().getDecorView();
		assertEquals(app().getString(R.string.round_finished, 1), text(screen, R.id.tv_info_1));
		// The round screen shows one image for the life it added.
		assertEquals(1, ((LinearLayout) round.findViewById(R.id.lay_life_img)).getChildCount());
		assertEquals(app().getString(R.string.prepare_for_next, 2), text(screen, R.id.tv_info_3));
		// After 5 s the round screen starts round 2 with the carried totals, and round 2 uses
		// COUNTDOWN_DURATIONS[1] as its countdown.
		idle(5000);
		Intent next = nextStarted(round);
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("ROUND", 0));
		assertEquals(3000, next.getIntExtra("SC_TOTAL", 0));
		assertEquals(6, next.getIntExtra("LV_TOTAL", 0));
		assertEquals(newWords, next.getIntExtra("NEW_WD", -1));
		assertEquals(AppConfig.COUNTDOWN_DURATIONS[1], startGame(next).get().countDownTotal);
	}

	@Test
	public void pauseButtonAndOverlayPauseAndResumeAndBackEndsTheGame() {
		GameActivity game = startGame(gameIntent(1, 5, 0)).get();
		View overlay = game.findViewById(R.id.lay_game_paused);
		game.findViewById(R.id.lay_pause).performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());

		game.onBackPressed();
		assertEquals(GameOverActivity.class.getName(), nextStarted(game).getComponent().getClassName());
		assertTrue(game.isFinishing());
	}

	/** Pauses the screen, draws its animation's frame, resumes it, and tells whether a new frame is asked for. */
	private static boolean animatesAfterAPause(ActivityController<?> screen) {
		View widget = ((ViewGroup) screen.get().findViewById(R.id.lay_widget)).getChildAt(0);
		screen.pause();
		// Drawing clears the dirty flag, so a dirty widget after resume means the animation asked
		// for another frame.
		widget.draw(new Canvas(Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888)));
		screen.resume();
		return widget.isDirty();
	}

	@Test
	public void roundAndGameOverAnimationsGoOnAfterTheScreenWasPaused() {
		assertTrue(animatesAfterAPause(Robolectric.buildActivity(RoundFinishedActivity.class,
				new Intent(app(), RoundFinishedActivity.class).putExtra("LEVEL_ID", 1)).setup()));
		assertTrue(animatesAfterAPause(Robolectric.buildActivity(GameOverActivity.class,
				new Intent(app(), GameOverActivity.class).putExtra("LEVEL_ID", 1)).setup()));
	}

	private void topScores(int... scores) {
		List<TopScoreData> rows = new ArrayList<TopScoreData>();
		for (int i = 0; i < scores.length; i++) {
			// Ranks are 1-based in list order.
			rows.add(new TopScoreData("user" + i, "nick" + i, scores[i], i + 1));
		}
		db.removeTopScores(1);
		// Replaces level 1's stored list with the given rows.
		db.updateTopScores(1, rows, "me", "Me");
	}

	/** Loses the last life with the given total and returns the game over screen's list rows. */
	private List<String> loseLastLife(int score) {
		// One life and a wrong answer end the game at once with the given score.
		GameActivity game = startGame(gameIntent(1, 1, score)).get();
		answer(game, false).performClick();
		Intent over = nextStarted(game);
		assertEquals(GameOverActivity.class.getName(), over.getComponent().getClassName());
		GameOverActivity screen = Robolectric.buildActivity(GameOverActivity.class, over).setup().get();
		ListView lv = (ListView) screen.findViewById(R.id.lvScores);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			// A row reads "rank) name score".
			rows.add(text(row, R.id.tv_name) + " " + text(row, R.id.tv_score));
		}
		screen.findViewById(R.id.b_ok).performClick();
		Intent menu = nextStarted(screen);
		assertEquals(GameMenuActivity.class.getName(), menu.getComponent().getClassName());
		// Returning to the menu carries GM_FIN set to true.
		assertTrue(menu.getBooleanExtra("GM_FIN", false));
		return rows;
	}

	private int bestScore() {
		Cursor c = db.getLevelsCursor(1);
		c.moveToFirst();
		int score = c.getInt(c.getColumnIndex("SCORE"));
		c.close();
		return score;
	}

	@Test
	public void lastLifeLostEndsTheGameSavesTheBestScoreAndPutsItInTheTopFive() {
		topScores(900, 400, 100);
		List<String> rows = loseLastLife(500);
		assertEquals(500, bestScore());
		// 500 falls between 900 and 400, so the player shows at rank 2 and those below move down
		// one place.
		assertEquals(Arrays.asList("1) nick0 900", "2) Player (you) 500", "3) nick1 400", "4) nick2 100"), rows);

		// a lower score keeps the best score and the stored list
		loseLastLife(300);
		assertEquals(500, bestScore());
	}

	@Test
	public void scoreOutsideTheTopFiveIsListedBetweenSeparators() {
		topScores(900, 800, 700, 600, 550, 520);
		List<String> rows = loseLastLife(500);
		// 500 is below the fifth score of 550, so only five rows are listed and the player follows
		// between separator rows with "--" as rank.
		assertEquals(Arrays.asList("1) nick0 900", "2) nick1 800", "3) nick2 700", "4) nick3 600", "5) nick4 550",
				"-- ---- ---", "-- Player (you) 500", "-- ----- ---"), rows);
	}
}
