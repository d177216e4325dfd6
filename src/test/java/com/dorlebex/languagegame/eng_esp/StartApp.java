package com.dorlebex.languagegame.eng_esp;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.LocalGameServer;

/**
 * The start command (mvn -q test -Dtest=StartApp): launches the menu as the launcher would, with
 * the stand-in servers up, lets the first-run database init finish and prints each level row.
 */
public class StartApp extends GameTestBase {

	@Test
	public void start() throws Exception {
		// Up before the menu starts, so the first-run tasks can reach it.
		LocalGameServer server = new LocalGameServer();
		try {
			GameMenuActivity menu = Robolectric.buildActivity(GameMenuActivity.class).setup().get();
			runTasks();
			ListView lv = (ListView) menu.findViewById(R.id.lvMainMenu);
			ListAdapter adapter = lv.getAdapter();
			System.out.println(app().getString(R.string.app_name) + ": " + adapter.getCount() + " levels");
			for (int i = 0; i < adapter.getCount(); i++) {
				android.view.View row = adapter.getView(i, null, lv);
				// Line breaks in the info text are flattened so each level prints on one line.
				System.out.println("* " + text(row, R.id.tv_title).trim() + " [" + text(row, R.id.tv_locked).trim() + "] "
						+ text(row, R.id.tv_info).replace("\n", " ").trim());
			}
		}
		finally {
			server.stop();
		}
	}
}
