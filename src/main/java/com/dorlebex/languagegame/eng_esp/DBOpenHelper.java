package com.dorlebex.languagegame.eng_esp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;
import java.util.List;

/**
 * Holds the database and the tables for levels, words and top scores. A single instance is shared
 * through getInst and releaseDBOH, which count references.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	// Database constants
    public static final int DATABASE_VERSION = 1;
    public static final String DB_NAME = "GAME_DB";
 
    // Names of the tables
    public static final String TABLE_LEVELS = "LEVELS";
    public static final String TABLE_WORDS = "WORDS";
    public static final String TABLE_TOPSCORE = "TOP";

    // Primary table fields
    public static final String KEY_LEVEL_ID = "L_ID";
    public static final String KEY_LEVEL_UNLOCKED = "UNLOCKED";
    public static final String KEY_LEVEL_SCORE = "SCORE";
    public static final String KEY_LEVEL_RANK = "RANK";
    public static final String KEY_SCORE_SUBMIT_PENDING = "PSUB";
    public static final String KEY_LEARNED_WORDS = "LEARNED";
    public static final String KEY_LEVEL_TITLE = "TITLE";

    // Secondary table fields
    public static final String KEY_WORD_ID = "W_ID";
    public static final String KEY_UPDATE_DATE = "W_DATE";
    public static final String KEY_UPDATE_TODAY = "W_DAY";
    public static final String KEY_LAST_VIEW = "LAST";
    public static final String KEY_WORD_MEMORIZED = "MEM";
    public static final String KEY_WORD_ORIGINAL = "ORIG";
    public static final String KEY_WORD_TRANSLATION = "TRANS";
    
    // Secondary table fields for topscore table
    public static final String KEY_TOP_ID = "T_ID";
    public static final String KEY_TOP_USER_NAME = "UNAME";
    public static final String KEY_TOP_NICK_NAME = "NICK";
    public static final String KEY_TOP_SCORE = "T_SCORE";
    public static final String KEY_TOP_RANK = "T_RANK";
    public static final String KEY_TOP_IS_SELF = "SELF";

    /**
     * Percentages are stored as integers scaled by this factor. For example, 80.0 is stored as
     * 80000 and 1.0 as 1000.
     */
    private static final float PC_MULTIPLIER = 1000.0f;

    //Levels table creation statement
    private static final String DB_TABLE_CREATE_LEVELS =
      "CREATE TABLE " + TABLE_LEVELS + " ( " + KEY_LEVEL_ID +			" INTEGER PRIMARY KEY, " +
                                               KEY_LEVEL_UNLOCKED +		" INTEGER NOT NULL DEFAULT '0', " +
                                               KEY_LEVEL_SCORE +		" INTEGER  NOT NULL DEFAULT '0', " +
                                               KEY_LEVEL_RANK +			" INTEGER  NOT NULL DEFAULT '0', " +
                                               KEY_SCORE_SUBMIT_PENDING + 	" INTEGER  NOT NULL DEFAULT '0', " +
                                               KEY_LEARNED_WORDS +		" INTEGER NOT NULL DEFAULT '0', " +
                                               KEY_LEVEL_TITLE +		" TEXT " +
                                         		" );";
   
    //Words table creation statement 
    private static final String DB_TABLE_CREATE_WORDS =
        "CREATE TABLE " + TABLE_WORDS + " ( " + KEY_WORD_ID +			" INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		                                        KEY_LEVEL_ID +		" INTEGER, " +
                                                    KEY_WORD_MEMORIZED + " INTEGER NOT NULL DEFAULT '0', " +
                                                    KEY_LAST_VIEW +		" INTEGER  NOT NULL DEFAULT '0', " +
                                                    KEY_UPDATE_DATE +	" INTEGER NOT NULL DEFAULT '0', " +
                                                    KEY_UPDATE_TODAY +	" INTEGER NOT NULL DEFAULT '0', " +
                                                    KEY_WORD_ORIGINAL +    " TEXT, " +
                                                    KEY_WORD_TRANSLATION + " TEXT " +
                                        		" );";
    
    //Topscores table creation statement 
    private static final String DB_TABLE_CREATE_TOPSCORE =
      "CREATE TABLE " + TABLE_TOPSCORE + " ( " + KEY_TOP_ID +	    " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		                                       KEY_LEVEL_ID +	    " INTEGER, " +
                                                   KEY_TOP_RANK +	    " INTEGER, " +
                                                   KEY_TOP_SCORE +	    " INTEGER, " +
                                                   KEY_TOP_IS_SELF +	" INTEGER, " +
                                                   KEY_TOP_NICK_NAME +  " TEXT, " +
                                                   KEY_TOP_USER_NAME +  " TEXT " +
                                        		" );";
    
    /**
     * The static database and instance are shared by every caller of getInst. Each getInst must be
     * matched by one releaseDBOH.
     */
    private static SQLiteDatabase  db = null;
    private static int refCount = 0;
    private static DBOpenHelper inst = null;
    
    public static DBOpenHelper getInst(Context context) {
    	// A new helper and writable database are created only when no references are held, which
    	// covers both the first call and a call after a full release.
    	if( refCount <= 0 ) {
    		inst = new DBOpenHelper(context);
    		db = inst.getWritableDatabase();
    	}

    	refCount++;
    	return inst;
    }
    
    public void releaseDBOH() {
    	refCount--;
    	// The database is closed only when the last holder releases it. Calling releaseDBOH more
    	// times than getInst drives the count negative.
    	if( refCount <= 0 ) {
    		close();
    	}
    }
    
    private DBOpenHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_TABLE_CREATE_LEVELS);
        db.execSQL(DB_TABLE_CREATE_WORDS);
        db.execSQL(DB_TABLE_CREATE_TOPSCORE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * startTx and completeTx must be used as a pair. completeTx always marks the transaction
     * successful, so there is no path that rolls it back.
     */
    public void startTx() {
    	db.beginTransaction();
    }
    
    public void completeTx() {
    	db.setTransactionSuccessful();
    	db.endTransaction();
    }
    
    //--------------------------------------------------------
    // Level table functions
    //--------------------------------------------------------

    public Cursor getLevelsCursor() {
    	String select = "Select * from " + TABLE_LEVELS + " ORDER BY " + KEY_LEVEL_ID + " ASC";
        Cursor c = db.rawQuery(select, null);
        return c;
    }

    public Cursor getLevelsCursor(int id) {
    	String select = "Select * from " + TABLE_LEVELS +
    			" WHERE " + KEY_LEVEL_ID + "=? ";
        Cursor c = db.rawQuery(select, new String[]{ String.valueOf(id) });
        return c;
    }

    public Cursor getLevelsCursorUnlocked() {
    	String select = "Select * from " + TABLE_LEVELS +
                		" WHERE " + KEY_LEVEL_UNLOCKED + "=?" + " ORDER BY " + KEY_LEVEL_ID + " ASC"; 

    	// Unlocked levels are stored as 1 by setLevelUnlocked and addLevel.
    	Cursor c = db.rawQuery(select, new String[]{ String.valueOf(1) });
        return c;
    }

    public int setLevelUnlocked(int id) {
        ContentValues upd = new ContentValues();
        upd.put(KEY_LEVEL_UNLOCKED, 1);

        return db.update(TABLE_LEVELS, upd, KEY_LEVEL_ID + "=?", new String[]{ String.valueOf(id) });
    }

    public void setAllLevelsUnlocked() {
        ContentValues upd = new ContentValues();
        upd.put(KEY_LEVEL_UNLOCKED, 1);

        db.update(TABLE_LEVELS, upd, null, null);
    }
    
    /**
     * Updates the score for the specified level, marks flag for pending submission.
     * @param id Level id
     * @param score New score to store for the specified level
     */
    public void updateLevelTopScore(int id, int score) {
        ContentValues upd = new ContentValues();
        upd.put(KEY_LEVEL_SCORE, score);
        // Any new score marks the level for submission. The mark stays until
        // clearPendingScoreSubmit sets it back to 0.
        upd.put(KEY_SCORE_SUBMIT_PENDING, 1);

        db.update(TABLE_LEVELS, upd, KEY_LEVEL_ID + "=?", new String[]{ String.valueOf(id) });
    }

    /**
     * Removes the pending score submission flag from the database for the specified level.
     * @param id Level id
     */
    public void clearPendingScoreSubmit(int id) {
        ContentValues upd = new ContentValues();
        upd.put(KEY_SCORE_SUBMIT_PENDING, 0);

        db.update(TABLE_LEVELS, upd, KEY_LEVEL_ID + "=?", new String[]{ String.valueOf(id) });
    }

    /**
     * Updates the self's rank for the specified level
     * @param id Level id
     * @param rank Updated rank to be stored
     */
    public void updateRank(int id, int rank) {
        ContentValues upd = new ContentValues();
        upd.put(KEY_LEVEL_RANK, rank);

        db.update(TABLE_LEVELS, upd, KEY_LEVEL_ID + "=?", new String[]{ String.valueOf(id) });
    }

    /**
     * Use to get the number of words learned within the specified level (learned percentage >= 80)
     * @param level Level id
     * @return Number of words learned for the specified level
     */
    public int getLearnedCount(int level) {
    	// The count comes from the number of cursor rows, so every matching row is read. The
    	// threshold passed is the scaled value pcToInt(80) = 80000.
    	String select = "Select 1 from " + TABLE_WORDS +
    					" WHERE " + KEY_LEVEL_ID + "=? AND " + KEY_WORD_MEMORIZED + ">=?" ;
    	Cursor c = db.rawQuery(select, new String[]{ String.valueOf(level), String.valueOf(DBOpenHelper.pcToInt(80.0f)) });
        int ret = c.getCount();
        c.close();
        return ret;
    }

    public int getLearnedCount() {
    	String select = "Select 1 from " + TABLE_WORDS +
    					" WHERE " + KEY_WORD_MEMORIZED + ">=?" ;
    	Cursor c = db.rawQuery(select, new String[]{ String.valueOf(DBOpenHelper.pcToInt(80.0f)) });
        int ret = c.getCount();
        c.close();
        return ret;
    }

    /**
     * Adds a level to the database
     * @param idx Level id
     * @param title Level title
     * @param isUnlocked Whether the level starts unlocked
     * @return Row id of the inserted level
     */
    public long addLevel( int idx, String title, boolean isUnlocked ) {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(DBOpenHelper.KEY_LEVEL_ID, idx);
        initialValues.put(DBOpenHelper.KEY_LEVEL_TITLE, title);
        initialValues.put(DBOpenHelper.KEY_LEVEL_UNLOCKED, (isUnlocked ? 1 : 0));

        return db.insert(TABLE_LEVELS, null, initialValues);
    }
    
    /**
     * Clears all records both in levels and words tables.
     */
    public void clearWordsDb() {
        // Only the level and word tables are cleared. Rows in the top score table remain.
        db.delete(TABLE_LEVELS, null, null);
        db.delete(TABLE_WORDS, null, null);
    }

	//--------------------------------------------------------
    // Words table interface
    //--------------------------------------------------------

    public Cursor getFullWordsCursor() {
    	String select = "Select * from " + TABLE_WORDS +
                		" ORDER BY " + KEY_WORD_MEMORIZED + " ASC";
    	Cursor c = db.rawQuery(select, null);
        return c;
    }

    public Cursor getWordsById(int wordId) {
    	String select = "Select * from " + TABLE_WORDS +
        		" WHERE " + KEY_WORD_ID + "=? ";

    	Cursor c = db.rawQuery(select, new String[]{ String.valueOf(wordId) });
        return c;
    }

    public Cursor getWordsByLevel(int levelId) {
    	String select = "Select * from " + TABLE_WORDS +
        		" WHERE " + KEY_LEVEL_ID + "=? ";

    	Cursor c = db.rawQuery(select, new String[]{ String.valueOf(levelId) });
        return c;
    }

    /** 
     * Returns words cursor per level
     * @param levelId Level id
     * @param lastView Number of last words reviewed for the specified level
     * @return Cursor for the requested words group
     */
    public Cursor getWordsCursor(int levelId, int lastView) {
    	String select = "Select * from " + TABLE_WORDS +
                		" WHERE " + KEY_LEVEL_ID + "=? AND " + KEY_LAST_VIEW + "<? " + " ORDER BY " + KEY_WORD_MEMORIZED + " ASC"; 

    	Cursor c = db.rawQuery(select, new String[]{ String.valueOf(levelId), String.valueOf(lastView) });
        return c;
    }

    /**
     * Adds word item to the words table
     * @param level Level id
     * @param orig Original word
     * @param translation Word translation
     * @return Row id of the inserted word
     */
    public long addWord( int level, String orig, String translation ) {
    	ContentValues initialValues = new ContentValues();
        initialValues.put(DBOpenHelper.KEY_LEVEL_ID, level);
        initialValues.put(DBOpenHelper.KEY_WORD_ORIGINAL, orig);
        initialValues.put(DBOpenHelper.KEY_WORD_TRANSLATION, translation);

        return db.insert(TABLE_WORDS, null, initialValues);
    }

    /**
     * Updates word index in the last played game
     * @param id Word id
     * @param idx Word index
     */
    public void updateWordViewIndex(int id, int idx) {
        ContentValues upd = new ContentValues();
        upd.put(KEY_LAST_VIEW, idx);

        db.update(TABLE_WORDS, upd, KEY_WORD_ID + "=?", new String[]{ String.valueOf(id) });
    }

    /**
     * Updates word's memorized percentage
     * @param id
     * @param memorized
     */
    public void updateWordMemorized(int id, float memorized) {
        ContentValues upd = new ContentValues();
        // The memorized value is stored scaled. For example, 45.5 is stored as 45500.
        upd.put(KEY_WORD_MEMORIZED, pcToInt(memorized));

        db.update(TABLE_WORDS, upd, KEY_WORD_ID + "=?", new String[]{ String.valueOf(id) });
    }

    public static int pcToInt(float pc) {
    	// The value is rounded to the nearest integer, so precision finer than 0.001 percent is
    	// lost.
    	return Math.round(pc * PC_MULTIPLIER);
    }
    
    /**
     * This reverses pcToInt. For example, 80000 becomes 80.0.
     */
    public static final float intToPc(int value) {
    	return value / PC_MULTIPLIER;
    }

    /**
     * Updates word description
     * @param wordId
     * @param word
     * @param trans
     */
    public void updateWordDb(int wordId, String word, String trans) {
        ContentValues upd = new ContentValues();
        upd.put(KEY_WORD_ORIGINAL, word);
        upd.put(KEY_WORD_TRANSLATION, trans);

        db.update(TABLE_WORDS, upd, KEY_WORD_ID + "=?", new String[]{ String.valueOf(wordId) });
    }
    
    /**
     * Updates word's last memorized date for word recall
     * @param id Word id
     * @param date Current system date
     * @param val "Today" value
     */
    public void updateWordMemorizedDate(int id, int date, int val) {
        ContentValues upd = new ContentValues();
        upd.put(KEY_UPDATE_TODAY, val);
        upd.put(KEY_UPDATE_DATE, date);

        db.update(TABLE_WORDS, upd, KEY_WORD_ID + "=?", new String[]{ String.valueOf(id) });
    }
    
    /**
     * Counts words below 1 percent, stored as less than 1000, that are also under the lastView
     * index.
     */
    public int getWordCountZero(int level, int lastView) {
    	String select = "Select 1 from " + TABLE_WORDS +
    					" WHERE " + KEY_LEVEL_ID + "=? AND " + KEY_WORD_MEMORIZED + "<? AND " + KEY_LAST_VIEW + "<?" ;
    	Cursor c = db.rawQuery(select, new String[]{ String.valueOf(level), String.valueOf(pcToInt(1.0f)), String.valueOf(lastView) });
        int ret = c.getCount();
        c.close();
        return ret;
    }

    /**
     * Counts words from 1 percent up to but not including 80 percent, stored as 1000 to 79999.
     * Together with the zero and learned counts, this covers every word under lastView exactly
     * once.
     */
    public int getWordCountLearning(int level, int lastView) {
    	String select = "Select 1 from " + TABLE_WORDS +
    					" WHERE " + KEY_LEVEL_ID + "=? AND " + KEY_WORD_MEMORIZED + "<? AND " + KEY_WORD_MEMORIZED + ">=? AND " + KEY_LAST_VIEW + "<?" ;
    	Cursor c = db.rawQuery(select, new String[]{ String.valueOf(level), String.valueOf(pcToInt(80.0f)), String.valueOf(pcToInt(1.0f)), String.valueOf(lastView) });
        int ret = c.getCount();
        c.close();
        return ret;
    }

    public int getWordCountLearned(int level, int lastView) {
    	String select = "Select 1 from " + TABLE_WORDS +
    					" WHERE " + KEY_LEVEL_ID + "=? AND " + KEY_WORD_MEMORIZED + ">=? AND " + KEY_LAST_VIEW + "<?" ;
    	Cursor c = db.rawQuery(select, new String[]{ String.valueOf(level), String.valueOf(pcToInt(80.0f)), String.valueOf(lastView) });
        int ret = c.getCount();
        c.close();
        return ret;
    }

    /** 
     * Returns number of words in a level
     * @param level Level id
     * @return Total number of words for a given level
     */
    public int getWordCount(int level) {
    	String select = "Select 1 from " + TABLE_WORDS +
                		" WHERE " + KEY_LEVEL_ID + "=? ";

    	Cursor c = db.rawQuery(select, new String[]{ String.valueOf(level) });
        int ret = c.getCount();
        c.close();
        return ret;
    }

    /**
     * Returns total number of words in the DB.
     * 
     * @return Total number of words in the DB
     */
    public int getWordCountTotal() {
    	String select = "Select 1 from " + TABLE_WORDS;
    	Cursor c = db.rawQuery(select, null);
        int ret = c.getCount();
        c.close();
        return ret;
    }

    /**
     * Deletes the word with the given id from the database
     */
    public void deleteWordById(int wordId) {
        db.delete(TABLE_WORDS, KEY_WORD_ID + "=?", new String[]{ String.valueOf(wordId) });
    }

    public void clearMemorizedData() {
        ContentValues upd = new ContentValues();
        upd.put(KEY_WORD_MEMORIZED, 0);
        db.update(TABLE_WORDS, upd, null, null);
    }

    //--------------------------------------------------------
    // Topscore table functions
    //--------------------------------------------------------
    
    /**
     * Gets level's top scores from the DB
     * 
     * @param id Level id
     * @return The top scores cursor
     */
    public Cursor getTopScoresCursor(int id) {
    	// Rows are ordered by insertion id, so the list comes back in the same order it was
    	// written by updateTopScores.
    	String select = "Select * from " + TABLE_TOPSCORE + " WHERE " + KEY_LEVEL_ID + "=? ORDER BY " + KEY_TOP_ID + " ASC"; 

    	Cursor c = db.rawQuery(select, new String[]{ String.valueOf(id) });
        return c;
    }

    /** 
     * Fills level's top scores table
     * @param level Level id
     * @param data List of top scores to update
     * @param my_name Generated local user name
     * @param nick_name User nickname
     * @return Self rank from the list, -1 if the user is not in the list
     */
    public int updateTopScores(int level, List<TopScoreData> data, String my_name, String nick_name) {
    	// Rows are appended, not replaced, so existing rows for the level should be removed first
    	// to avoid duplicates. All inserts share one transaction.
    	TopScoreData t;
        int ret = -1;
        
		ContentValues initialValues = new ContentValues();

		startTx();
		
		for( Iterator<TopScoreData> it = data.iterator(); it.hasNext(); ) {
            t = it.next();
	    	initialValues.clear();
	    	initialValues.put(KEY_LEVEL_ID, level);
	    	initialValues.put(KEY_TOP_USER_NAME, t.userName);
	    	initialValues.put(KEY_TOP_SCORE, t.score);
	    	initialValues.put(KEY_TOP_RANK, t.rank);
            // The local user is matched by exact user name. Their row stores the local nickname
            // instead of the one in the list and is flagged as self. If the name appears more than
            // once, the last rank wins.
            int self = ((t.userName.compareTo(my_name) == 0) ? 1 : 0);
            if( self == 1 ) {
                ret = t.rank;
                initialValues.put(KEY_TOP_NICK_NAME, nick_name);
            }
            else {
    	    	initialValues.put(KEY_TOP_NICK_NAME, t.nickName);
            }
	    	initialValues.put(KEY_TOP_IS_SELF, self);
	    	db.insert(TABLE_TOPSCORE, null, initialValues);
		}
		completeTx();

        return ret;
    }

    /**
     * Clears previous top scores from DB
     */
    public void removeTopScores(long level) {
        db.delete(TABLE_TOPSCORE, KEY_LEVEL_ID + "=?", new String[]{ String.valueOf(level) });
    }

    /**
     * Clears previous local scores from DB
     */
    public void removeLocalScores(int level, String uname) {
        db.delete(TABLE_TOPSCORE, KEY_LEVEL_ID + "=? AND " + KEY_TOP_USER_NAME + "=?", new String[]{ String.valueOf(level), uname });
        // Also removes rows for this level whose rank is 0 or negative.
        db.delete(TABLE_TOPSCORE, KEY_LEVEL_ID + "=? AND " + KEY_TOP_RANK + "<=?", new String[]{ String.valueOf(level), String.valueOf(0) });
    }

    /**
     * Updates nickname for the user's top scores in the database
     * @param uname Generated user name 
     * @param nick User nickname
     */
    public void updateTopscoreNickname(String uname, String nick) {
        ContentValues upd = new ContentValues();
        upd.put(KEY_TOP_NICK_NAME, nick);

        db.update(TABLE_TOPSCORE, upd, KEY_TOP_USER_NAME + "=?", new String[]{ uname });
    }
}
