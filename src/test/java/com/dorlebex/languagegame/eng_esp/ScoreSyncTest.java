/*
 * Tests the score sync (TaskScoreoidSync) against a local score server. Each test first plays
 * level 1 offline to set a best score and then starts LocalGameServer. It may post rival players
 * straight to the server. It then opens the menu or the game-over screen and runs the queued
 * tasks, so the sync registers the player, submits the score, and fetches the rank and top list.
 * Results are read back from preferences, from DBOpenHelper's tables, from the screens and from
 * the broadcast each sync step sends. The @After method stops whatever server the field still
 * holds.
 */
package com.dorlebex.languagegame.eng_esp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import server.LocalGameServer;

public class ScoreSyncTest extends GameTestBase {

	/**
	 * Set by playLevelOffline. A test that stops it itself sets it to null, so that stopServer
	 * does not stop it a second time.
	 */
	private LocalGameServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Posts to the stand-in score server as another player's app would. */
	private static String post(String method, String... keyValues) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://api.scoreoid.com/v1/" + method).openConnection();
		con.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		// keyValues alternate key and value, so ("username", "rival-1") gives "username=rival-1".
		// Only values are URL-encoded, and an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		try (OutputStream os = con.getOutputStream()) {
			os.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response completes the request, and its body comes back as text, such as
		// getBestScores' JSON array.
		return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Registers a player and gives it a score at difficulty 1, which the tests read back as level
	 * 1's board.
	 */
	private static void rival(String user, String nick, int score) throws Exception {
		post("createPlayer", "username", user, "first_name", nick);
		post("createScore", "username", user, "difficulty", "1", "score", String.valueOf(score));
	}

	private static GameMenuActivity openMenu() {
		return Robolectric.buildActivity(GameMenuActivity.class).setup().get();
	}

	/** Fills the database while the server is down, then plays level 1 to the given best score. */
	private void playLevelOffline(int score) throws Exception {
		// Runs the first start's tasks with no server up, so registration cannot succeed and
		// U_NAME stays empty.
		openMenu();
		runTasks();
		assertEquals("", app().pref.getString("U_NAME", ""));
		DBOpenHelper db = DBOpenHelper.getInst(app());
		// The best score goes straight into the database before the server starts, so the next
		// menu start has a score waiting to submit.
		db.updateLevelTopScore(1, score);
		db.releaseDBOH();
		server = new LocalGameServer();
	}

