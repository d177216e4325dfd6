/*
 * Rebuilds the word database on a background thread from raw text resources, one level per
 * resource, and reports the start and the outcome through local broadcasts. doInBackground clears
 * the word tables and opens one transaction around all levels. For each level it adds the level
 * row, passing true for the last argument only for the first level, then adds the words parsed
 * from that level's file. The empty publishProgress call makes onProgressUpdate mark the app as
 * initializing on the UI thread. onPostExecute stores the result flags in preferences and sends
 * either the failed or the success broadcast.
 */
package com.dorlebex.languagegame.eng_esp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class TaskInitDatabase extends AsyncTask<Context, Void, Void> {

	public static String B_C_DB_INIT_STARTED		= "com.dorlebex.languagegame.eng_esp.B_C_DB_INIT_STARTED";
	public static String B_C_DB_INIT_FAILED			= "com.dorlebex.languagegame.eng_esp.B_C_DB_INIT_FAILED";
	public static String B_C_DB_INIT_SUCCESS		= "com.dorlebex.languagegame.eng_esp.B_C_DB_INIT_SUCCESS";
	
	private LanguageGameApp app;

	private boolean isError = false;
	private String errStr = "Error: data import error";
	
	@Override
	protected Void doInBackground(Context... params) {
		
		// params must hold at least one Context whose application context is a LanguageGameApp; it
		// is kept in a field because the UI-thread callbacks use it too.
		app = (LanguageGameApp) params[0].getApplicationContext();
		publishProgress();
		
		DBOpenHelper dbo = DBOpenHelper.getInst(app);
		//---------------------- DB Initialize -----------------------//
		dbo.clearWordsDb();
		// The transaction opens after the clear and completes once after the loop, so the inserts
		// of every level share it, including those of a level whose file failed partway.
		dbo.startTx();
		
		//-- go thru all resource files
		for (int i = 0; i < AppConfig.DB_FILE_RESOURCES.length; i++)
		{
			try {
				// Level ids are 1-based: resource index 0 becomes level 1. The title is read with
				// the same index, so a missing title throws here and is handled like a read error
				// for that level.
				dbo.addLevel(i+1, AppConfig.DB_LEVEL_TITLES[i], (i == 0));
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						app.getResources().openRawResource(AppConfig.DB_FILE_RESOURCES[i]), "UTF-8"));
				
				String line;
				// Lines up to a line reading "[data]" in any case are skipped. After it, every
				// line not starting with # is read as an entry.
				boolean isDataSection = false;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					
					if (isDataSection && !line.startsWith("#")) {
						// Entries have the form "keys;;translation", and Pattern.quote makes ";;"
						// match literally. For example, "cat, kitty ;; gato" gives the two parts
						// "cat, kitty " and " gato". A line without ";;", or with two of them,
						// does not give exactly two parts and is skipped.
						String[] res = TextUtils.split(line, Pattern.quote(";;"));
						if (res != null && res.length == 2) {
							String[] inWord = TextUtils.split(res[0].trim(), Pattern.quote(","));
							// Only a comma list of two or more keys is split. In the example
							// above, "cat" and "kitty" are each stored with "gato", while a single
							// key is stored as written.
							if (inWord != null && inWord.length > 1) {
								for (String key : inWord) {
									dbo.addWord(i+1, key.trim(), res[1].trim());
								}
							}
							else {
								dbo.addWord(i+1, res[0].trim(), res[1].trim());
							}
						}
					}
					else if (line.equalsIgnoreCase("[data]")) {
						isDataSection = true;
					}
				}
				reader.close();
			}
			catch (Exception e) {
				// An exception ends only the current level and the loop goes on. errStr keeps the
				// text of the latest exception, falling back to toString when the message is null.
				isError = true;
				if (e.getMessage() != null) errStr = "Error: exception encountered" + "\n" + e.getMessage();
				else errStr = "Error: exception encountered" + "\n" + e.toString();
			}
		}
		dbo.completeTx();
		
		//---------------------- END DB Initialize -----------------------//

		dbo.releaseDBOH();
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		app.isInitDb = true;
		Intent nIntent = new Intent();
		nIntent.setAction(B_C_DB_INIT_STARTED);
		app.lbm.sendBroadcast(nIntent);
		
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		app.isInitDb = false;
		// DB_VER is always written as 1. INIT is true only when no level raised an exception.
		app.ed.putInt("DB_VER", 1);
		app.ed.putBoolean("INIT", !isError);
		// commit writes the preferences synchronously, before either broadcast is sent.
		app.ed.commit();
		
		if (isError) {
			// The message is placed on the app before the failed broadcast, so receivers can read
			// it from there.
			app.errStrInitDb = errStr;
			Intent nIntent = new Intent();
			nIntent.setAction(B_C_DB_INIT_FAILED);
			app.lbm.sendBroadcast(nIntent);
		}
		else {
			app.errStrInitDb = "";
			Intent nIntent = new Intent();
			nIntent.setAction(B_C_DB_INIT_SUCCESS);
			app.lbm.sendBroadcast(nIntent);
		}
		
		super.onPostExecute(result);
	}
	
}
