/*
 * Runs the end-of-game screen for one level. It shows the game score, the level's best score and
 * the count of newly learned words, plus a top-score list read from the database and an animated
 * drops widget. On a fresh start it can rebuild the stored top list around the new score, then
 * runs TaskScoreoidSync and listens for its local broadcasts through SyncServiceReceiver; each
 * broadcast for this level either slides a status bar in or out, or requeries both cursors and
 * refreshes the list. After the first resume, a delayed check may offer a Facebook feed post, or
 * make one, at most once per calendar day when at least five words were learned. The OK button
 * returns to the game menu.
 */
package com.dorlebex.languagegame.eng_esp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener, but onClick reacts only to the OK button.
 */
public class GameOverActivity extends Activity implements View.OnClickListener {
	
		/**
		 * Dialog id passed to showDialog and matched in onCreateDialog; no other id is shown by
		 * this screen.
		 */
		private static final int DLG_REQUEST_FACEBOOK_POST = 0;

		// Handler
		Handler handler = new Handler();

		// Database
		private DBOpenHelper dboh;
		/**
		 * Levels-table cursor for levelId, moved to its first row in onCreate; SCORE and RANK are
		 * read from it, so the row has to exist.
		 */
		private Cursor cursorLevel;
		/**
		 * Top-score rows for levelId that back the list adapter; requeried on every result
		 * broadcast and closed in onDestroy.
		 */
		private Cursor cursorTop;
		
		// Views
		private TextView bOkay;
		/**
		 * Bottom status bar that reports sync progress, errors or success; hidden by
		 * rHideScoreinfo.
		 */
		private LinearLayout layScoreInfo;
		private TextView tvScoreInfo;
		private ProgressBar progScore;
		private ListView lvToplist;
		/**
		 * Animation is started in onResume and stopped in onPause.
		 */
		private DropsWidget widget;
		
		// Data
		private SimpleFacebook mSimpleFacebook;
	    private ScoreListAdapter adapter;
	    private LanguageGameApp appObj;
	    /**
	     * levelId comes from LEVEL_ID (default 1), gameScore from SC_TOTAL (default 0) and
	     * wordsLearned from the DL_CNT preference (default 0).
	     */
	    private int levelId, gameScore, wordsLearned;
	    /**
	     * Written only by SyncServiceReceiver and read by updateScoreLayout to pick which of its
	     * three states to show.
	     */
	    private boolean isScoreActive = false, isScoreError = false;

	    // Scoreoid Broadcast Service
	 	private SyncServiceReceiver rxService = null;


		
		/*** Animation for score info ***/
	    Runnable rHideScoreinfo = new Runnable()
	    {
	    	// Slides the bar down by its own full height (end delta 1.0 relative to itself) over
	    	// 350 ms, then sets it GONE so it no longer takes layout space.
	    	@Override
			public void run()
			{
				TranslateAnimation anim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		        anim.setDuration(350);

		        layScoreInfo.startAnimation(anim);
		        layScoreInfo.setVisibility(View.GONE);
			}
	    };
	    
	    
	    @Override
	 	public void onCreate(Bundle savedInstanceState) {
	 	  super.onCreate(savedInstanceState);
	 	  setContentView(R.layout.activity_game_over);
	 	  getWindow().setFormat(PixelFormat.RGBA_8888); 
	 	  getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER); 
	 	  // Volume keys adjust the music stream while this screen is in front.
	 	  setVolumeControlStream(AudioManager.STREAM_MUSIC);
	 	  
	 	  Intent intent = getIntent();
	 	 
	 	  appObj = (LanguageGameApp) getApplication();
	 	  // Counter of words learned since the last reset; it also gates the Facebook check, which
	 	  // needs at least 5.
	 	  wordsLearned = appObj.pref.getInt("DL_CNT", 0);
	 	  