	private static List<String> topRows() {
		DBOpenHelper db = DBOpenHelper.getInst(app());
		Cursor c = db.getTopScoresCursor(1);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			String user = c.getString(c.getColumnIndex("UNAME"));
			// Each row becomes "user nick score rank self". The app's own generated user name is
			// shown as "me", so the expected lists do not depend on it.
			rows.add((user.equals(app().userName) ? "me" : user) + " " + c.getString(c.getColumnIndex("NICK")) + " "
					+ c.getInt(c.getColumnIndex("T_SCORE")) + " " + c.getInt(c.getColumnIndex("T_RANK")) + " " + c.getInt(c.getColumnIndex("SELF")));
		}
		c.close();
		db.releaseDBOH();
		return rows;
	}

	private static int levelValue(String column) {
		DBOpenHelper db = DBOpenHelper.getInst(app());
		Cursor c = db.getLevelsCursor(1);
		// Reads only the first row, which must exist for level 1.
		c.moveToFirst();
		int value = c.getInt(c.getColumnIndex(column));
		c.close();
		db.releaseDBOH();
		return value;
	}

	/** Records the results of the sync's steps (submit, rank, top list) as they are broadcast. */
	private static List<String> stepResults() {
		final List<String> results = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { TaskScoreoidSync.B_C_SCOREOID_SUBMIT_SUCCESS, TaskScoreoidSync.B_C_SCOREOID_SUBMIT_FAILED,
				TaskScoreoidSync.B_C_SCOREOID_RANK_SUCCESS, TaskScoreoidSync.B_C_SCOREOID_RANK_FAILED,
				TaskScoreoidSync.B_C_SCOREOID_TOPSCORES_SUCCESS, TaskScoreoidSync.B_C_SCOREOID_TOPSCORES_FAILED }) {
			filter.addAction(action);
		}
		app().lbm.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the part after the shared action prefix, so the rank failure action
				// becomes "RANK_FAILED".
				results.add(intent.getAction().replace("com.dorlebex.languagegame.eng_esp.B_C_SCOREOID_", ""));
			}
		}, filter);
		// The receiver stays registered and the list fills as tasks run, so this must be called
		// before the sync starts.
		return results;
	}

	@Test
	public void firstSyncOfAPlayedLevelRegistersSubmitsAndSavesRankAndTopList() throws Exception {
		playLevelOffline(700);
		rival("rival-1", "Rival", 900);

		GameMenuActivity menu = openMenu();
		View banner = menu.findViewById(R.id.lay_scoreinfo);
		// Right after setup the banner shows progress. It switches to updated only once runTasks
		// has let the sync finish.
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(app().getString(R.string.info_score_progress), text(banner, R.id.tv_score));
		runTasks();
		assertEquals(app().getString(R.string.info_score_updated), text(banner, R.id.tv_score));

		assertFalse(app().userName.isEmpty());
		assertEquals(app().userName, app().pref.getString("U_NAME", ""));
		// PSUB 0 means no score is left pending for level 1. RANK is 2 because the rival's 900
		// beats 700.
		assertEquals(0, levelValue("PSUB"));
		assertEquals(2, levelValue("RANK"));
		// SELF is 1 only on the player's own row, which carries the default nickname "Player".
		assertEquals(Arrays.asList("rival-1 Rival 900 1 0", "me Player 700 2 1"), topRows());
		ListView lv = (ListView) menu.findViewById(R.id.lvMainMenu);
		String row = text(lv.getAdapter().getView(0, null, lv), R.id.tv_info);
		assertTrue(row, row.contains("Rank: 2") && row.contains("Score: 700"));

		// the next sync has no score waiting, which is no failed submit
		List<String> steps = stepResults();
		openMenu();
		runTasks();
		assertEquals(Arrays.asList("SUBMIT_SUCCESS", "RANK_SUCCESS", "TOPSCORES_SUCCESS"), steps);
	}

	@Test
	public void stepThatTheServerAnswersWithAnErrorStatusLeavesTheNextStepsWorking() throws Exception {
		playLevelOffline(500);
		server.stop();
		server = null;
		// a score server that fails the rank request with status 500
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		failing.createContext("/v1/", ex -> {
			String method = ex.getRequestURI().getPath();
			// getBestScores needs a JSON array (empty here), and every other method gets an object
			// with success OK.
			byte[] body = (method.endsWith("getBestScores") ? "[]" : "{\"success\":\"OK\"}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(method.endsWith("getPlayerRank") ? 500 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		failing.start();
		try {
			List<String> steps = stepResults();
			openMenu();
			runTasks();
			// The rank failure is broadcast, and the top-list step still runs after it.
			assertEquals(Arrays.asList("SUBMIT_SUCCESS", "RANK_FAILED", "TOPSCORES_SUCCESS"), steps);
		}
		finally {
			failing.stop(0);
		}
	}

	@Test
	public void ownRowOutsideTheTopFiveIsAppendedBetweenSeparators() throws Exception {
		playLevelOffline(300);
		for (int i = 1; i <= 5; i++) {
			// For i = 1 to 5 the rivals score 900, 800, 700, 600 and 500, all above the player's
			// 300, which puts the player sixth.
			rival("rival-" + i, "Rival" + i, 1000 - i * 100);
		}
		openMenu();
		runTasks();
		// Below the top five, the player's own row sits between two separator rows with score and
		// rank -1. Their user fields differ, "----" and "-----".
		assertEquals(Arrays.asList("rival-1 Rival1 900 1 0", "rival-2 Rival2 800 2 0", "rival-3 Rival3 700 3 0",
				"rival-4 Rival4 600 4 0", "rival-5 Rival5 500 5 0", "---- -------- -1 -1 0", "me Player 300 6 1",
				"----- -------- -1 -1 0"), topRows());
		assertEquals(7, app().pref.getInt("PREF_SCORE_INDEX", 0));
	}

	@Test
	public void gameOverSyncsItsLevelAndRefreshesItsBannerAndList() throws Exception {
		playLevelOffline(600);
		rival("rival-1", "Rival", 800);
		// Opens the game-over screen for level 1 with a total of 600; its sync for that level runs
		// in runTasks.
		Intent intent = new Intent(app(), GameOverActivity.class).putExtra("LEVEL_ID", 1).putExtra("SC_TOTAL", 600);
		GameOverActivity over = Robolectric.buildActivity(GameOverActivity.class, intent).setup().get();
		View banner = over.findViewById(R.id.lay_scoreinfo);
		runTasks();

		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(app().getString(R.string.info_score_updated), text(banner, R.id.tv_score));
		ListView lv = (ListView) over.findViewById(R.id.lvScores);
		// Two rows: the rival at 800 first and the player second, marked "(you)".
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("2) Player (you)", text(lv.getAdapter().getView(1, null, lv), R.id.tv_name));
	}

	@Test
	public void changedNicknameReachesTheServer() throws Exception {
		playLevelOffline(400);
		openMenu();
		runTasks();
		assertFalse(app().userName.isEmpty());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((android.widget.EditText) settings.findViewById(R.id.ed_nickname)).setText("Maria");
		settings.findViewById(R.id.b_ok).performClick();
		assertTrue(app().pref.getBoolean("ED_NICK", false));
		runTasks();

		assertFalse(app().pref.getBoolean("ED_NICK", true));
		// Reads the board from the server itself. The player is first because its 400 is the only
		// score.
		JSONArray best = new JSONArray(post("getBestScores", "difficulty", "1", "limit", "5"));
		assertEquals("Maria", best.getJSONObject(0).getJSONObject("Player").getString("first_name"));
	}

	@Test
	public void syncWithoutNetworkEndsInAnErrorAndMarksTheUpdatePending() throws Exception {
		playLevelOffline(500);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the sync broadcasts its end once, with IS_ERROR true.
		shadowOf(cm).setActiveNetworkInfo(null);
		final List<Boolean> ends = new ArrayList<Boolean>();
		app().lbm.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ends.add(intent.getBooleanExtra("IS_ERROR", false));
			}
		}, new IntentFilter(TaskScoreoidSync.B_C_SCOREOID_END));

		GameMenuActivity menu = openMenu();
		runTasks();
		assertEquals(Arrays.asList(true), ends);
		// P_UPD stays set and PSUB stays 1, so the score waits for a later sync.
		assertTrue(app().pref.getBoolean("P_UPD", false));
		assertEquals(1, levelValue("PSUB"));
		assertEquals(app().getString(R.string.info_score_error), text(menu.findViewById(R.id.lay_scoreinfo), R.id.tv_score));
	}

	@Test
	public void registrationRefusedByTheServerIsRetriedOnTheNextSync() throws Exception {
		playLevelOffline(500);
		// another player already has the default nickname
		rival("rival-1", app().nickName, 900);
		openMenu();
		runTasks();
		assertEquals("", app().pref.getString("U_NAME", ""));
		assertTrue(app().pref.getBoolean("P_UPD", false));

		// With a free nickname, the next sync registers the player, submits the waiting score and
		// clears P_UPD.
		app().nickName = "Maria";
		openMenu();
		runTasks();
		assertFalse(app().pref.getString("U_NAME", "").isEmpty());
		assertEquals(0, levelValue("PSUB"));
		assertFalse(app().pref.getBoolean("P_UPD", true));
	}
}
