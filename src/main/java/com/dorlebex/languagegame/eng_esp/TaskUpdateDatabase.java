/*
 * Brings the word table in line with the bundled word list resources on a background thread,
 * handling one level per resource. For each level it reads the data lines into parallel word and
 * translation lists. It then updates rows whose word matches case-insensitively, adds the
 * unmatched words and deletes rows no longer listed. A start broadcast goes out through the
 * progress callback before any work. After the background pass, preferences are saved and success
 * or failure is broadcast from the error state that pass recorded.
 */
package com.dorlebex.languagegame.eng_esp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class TaskUpdateDatabase extends AsyncTask <Context, Void, Void> {
	private LanguageGameApp app;
	private String errStr = "Error: data import error";
	private boolean isError = false;
	
    // do work in background
    @Override
    protected Void doInBackground(Context... params)
	{
		app = (LanguageGameApp) params[0].getApplicationContext();
		    	    
        // report start of database init work
        publishProgress();
        
        // The helper serves every level and is released only once, after the loop ends.
        final DBOpenHelper dbo = DBOpenHelper.getInst(app);
        for(int level = 0; level < AppConfig.DB_FILE_RESOURCES.length; level++) {
        
        	// Resource indexes are zero-based and stored levels are one-based, so resource 0 fills
        	// level 1.
        	Cursor cLevel = dbo.getWordsByLevel(level+1);
        	final int idxId = cLevel.getColumnIndex("W_ID");
            final int idxWord = cLevel.getColumnIndex("ORIG");
            
            // read from resource word lists
            BufferedReader reader = null;
            ArrayList<String> strWords = new ArrayList<String>();
            ArrayList<String> strTrans = new ArrayList<String>();
            ArrayList<Boolean> isInDb = new ArrayList<Boolean>();
            try {
            	reader = new BufferedReader(new InputStreamReader(
            			app.getResources().openRawResource(AppConfig.DB_FILE_RESOURCES[level]), "UTF-8"));    
 
            	String line, word;
            	boolean hasData = false;

            	while ((line = reader.readLine()) != null) {
            		line = line.trim();
            		// Everything up to and including the "[data]" marker is skipped, and so is any
            		// later line starting with "#".
            		if (!hasData || (line.startsWith("#"))) {
            			if (line.equalsIgnoreCase("[data]"))
            				hasData = true;
            			continue;
            		}            
            		// line is data
            		String[] vals = TextUtils.split(line, Pattern.quote(";;"));
            		if (vals == null || vals.length != 2)
            			continue;
            		String inWord = vals[0].trim();
            		String[] wordCsv = TextUtils.split(inWord, Pattern.quote(","));
            		// A comma list such as "a, b" becomes two separate entries, "a" and "b", each
            		// with the same translation.
            		if (wordCsv == null || wordCsv.length <= 1) {
            			strWords.add(inWord);
        				strTrans.add(vals[1].trim());
        				isInDb.add(Boolean.valueOf(false));
            			continue;
            		}
            		for (String w : wordCsv) {
            			strWords.add(w.trim());
        				strTrans.add(vals[1].trim());
        				isInDb.add(Boolean.valueOf(false));
            		}
            	}
            	
            	// add/update all words in wordlist to Db
            	for (int i = 0; i < strWords.size(); i++) {
            		boolean isFound = false;
            		// A linear scan of the level's rows for each listed word. On a match the row
            		// is rewritten with the list's spelling and translation, so a change in case
            		// alone still updates it.
            		for (int j = 0; j < cLevel.getCount(); j++) {
            			cLevel.moveToPosition(j);
            			if (cLevel.getString(idxWord).compareToIgnoreCase(strWords.get(i)) == 0) {
            				isFound = true;
            	   			dbo.updateWordDb(cLevel.getInt(idxId), strWords.get(i), strTrans.get(i));
            	   			break;
            			}
            		}
            		if (!isFound)
        	   			dbo.addWord(level+1, strWords.get(i), strTrans.get(i));
            	}
            	
            	// delete any words that are in Db, but not in the word list
            	for (int j = 0; j < cLevel.getCount(); j++) {
        			cLevel.moveToPosition(j);
        			word = cLevel.getString(idxWord);
        			boolean isFound = false;
            		for (int i = 0; i < strWords.size(); i++) {
            			if (word.compareToIgnoreCase(strWords.get(i)) == 0) {
            				isFound = true;
            				break;
            			}
            		}
            		if(!isFound)
            			dbo.deleteWordById(cLevel.getInt(idxId));
            	}
            	
            	reader.close();
            	
            } catch (Exception e) {
            	isError = true;
            	if (e.getMessage() != null) {
					errStr = "Error: exception encountered\n" + e.getMessage();					
				} else {
					errStr = "Error: exception encountered\n" + e.toString();
				}
            }       	
            cLevel.close();
        }
    	dbo.releaseDBOH();
              
		return null;
	}

    // handle progress report
    @Override
    protected void onProgressUpdate(Void... values) {
    	
    	// Runs on the UI thread, so the flag is set there rather than from doInBackground.
    	app.isInitDb = true;
	   	Intent intent = new Intent();
	   	intent.setAction(TaskInitDatabase.B_C_DB_INIT_STARTED);
	   	app.lbm.sendBroadcast(intent);    		
    	super.onProgressUpdate(values);
    }

    // handle finish
    @Override
    protected void onPostExecute(Void res) 
     {    	
    	app.isInitDb = false;
    	// update pref, set DB version (only once the update succeeded, so a failed one runs again) and INIT
    	if (!isError) app.ed.putInt("DB_VER", 1);
    	// INIT is stored even when the import failed, while DB_VER is not.
    	app.ed.putBoolean("INIT", true);
    	app.ed.commit();
    	
    	if (isError) {
    	   	app.errStrInitDb = errStr;
    		Intent intent = new Intent();
			intent.setAction(TaskInitDatabase.B_C_DB_INIT_FAILED);
			app.lbm.sendBroadcast(intent);	    		    		
    	} else {
			app.errStrInitDb = "";
    		Intent intent = new Intent();
 			intent.setAction(TaskInitDatabase.B_C_DB_INIT_SUCCESS);
 			app.lbm.sendBroadcast(intent);	    		    		
    	}    	
        super.onPostExecute(res);
    }
}
