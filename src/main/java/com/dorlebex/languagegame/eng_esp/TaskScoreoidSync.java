/*
 * Synchronizes scores with a remote score service on a background thread, either for one level or,
 * when the level id is negative, for every level in the unlocked-levels cursor. setupTask stores
 * the app and the level and raises isScoreUpdate; it must run before execute. doInBackground first
 * makes sure the player has a user name, registering a generated one when none is stored or
 * sending an edited nickname. Then, for each level, it submits a pending score, fetches the rank
 * and the top five scores, stores them through the database helper, and publishes a success or
 * failed action with the level id. onPostExecute clears the flag, saves the final error state and
 * broadcasts the end action.
 */
package com.dorlebex.languagegame.eng_esp;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskScoreoidSync extends AsyncTask<Void, Object, Void> {

	public static String B_C_SCOREOID_START			= "com.dorlebex.languagegame.eng_esp.B_C_SCOREOID_START";
	public static String B_C_SCOREOID_END			= "com.dorlebex.languagegame.eng_esp.B_C_SCOREOID_END";
	
	public static String B_C_SCOREOID_SUBMIT_SUCCESS	= "com.dorlebex.languagegame.eng_esp.B_C_SCOREOID_SUBMIT_SUCCESS";

	public static String B_C_SCOREOID_SUBMIT_FAILED	= "com.dorlebex.languagegame.eng_esp.B_C_SCOREOID_SUBMIT_FAILED";
	
	public static String B_C_SCOREOID_RANK_SUCCESS	= "com.dorlebex.languagegame.eng_esp.B_C_SCOREOID_RANK_SUCCESS";
	
	public static String B_C_SCOREOID_RANK_FAILED	= "com.dorlebex.languagegame.eng_esp.B_C_SCOREOID_RANK_FAILED";
	
	public static String B_C_SCOREOID_TOPSCORES_SUCCESS	= "com.dorlebex.languagegame.eng_esp.B_C_SCOREOID_TOPSCORES_SUCCESS";
	
	public static String B_C_SCOREOID_TOPSCORES_FAILED	= "com.dorlebex.languagegame.eng_esp.B_C_SCOREOID_TOPSCORES_FAILED";
	
	private LanguageGameApp app;
	
	private static final String SCOREOID_SUCCESS = "success";
	private static final String SCOREOID_PLAYER = "Player";
	private static final String SCOREOID_SCORE = "Score";
	private static final String SCOREOID_RANK = "rank";

	private HttpUriRequest httpReq = null;
	private int reqLevelId;
	private boolean isError = true;
	private boolean isNwError = false;
	
	String errStr = "Error: network error";
	
	List<NameValuePair> list = null;
	
	/**
	 * A negative level selects all unlocked levels; zero or more selects the cursor for that one
	 * level id.
	 */
	public void setupTask(LanguageGameApp ap, int level) {
		reqLevelId = level;
		app = ap;
		app.isScoreUpdate = true;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// onProgressUpdate expects exactly a String action followed by an Integer; reqLevelId is
		// boxed here to fit.
		publishProgress(B_C_SCOREOID_START, reqLevelId);
		
		DBOpenHelper dbo = DBOpenHelper.getInst(app);
		if (app.isNwOn()) {
			Log.d("SCOREOID", "Start... " + reqLevelId);
			//-- start sync thru http

	        HttpParams httpParameters = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
	        HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
	        HttpClient httpClient = new DefaultHttpClient(httpParameters);

	        boolean userNameError = false;
	        
	        String sco_uname = app.userName;
	        
	        // An empty stored userName starts registration, so userName must not be null here.
	        if (sco_uname.length() <= 0) {
	        	
	        	userNameError = true;
	        	// If registration fails, userNameError stays true and the level loop below is
	        	// skipped for this run.
	        	sco_uname = app.createDefaultUsername();
	        	
				Log.d("SCOREOID", "Starting registration: " + sco_uname);
				
				String result = "";
				
				List<NameValuePair> list = ScoreoidHelper.getDefaultNameValueList();
				
				list.add(new BasicNameValuePair(ScoreoidHelper.KEY_USER_NAME, sco_uname));
				list.add(new BasicNameValuePair(ScoreoidHelper.KEY_NICK_NAME, app.nickName));
				try {
					result = ScoreoidHelper.callScoreoidMethod(httpClient, ScoreoidHelper.SCOREOID_API_CREATE_USER, list);

					JSONObject obj = new JSONObject(result);
					// org.json getString throws when the key is absent. A reply without "success",
					// or one that is not JSON, therefore lands in the catch block and counts as
					// failure.
					if (obj.getString(SCOREOID_SUCCESS) != null) {
						app.userName = sco_uname;
						app.ed.putString("U_NAME", sco_uname);
						app.ed.commit();
						userNameError = false;
					}
				}
				catch (Exception e) {
					userNameError = true;
					errStr = e.toString();
					Log.d("SCOREOID", "EXC: " + errStr + "\nEXC: " + e.toString());
				}
	        }
	        else if (app.pref.getBoolean("ED_NICK", false)) {
				Log.d("SCOREOID", "NICKNAME edit... ");
				
				String result = "";
				
				List<NameValuePair> list = ScoreoidHelper.getDefaultNameValueList();
				
				list.add(new BasicNameValuePair(ScoreoidHelper.KEY_USER_NAME, sco_uname));
				list.add(new BasicNameValuePair(ScoreoidHelper.KEY_UPDATE_FIELD_NAME, ScoreoidHelper.KEY_UPDATE_FIELD_VALUE));
				list.add(new BasicNameValuePair(ScoreoidHelper.KEY_UPDATE_VALUE_NAME, app.nickName));
				try {
					result = ScoreoidHelper.callScoreoidMethod(httpClient, ScoreoidHelper.SCOREOID_API_EDIT_USER, list);

					JSONObject obj = new JSONObject(result);
					if (obj.getString(SCOREOID_SUCCESS) != null) {
						app.ed.putBoolean("ED_NICK", false);
						app.ed.commit();
					}
				}
				catch (Exception e) {
					// A failed nickname edit does not set userNameError, so score work still goes
					// ahead with the existing name.
					errStr = e.toString();
					Log.d("SCOREOID", "EXC: " + errStr + "\nEXC: " + e.toString());
				}
	        }

			// When registration failed, isError keeps its initial true, so onPostExecute reports
			// an error.
			if (!userNameError) {
				//-- start submit score & get rank
				
				Cursor cLevels;
				if (reqLevelId >= 0) {
					cLevels = dbo.getLevelsCursor(reqLevelId);
				}
				else {
					cLevels = dbo.getLevelsCursorUnlocked();
				}
				
				for (int j = 0; j < cLevels.getCount(); j++) {
					cLevels.moveToPosition(j);
					// The levels cursor must provide the columns L_ID, PSUB, SCORE and RANK, which
					// are all looked up by name.
					int levelId = cLevels.getInt(cLevels.getColumnIndex("L_ID"));
					Log.d("SCOREOID", "Starting level - " + levelId);

					//-- submit
					isError = false;	// a level with no score waiting has none that failed
					// A nonzero PSUB marks a score still to be sent. The stored SCORE is
					// submitted, and PSUB is cleared only after a success reply.
					if (cLevels.getInt(cLevels.getColumnIndex("PSUB")) != 0) {
						String result = "";
						isError = true;
						
						int score = cLevels.getInt(cLevels.getColumnIndex("SCORE"));

						Log.d("SCOREOID", "Starting submit ");
						
						List<NameValuePair> list = ScoreoidHelper.getDefaultNameValueList();
						
						list.add(new BasicNameValuePair(ScoreoidHelper.KEY_USER_NAME, sco_uname));
						list.add(new BasicNameValuePair(ScoreoidHelper.KEY_GAME_LEVEL, String.valueOf(levelId)));
						list.add(new BasicNameValuePair(ScoreoidHelper.KEY_SCORE, String.valueOf(score)));
						try {
							result = ScoreoidHelper.callScoreoidMethod(httpClient, ScoreoidHelper.SCOREOID_API_SUBMIT_SCORE, list);

							JSONObject obj = new JSONObject(result);
							if (obj.getString(SCOREOID_SUCCESS) != null) {
								dbo.clearPendingScoreSubmit(levelId);
								isError = false;
							}
						}
						catch (Exception e) {
							isError = true;
							errStr = e.toString();
							Log.d("SCOREOID", "EXC: " + errStr);
						}
					}
					
					if (!isError) {
						publishProgress(B_C_SCOREOID_SUBMIT_SUCCESS, levelId);
					}
					else {
						publishProgress(B_C_SCOREOID_SUBMIT_FAILED, levelId);
					}
					
					//-- get rank
					isError = true;
					Log.d("SCOREOID", "Starting get rank ");

					int rankSelf = 0;
					
					// The rank request reuses the task's list field, holding only the user name
					// and the level.
					list = ScoreoidHelper.getDefaultNameValueList();
					
					list.add(new BasicNameValuePair(ScoreoidHelper.KEY_USER_NAME, sco_uname));
					list.add(new BasicNameValuePair(ScoreoidHelper.KEY_GAME_LEVEL, String.valueOf(levelId)));

					// The stored rank is the fallback: it stays in rankSelf when the server reply
					// is rejected, and it is later compared with the top-list position.
					rankSelf = cLevels.getInt(cLevels.getColumnIndex("RANK"));
					try {
						String result = ScoreoidHelper.callScoreoidMethod(httpClient, ScoreoidHelper.SCOREOID_API_GET_RANK, list);
						JSONObject obj = new JSONObject(result);
						// Only a positive rank is accepted and saved; zero, a negative rank or a
						// missing key counts as an error and leaves the stored rank unchanged.
						if (obj != null && obj.getInt(SCOREOID_RANK) > 0) {
							rankSelf = obj.getInt(SCOREOID_RANK);
							dbo.updateRank(levelId, rankSelf);
							isError = false;
						}
						else {
							isError = true;
							errStr = "Invalid server response!!!";
							Log.d("SCOREOID", "Data error");
						}
					}
					catch (Exception e) {
						isError = true;
						errStr = e.toString();
						Log.d("SCOREOID", "EXC: " + errStr);
					}
					
					if (!isError) {
						publishProgress(B_C_SCOREOID_RANK_SUCCESS, levelId);
					}
					else {
						publishProgress(B_C_SCOREOID_RANK_FAILED, levelId);
					}
					
					//-- get top scores list
					isError = true;
					Log.d("SCOREOID", "Starting get scores ");
					
					list = ScoreoidHelper.getDefaultNameValueList();
					
					list.add(new BasicNameValuePair(ScoreoidHelper.KEY_GAME_LEVEL, String.valueOf(levelId)));
					// At most five entries are requested, with sort field and order taken from the
					// helper constants.
					list.add(new BasicNameValuePair(ScoreoidHelper.KEY_LIMIT, String.valueOf(5)));
					list.add(new BasicNameValuePair(ScoreoidHelper.KEY_SORT_BY_NAME, ScoreoidHelper.KEY_SORT_BY_VALUE));
					list.add(new BasicNameValuePair(ScoreoidHelper.KEY_SORT_ORDER_NAME, ScoreoidHelper.KEY_SORT_ORDER_VALUE));

					try {
						String result = ScoreoidHelper.callScoreoidMethod(httpClient, ScoreoidHelper.SCOREOID_API_GET_SCORES, list);
						
						JSONArray objArr = new JSONArray(result);
						
						if (objArr != null) {
							//-- insert
							
							ArrayList<TopScoreData> insertList = new ArrayList<TopScoreData>(objArr.length());
							
							// Positions are assigned in the order the server returns entries, so
							// the first entry gets rank 1.
							for (int index = 0; index < objArr.length(); index++) {
								JSONObject obj = (JSONObject) objArr.get(index);
								JSONObject objPlayer = obj.getJSONObject(SCOREOID_PLAYER);
								JSONObject objScore = obj.getJSONObject(SCOREOID_SCORE);

								insertList.add(new TopScoreData(
										objPlayer.getString("username"), 
										objPlayer.getString("first_name"), 
										objScore.getInt("score"), 
										index+1));
							}

							// The old top list for the level is removed first, so the new entries
							// replace it instead of adding to it.
							dbo.removeTopScores(levelId);
							// A positive return becomes a zero-based scoreIndex, so a return of 3
							// gives 2. A negative return leads to the own-score rows below.
							int rankInTopList = dbo.updateTopScores(levelId, insertList, sco_uname, app.nickName);
							if (rankInTopList > 0) {
								app.scoreIndex = rankInTopList - 1;
							}
							Log.d("TEST", "SCOREOID... INSERTED "+insertList.size()+", "+rankInTopList);
							// When the player appears in the list at a position other than
							// rankSelf, that position overwrites the stored rank. For example,
							// rankSelf 4 and position 2 store rank 2.
							if (rankInTopList >= 0 && rankSelf != rankInTopList) {
								dbo.updateRank(levelId, rankInTopList);
							}
							
							int score = cLevels.getInt(cLevels.getColumnIndex("SCORE"));
							if (rankInTopList < 0 && score > 0) {
								//-- own score is not in the top list, append it separately
								Log.d("TEST", "SCOREOID... NOT SELF");

								// These rows are stored only when the player is not in the list
								// and has a positive score. The player's own row, with rankSelf,
								// sits between two placeholder rows whose score and rank are -1.
								insertList = new ArrayList<TopScoreData>(3);
								insertList.add(new TopScoreData("----", "--------", -1, -1));
								insertList.add(new TopScoreData(sco_uname, app.nickName, score, rankSelf));
								app.scoreIndex = 7;
								insertList.add(new TopScoreData("-----", "--------", -1, -1));
								dbo.updateTopScores(levelId, insertList, sco_uname, app.nickName);
							}

							isError = false;
						}
						else {
							isError = true;
							errStr = "Invalid server response!!!";
							Log.d("SCOREOID", "Data error - array null");
						}
					}
					catch (Exception e) {
						isError = true;
						errStr = e.toString();
						Log.d("SCOREOID", "EXC: " + errStr);
					}
					
					// scoreIndex is saved after every level, whether or not its requests
					// succeeded.
					app.ed.putInt("PREF_SCORE_INDEX", app.scoreIndex);
					app.ed.commit();
					
					if (!isError) {
						publishProgress(B_C_SCOREOID_TOPSCORES_SUCCESS, levelId);
					}
					else {
						publishProgress(B_C_SCOREOID_TOPSCORES_FAILED, levelId);
					}
				}
				cLevels.close();
			}
		}
		else {
			isError = true;
			errStr = "Network failure";
		}
	        
		dbo.releaseDBOH();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		app.isScoreUpdate = false;
		
		if (isError) {
			// P_UPD records whether the last step ended in error, and P_ID records the requested
			// level id, which is negative for a run over all unlocked levels.
			app.ed.putBoolean("P_UPD", true);
			app.ed.putInt("P_ID", reqLevelId);
		}
		else {
			app.ed.putBoolean("P_UPD", false);
		}
		app.ed.commit();
		
		Intent nIntent = new Intent();
		nIntent.setAction(B_C_SCOREOID_END);
		nIntent.putExtra("LEVEL_ID", reqLevelId);
		nIntent.putExtra("IS_ERROR", isError);
		app.lbm.sendBroadcast(nIntent);
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onProgressUpdate(Object... values) {
		Intent nIntent = new Intent();
		nIntent.setAction((String) values[0]);
		// values[1] must be an Integer, which every publishProgress call in this task supplies.
		nIntent.putExtra("LEVEL_ID", ((Integer) values[1]).intValue());
		app.lbm.sendBroadcast(nIntent);
		
		super.onProgressUpdate(values);
	}
}