	 	  dboh = DBOpenHelper.getInst(this);
	 	  levelId = intent.getIntExtra("LEVEL_ID", 1);
	 	  gameScore = intent.getIntExtra("SC_TOTAL", 0);
	 	  cursorLevel = dboh.getLevelsCursor(levelId);
	 	  // Must run before initViews and resetLocalScores, which both read columns from this row.
	 	  cursorLevel.moveToFirst();

	 	  // new high score reached that is not yet online
	 	  if(savedInstanceState == null && intent.getBooleanExtra("SC_IS_TOP", false))
	 	  {
	 		 // Runs only on a fresh start, so recreating the activity after a rotation does not
	 		 // rebuild the list a second time from rows that were already edited.
	 		 resetLocalScores();
	 	  }

	 	  // Opened after resetLocalScores, so the adapter sees the rebuilt rows.
	 	  cursorTop = dboh.getTopScoresCursor(levelId);
	 	  initViews(intent);
	 	  // The receiver is registered before the sync task starts below, so its first broadcasts
	 	  // already have a listener.
	 	  initBroadcasts();
	 	  
	 	  // sync top scores with Scoreoid on first call
	 	  if(savedInstanceState == null)
	 	  {
	 	 	// The sync task runs once per screen; a recreated activity keeps what is already
	 	 	// stored and only restores the flag below.
	 	 	TaskScoreoidSync task = new TaskScoreoidSync();
	 	 	task.setupTask(appObj, intent.getIntExtra("LEVEL_ID", 1));
	 	 	task.execute();
	 	  }
	 	  else
	 	  {
	 		 // Restoring the flag stops a recreated screen from scheduling the Facebook check
	 		 // again.
	 		 bFbCheckDone = savedInstanceState.getBoolean("bFbCheckDone");
	 	  }
	 	  
	 	}
	 	
	    @Override
		protected void onDestroy()
		{
			// Pending runnables are removed so they cannot touch views or show dialogs after the
			// activity is gone.
			handler.removeCallbacks(rHideScoreinfo);
			handler.removeCallbacks(runCheckFacebook);
	 	  
			// Unregisters from the same appObj.lbm used in initBroadcasts.
			appObj.lbm.unregisterReceiver(rxService);
			cursorTop.close();
			cursorLevel.close();
			// Paired with DBOPenHelper.getInst in onCreate; called only after both cursors are
			// closed.
			dboh.releaseDBOH();
			super.onDestroy();
		}
	    
	    /**
	     * Set when the Facebook check is scheduled and saved in the bundle, so each screen runs
	     * the check at most once.
	     */
	    private boolean bFbCheckDone = false;

	    @Override
	 	protected void onSaveInstanceState(Bundle outState) {
	 		// just store activity info in bundle
	 		outState.putBoolean("bFbCheckDone", bFbCheckDone);
	 		super.onSaveInstanceState(outState);
	 	}
	    
	    /**
		 * Initialize views and list adapter
		 */
		private void initViews(Intent intent){
			Resources res = getResources();
			
			// 1st: your score
			TextView tvYourScore = (TextView) findViewById(R.id.tv_info_1);
			tvYourScore.setText(res.getString(R.string.your_scores) + ": " + gameScore);
			
			// 2nd: best of score + learned words
			TextView tvBestScore = (TextView) findViewById(R.id.tv_info_2);
			// Reads the stored best score from the level row, which onCreate has already moved to
			// its first row.
			tvBestScore.setText(res.getString(R.string.best_score) + ": " + cursorLevel.getInt(cursorLevel.getColumnIndex("SCORE")));

			// The learned-words line is added only when the count is positive.
			if(wordsLearned > 0)
			{
				tvBestScore.append("\n" + res.getString(R.string.new_learned) + ": " + wordsLearned);
			}

			// enable button press
			bOkay = (TextView) findViewById(R.id.b_ok);
			bOkay.setOnClickListener(this);

			layScoreInfo = (LinearLayout) findViewById(R.id.lay_scoreinfo);
			tvScoreInfo = (TextView) layScoreInfo.findViewById(R.id.tv_score);
			progScore = (ProgressBar) layScoreInfo.findViewById(R.id.prog_score);

			lvToplist = (ListView) findViewById(R.id.lvScores);
			// The adapter constructor resolves column indexes from cursorTop, so cursorTop must be
			// assigned before initViews is called.
			adapter = new ScoreListAdapter();
			lvToplist.setAdapter(adapter);

			// create new drops widget
			widget = new DropsWidget(this);

			LinearLayout layWidget = (LinearLayout) findViewById(R.id.lay_widget);
			layWidget.addView(widget, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}

		/**
		 * CLEAR_TOP with SINGLE_TOP brings back an existing menu activity and drops the activities
		 * above it; GM_FIN tells the menu that a game finished, and finish closes this screen.
		 */
		@Override
		public void onClick(View v) {
			// just work on one single button
			if(v.equals(bOkay)){
				Intent gameMenuIntent = new Intent(getApplicationContext(), GameMenuActivity.class);
				gameMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				gameMenuIntent.putExtra("GM_FIN", true);
				startActivity(gameMenuIntent);
				finish();
			}
		}
		
		/**
		 * Broadcast registration is used for Scoreoid services
		 */
		private void initBroadcasts()
		{
			// create new service broadcast receiver
			rxService = new SyncServiceReceiver();
			
			// Only these eight sync actions reach the receiver; any other broadcast on the local
			// manager is not delivered to it.
			IntentFilter filter = new IntentFilter();
			filter.addAction(TaskScoreoidSync.B_C_SCOREOID_START);
			filter.addAction(TaskScoreoidSync.B_C_SCOREOID_END);
			filter.addAction(TaskScoreoidSync.B_C_SCOREOID_RANK_FAILED);
			filter.addAction(TaskScoreoidSync.B_C_SCOREOID_RANK_SUCCESS);
			filter.addAction(TaskScoreoidSync.B_C_SCOREOID_SUBMIT_FAILED);
			filter.addAction(TaskScoreoidSync.B_C_SCOREOID_SUBMIT_SUCCESS);
			filter.addAction(TaskScoreoidSync.B_C_SCOREOID_TOPSCORES_FAILED);
			filter.addAction(TaskScoreoidSync.B_C_SCOREOID_TOPSCORES_SUCCESS);
			
			appObj.lbm.registerReceiver(rxService, filter);
		}
			
		/**
		 * Updates the score online indicator during download
		 */
		private void updateScoreLayout()
		{
			// Three states: while active, the bar slides up from below its own height with a
			// spinner, but only if it is not already shown, so a repeated START does not restart
			// the animation; on error it shows the error text and hides after 2500 ms; otherwise a
			// visible bar switches to the updated text and hides after 2500 ms, and a hidden bar
			// stays hidden.
			if(isScoreActive)
			{
				if(!layScoreInfo.isShown())
				{
					layScoreInfo.setVisibility(View.VISIBLE);
					progScore.setVisibility(View.VISIBLE);
					tvScoreInfo.setText(R.string.info_score_progress);
					
					TranslateAnimation anim = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
						TranslateAnimation.RELATIVE_TO_SELF, 1.0f, 
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			        anim.setDuration(350);

			        layScoreInfo.startAnimation(anim);
				}		
			}
			else if(isScoreError)
			{
				layScoreInfo.setVisibility(View.VISIBLE);
				progScore.setVisibility(View.GONE);
				tvScoreInfo.setText(R.string.info_score_error);
				
				handler.postDelayed(rHideScoreinfo, 2500);
			}
			else
			{
				if(layScoreInfo.isShown())
				{
					layScoreInfo.setVisibility(View.VISIBLE);
					progScore.setVisibility(View.GONE);
					tvScoreInfo.setText(R.string.info_score_updated);
					
					handler.postDelayed(rHideScoreinfo, 2500);
				}
				else
				{
					layScoreInfo.setVisibility(View.GONE);
				}	
			}
		}
		
		@Override
		protected void onPause() {
			// Stops the widget animation while the screen is in the background; onResume restarts
			// it.
			widget.stopAnimation();
			super.onPause();
		}

		@Override
		protected void onResume() {
			// scroll to the player's entry, or to the end if outside the top 5
	 	   if(appObj.scoreIndex >= 5)
		   {
			   // Index 100 moves the list toward its end when the player's entry is at index 5 or
			   // beyond.
			   lvToplist.setSelection(100);
		   }
	 	   else
	 	   {
	 		   lvToplist.setSelection(appObj.scoreIndex);
	 	   }
			
			// Refresh covers cursor changes made while the screen was paused.
			adapter.notifyDataSetChanged();
			widget.startAnimation();
			super.onResume();
			// The instance is taken on every resume, before the check can post, and
			// onActivityResult forwards to it.
			mSimpleFacebook = SimpleFacebook.getInstance(this);
	 	    
			// check if we should ask the player to post to Facebook
	 	    if(!bFbCheckDone)
	 	    {
	 	    	bFbCheckDone = true;
	 	    	// The flag is set first so later resumes skip the check; the 250 ms delay runs it
	 	    	// after the resume has finished.
	 	    	handler.postDelayed(runCheckFacebook, 250);
	 	    }
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// music plays only while the window has focus
			if (hasFocus) {
				appObj.resumeMusic(this);
			} else {
				appObj.pauseMusic(this);
			}
			super.onWindowFocusChanged(hasFocus);
		}

	 	/**
		 * Custom list adapter for toplist view
		 */
		private class ScoreListAdapter extends BaseAdapter{
			
			private LayoutInflater inflater;
			/**
			 * Column indexes are resolved once here and reused for every row in getView.
			 */
			private int idName, idScore, idRank, idUser;
			private ColorStateList colorNormal, colorHighlight;
			
		 	
		 	public ScoreListAdapter(){
		 		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		 		// get column ids for top scores table
		 		idName = cursorTop.getColumnIndex("NICK");
		 		idScore = cursorTop.getColumnIndex("T_SCORE");
		 		idRank = cursorTop.getColumnIndex("T_RANK");
		 		idUser = cursorTop.getColumnIndex("UNAME");

		 		colorNormal = getResources().getColorStateList(R.color.content_color_2);
		 		colorHighlight = getResources().getColorStateList(R.color.content_highlight);
		      }
		 	

		 	@Override
		 	public int getCount() {
		 		// One list row per cursor row, including the separator rows written by
		 		// resetLocalScores.
		 		return cursorTop.getCount();
		 	}

		 	@Override
		 	public Object getItem(int position) {
		 		// getView reads rows straight from cursorTop by position, so the position itself
		 		// is returned.
		 		return position;
		 	}

		 	@Override
		 	public long getItemId(int position) {
		 		return position;
		 	}

		 	@Override
		 	public View getView(int position, View convertView, ViewGroup parent) {
		 		
		 		// Recycled rows are reused; inside the bounds check below, both text and colour
		 		// are set, so old values from another row are overwritten.
		 		if(convertView == null){
		 			convertView = inflater.inflate(R.layout.item_score, null);
		 		}
		 		
		 		TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
				TextView tvScore = (TextView) convertView.findViewById(R.id.tv_score);
			
				// A position past the current row count leaves the view unchanged instead of
				// moving the cursor out of range.
				if(position < cursorTop.getCount()){
		 			cursorTop.moveToPosition(position);
		 			
		 			// get the current item's rank from database
		 			int rank = cursorTop.getInt(idRank);
		 			
		 			// ensure right format for out of ranking players
		 			if(rank > 0)
		 				tvName.setText(String.valueOf(rank) + ") " + cursorTop.getString(idName));	
		 			else
		 				tvName.setText("-- " + cursorTop.getString(idName));
		 			
		 			// Separator rows from resetLocalScores carry rank -1 and score -1, so one with
		 			// nick "----" shows as "-- ----" and "---".
		 			int cursorScore = cursorTop.getInt(idScore);
		 			
		 			// a negative score marks a separator row, so show a space holder
		 			if(cursorScore >= 0)
		 				tvScore.setText(String.valueOf(cursorScore));
		 			else
		 				tvScore.setText("---");
		 			
		 			// highlight in colour if it is the player's record
		 			if(cursorTop.getString(idUser).compareTo(appObj.userName) == 0)
		 			{
		 				// The player's own row, found by matching UNAME against appObj.userName,
		 				// gets the "you" suffix and the highlight colour in both columns.
		 				tvName.append(" (" + getResources().getString(R.string.you) + ")");
		 				tvName.setTextColor(colorHighlight);
		 				tvScore.setTextColor(colorHighlight);
		 			}
		 			else
		 			{
		 				tvName.setTextColor(colorNormal);
		 				tvScore.setTextColor(colorNormal);
		 			}
				}
		 		
		 		return convertView;
		 	}
		}
		
		/**
		 * Removes the player's local scores and rebuilds the stored top list
		 * with the score of the last game inserted at its place
		 */
		private void resetLocalScores() 
		{
			dboh.removeLocalScores(levelId, appObj.userName);
			
			Cursor topCursor = dboh.getTopScoresCursor(levelId);
			List<TopScoreData> data = new ArrayList<TopScoreData>();
			int rank = 1, score;
			boolean isTop = false;
			
			// Builds at most five ranked rows in cursor order; the first time gameScore is at
			// least the stored score while rank is 5 or less, the player is inserted and the rest
			// shift down. Example: stored 90, 70, 50, 30, 10 and gameScore 60 give 90(1), 70(2),
			// player 60(3), 50(4), 30(5), and 10 is dropped.
			for(int i = 0; i < topCursor.getCount(); ++i)
			{
				topCursor.moveToPosition(i);
				score = topCursor.getInt(topCursor.getColumnIndex("T_SCORE"));
					
				// check top scores rank immediately after your last game
				if(isTop == false && gameScore >= score && rank <= 5)
				{
					isTop = true;
					data.add(new TopScoreData(appObj.userName, appObj.nickName, gameScore, rank));
					rank++;
				}
				
				if(rank <= 5)
				{
					data.add(new TopScoreData(
						topCursor.getString(topCursor.getColumnIndex("UNAME")),
						topCursor.getString(topCursor.getColumnIndex("NICK")),
						score, rank));
						
					rank++;
				}
			}
			
			// if you are not top 5
			if(isTop == false)
			{
				// grab your old rank from level table
				int userRank = cursorLevel.getInt(cursorLevel.getColumnIndex("RANK"));
				data.add(new TopScoreData("----", "----", -1, -1));
				
				// keep your old rank if it lies below the listed ranks
				if(userRank >= rank)
				{
					data.add(new TopScoreData(appObj.userName, appObj.nickName, gameScore, userRank));
				}
				else
				{
					// rank unknown until the submission has completed
					data.add(new TopScoreData(appObj.userName, appObj.nickName, gameScore, -1));
				}	
				
				data.add(new TopScoreData("-----", "-----", -1, -1));
			}
			
			// The stored rows are replaced entirely by data; topCursor is closed only after all of
			// its values have been copied out.
			dboh.removeTopScores(levelId);
			dboh.updateTopScores(levelId, data, appObj.userName, appObj.nickName);
			topCursor.close();
		}
		
		/**
	     * Helper class for scoreoid broadcast receiver
	     *
	     */
	    public class SyncServiceReceiver extends BroadcastReceiver {

	 	   @Override
	 	   public void onReceive(Context context, Intent intent) {

	 		   String action = intent.getAction();
	 		   // Broadcasts for other levels are ignored; one without LEVEL_ID reads as 0.
	 		   int level = intent.getIntExtra("LEVEL_ID", 0);
	 		   
	 		   if(level == levelId)
	 		   {
	 			   if(action.equals(TaskScoreoidSync.B_C_SCOREOID_START))
		 		   {
		 			  // A new start clears any earlier error, so the bar shows the progress state.
		 			  isScoreActive = true;
		 			  isScoreError = false;
		 			  updateScoreLayout();
		 		   }
		 		   else if(action.equals(TaskScoreoidSync.B_C_SCOREOID_END))
		 		   {
		 			  isScoreActive = false;
		 			  // The error text is shown only when END carries IS_ERROR set to true.
		 			  isScoreError = intent.getBooleanExtra("IS_ERROR", false);
		 			  updateScoreLayout();
		 		   }
		 		   else if(action.equals(TaskScoreoidSync.B_C_SCOREOID_RANK_FAILED) ||
		 				   action.equals(TaskScoreoidSync.B_C_SCOREOID_RANK_SUCCESS) ||
		 				   action.equals(TaskScoreoidSync.B_C_SCOREOID_SUBMIT_FAILED) ||
		 				   action.equals(TaskScoreoidSync.B_C_SCOREOID_SUBMIT_SUCCESS) ||
				 		   action.equals(TaskScoreoidSync.B_C_SCOREOID_TOPSCORES_FAILED) ||
				 		   action.equals(TaskScoreoidSync.B_C_SCOREOID_TOPSCORES_SUCCESS))
		 		   {
		 			   // Each result action reloads both cursors so the best score and the list
		 			   // match the database, then scrolls the same way as onResume.
		 			   cursorLevel.requery();
		 			   cursorTop.requery();
		 			   
		 			  if(appObj.scoreIndex >= 5)
			 		   {
		 				   lvToplist.setSelection(100);
			 		   }
		 		 	   else
		 		 	   {
		 		 		   lvToplist.setSelection(appObj.scoreIndex);
		 		 	   }
		 			   
		 			  adapter.notifyDataSetChanged();
		 		   }
	 		   }
	 	   }
	    }
	    
	    
	    /**
	     * Asks only when FB_ON is set (default true), a network is up, at least 5 words were
	     * learned, and today's year and day-of-year differ from FB_DATE; an unset FB_DATE of 0 is
	     * a date long past. Calendar days are compared, not 24-hour spans, so a post at 23:59
	     * allows another at 00:01. With FB_AUTO it posts directly, otherwise it shows the dialog.
	     */
	    private Runnable runCheckFacebook = new Runnable() {

			@Override
			public void run() {

			  	Log.d("TEST", "ENABLED: " + appObj.pref.getBoolean("FB_ON", true) +
		  			   ", AUTO: " +
		  			   appObj.pref.getBoolean("FB_AUTO", false));
			  	
				if(appObj.pref.getBoolean("FB_ON", true) && isNwOn())
				{
					Calendar currDate = Calendar.getInstance();
					Calendar lastDate = Calendar.getInstance();
					lastDate.setTime(new Date(appObj.pref.getLong("FB_DATE", 0)));

					if((currDate.get(Calendar.YEAR) != lastDate.get(Calendar.YEAR) ||
						currDate.get(Calendar.DAY_OF_YEAR) != lastDate.get(Calendar.DAY_OF_YEAR)) &&
						wordsLearned >= 5)
					{
						if(appObj.pref.getBoolean("FB_AUTO", false))
						{
							postToFacebook();
						}
						else
						{
							showDialog(DLG_REQUEST_FACEBOOK_POST);
						}
					}
				}
			}
	    };

	    /**
	     * Built through the managed-dialog calls, so showDialog creates it on first use and reuses
	     * it for later calls with the same id.
	     */
	    @Override
	    protected Dialog onCreateDialog(int id) 
	    {
	    	Dialog dialog;
	    	
	    	switch(id)
	    	{
		    	case DLG_REQUEST_FACEBOOK_POST:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.title_congrats);
	
					View dialogView = getLayoutInflater().inflate(R.layout.dialog_request_fb, null);
					TextView tv = (TextView)dialogView.findViewById(R.id.tv_info);
					tv.setText(getResources().getString(R.string.info_facebook_dialog, wordsLearned));

					final CheckBox cbAutoPost = (CheckBox)dialogView.findViewById(R.id.check_automatic);
					// The auto-post box starts checked, so pressing OK without changing it turns
					// on automatic posting.
					cbAutoPost.setChecked(true);
					cbAutoPost.setText(R.string.facebook_autopost);
					
					builder.setView(dialogView);
	
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlgInterface, int which) {
							// Stores the checkbox in FB_AUTO so later qualifying games post
							// without asking, turns FB_ON back on, then posts.
							appObj.ed.putBoolean("FB_AUTO", cbAutoPost.isChecked());
							appObj.ed.putBoolean("FB_ON", true);
							appObj.ed.commit();	
							postToFacebook();
						}
					});
	
					builder.setNeutralButton(R.string.disable_fb, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlgInterface, int which) {
							// Turns the whole check off; runCheckFacebook tests FB_ON before
							// anything else.
							appObj.ed.putBoolean("FB_ON", false);
							appObj.ed.commit();	
						}
					});
	
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlgInterface, int which) {
							// Cancel does the same reset as a successful post: it clears the
							// counter and stamps FB_DATE with the current time, so the prompt
							// waits for a new day and five more words.
							dlgInterface.dismiss();
							
							// reset learned words count and remember today's date
							appObj.ed.putInt("DL_CNT", 0);
							appObj.ed.putLong("DL_DT", 0);
							appObj.ed.putLong("FB_DATE", 
					    			 			Calendar.getInstance().getTimeInMillis());
					    	appObj.ed.commit();
						}
					});
	
					dialog = builder.create();
				}
				break;
						
			default: dialog = super.onCreateDialog(id);
	    	}
	    	
			return dialog;
	    }
	    
	    @Override
		protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
		{
			// Passes login results back to SimpleFacebook so the pending login listener can
			// complete.
			mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
		    super.onActivityResult(requestCode, resultCode, data);
		}
	    
	    /**
	     * Chains three async calls: login, then getProfile once logged in, then publish of a feed
	     * built from the profile name. The progress dialog cannot be cancelled by the user; every
	     * failure callback dismisses it with a failure toast, and only a successful publish resets
	     * DL_CNT, DL_DT and FB_DATE.
	     */
	    private void postToFacebook()
	    {
	    	final ProgressDialog progDlg = ProgressDialog.show(GameOverActivity.this,
	    			getResources().getString(R.string.app_name), 
	    			getResources().getString(R.string.facebook_info_posting), 
	    			true, false);
	
	    	SimpleFacebook.OnLoginListener onLoginListener = new SimpleFacebook.OnLoginListener() 
	    	{
	
	    		@Override
	    		public void onFail(String reason) 
	    		{
	    			progDlg.dismiss();
	    			LanguageGameApp.displayToast(GameOverActivity.this,
	    					getResources().getString(R.string.facebook_post_fail), Toast.LENGTH_SHORT);
	    		}
	
	    		@Override
	    		public void onException(Throwable throwable)
	    		{
	    			progDlg.dismiss();
	    			LanguageGameApp.displayToast(GameOverActivity.this,
	    					getResources().getString(R.string.facebook_post_fail), Toast.LENGTH_SHORT);
	    		}
	
	    		@Override
	    		public void onThinking()
	    		{
	    		}
	
	    		@Override
	    		public void onLogin()
	    		{
	    			SimpleFacebook.OnProfileRequestListener onProfileRequestListener = new SimpleFacebook.OnProfileRequestListener() 
	    			{
	
	    				@Override
	    				public void onFail(String reason) 
	    				{
	    					progDlg.dismiss();
	    					LanguageGameApp.displayToast(GameOverActivity.this,
	    							getResources().getString(R.string.facebook_post_fail), Toast.LENGTH_SHORT);
	    				}
	
	    				@Override
	    				public void onException(Throwable throwable)
	    				{
	    					progDlg.dismiss();
	    					LanguageGameApp.displayToast(GameOverActivity.this,
	    							getResources().getString(R.string.facebook_post_fail), Toast.LENGTH_SHORT);
	    				}
	
	    				@Override
	    				public void onThinking() 
	    				{
	    				}
	
	    				@Override
	    				public void onComplete(Profile profile) 
	    				{
	    					// create Facebook name here
	    					appObj.facebookName = "";
		
	    					// first name from the profile
	    					String name = profile.getFirstName();
							if(name != null && name.length() > 0)
								appObj.facebookName += name + " ";
							
	    					// last name from the profile
							name = profile.getLastName();
							if(name != null && name.length() > 0)
								appObj.facebookName += name;

							SimpleFacebook.OnPublishListener onPublishListener = new SimpleFacebook.OnPublishListener() 
	    					{
	
	    						@Override
	    						public void onFail(String reason) 
	    						{
	    							progDlg.dismiss();
	    							LanguageGameApp.displayToast(GameOverActivity.this,
	    									getResources().getString(R.string.facebook_post_fail), Toast.LENGTH_SHORT);
	    						}
	
	    						@Override
	    						public void onException(Throwable throwable)
	    						{
	    							progDlg.dismiss();
	    							LanguageGameApp.displayToast(GameOverActivity.this, 
	    									getResources().getString(R.string.facebook_post_fail), Toast.LENGTH_SHORT);
	    						}
	
	    						@Override
	    						public void onThinking() 
	    						{
	    						}
	
	    						@Override
	    						public void onComplete(String postId)
	    						{
	    							LanguageGameApp.displayToast(GameOverActivity.this, 
	    									getResources().getString(R.string.facebook_post_success), Toast.LENGTH_LONG);
	    							
	    							progDlg.dismiss();
	    							// Clears the learned-words counter and stamps today's time, so
	    							// the next post needs a new calendar day and five more words.
	    							appObj.ed.putInt("DL_CNT", 0);
	    							appObj.ed.putLong("DL_DT", 0);
	    							appObj.ed.putLong("FB_DATE", 
				    			 			Calendar.getInstance().getTimeInMillis());
	    							
	    					    	appObj.ed.commit();
	    						}
	
	    					};
	
	    					/* make the API call */						
	    					Feed feed = new Feed.Builder()
	    	    			    .setName(getResources().getString(R.string.app_name))
	    	    			    .setCaption(getResources().getString(R.string.app_name_full))
	    	    			    .setDescription(getResources().getString(R.string.facebook_post, 
	    	    			    				appObj.facebookName,
	    	    			    				wordsLearned,
	    	    			    				getResources().getString(R.string.app_name)))
	    	    			    .setPicture("http://www.studio.example/images/fb_icon256.png")
	    	    			    .setLink("http://www.studio.example")
	    	    			    .build();
	
	    					// The description fills the facebook_post string with the profile
	    					// name, wordsLearned and the app name.
	    					mSimpleFacebook.publish(feed, onPublishListener);
	    				}
	
	    			};
	
	    			mSimpleFacebook.getProfile(onProfileRequestListener);
	
	    		}
	
	    		@Override
	    		public void onNotAcceptingPermissions() 
	    		{
	    			progDlg.dismiss();
	    	    	LanguageGameApp.displayToast(GameOverActivity.this,
	    					getResources().getString(R.string.facebook_post_fail), Toast.LENGTH_SHORT);
	    		}
	
	    	};
	
	    	// Login starts the chain; every later step runs inside its callbacks.
	    	mSimpleFacebook.login(onLoginListener);
	    }
	    
	    private boolean isNwOn()
	    {
	    	// True while a connection is up or being set up; with no active network the info is
	    	// null and the result is false.
	    	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo info = cm.getActiveNetworkInfo();
	    	return info != null && info.isConnectedOrConnecting();
	    }
}
