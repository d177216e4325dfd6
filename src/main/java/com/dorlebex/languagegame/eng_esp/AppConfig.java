package com.dorlebex.languagegame.eng_esp;

/**
 * Fixed settings of the game: word lists, level titles, intervals and purchase ids.
 */
public final class AppConfig {

	// Word list of each level, level 1 first
	public static final int[] DB_FILE_RESOURCES = { R.raw.level1, R.raw.level2, R.raw.level3,
			R.raw.level4, R.raw.level5, R.raw.level6 };

	/**
	 * Titles follow DB_FILE_RESOURCES index for index, so level n takes its title from index n -
	 * 1.
	 */
	public static final String[] DB_LEVEL_TITLES = { "Basics", "Food and Drink", "Animals",
			"At Home", "Travel", "Body and Health" };

	// Days before the next rating prompt, read at prompt counter 1 to 4
	public static final int[] RATING_DAYS_ELAPSED = { 0, 3, 7, 14, 21 };

	// Days for each entry of the reminder_duration array; its last entry means off
	public static final int[] REMINDER_DAYS = { 1, 2, 3, 7, 0 };

	// Answer time in ms for each round, the last one for every later round
	public static final long[] COUNTDOWN_DURATIONS = { 10000, 9000, 8000, 7000, 6000, 5000 };

	// Index i unlocks level i+1; "level_2to6" unlocks all levels at once
	public static final String[] PURCHASE_LEVEL_SKU = { "level_1", "level_2", "level_3",
			"level_4", "level_5", "level_6" };

	private AppConfig() {
	}
}
