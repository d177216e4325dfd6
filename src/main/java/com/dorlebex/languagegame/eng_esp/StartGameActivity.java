/*
 * Shows the screen before a level starts: its score, learned-word progress and top-score list,
 * plus a seconds countdown that opens the game at zero or when start is tapped. A database helper
 * and two cursors are opened in onCreate and closed in onDestroy, and the list adapter and sync
 * receiver read the live cursors. The countdown runs on a Handler posted once per second only
 * between onResume and onPause. Local sync broadcasts for this level requery the cursors and
 * refresh the list. When the game returns, this screen finishes with RESULT_OK.
 */
package com.dorlebex.languagegame.eng_esp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * StartGameActivity class
 * Activity for starting the game.
 *
 */

public class StartGameActivity extends Activity implements OnClickListener {
	
	private static final int REQ_GAME = 0;
	
	
	private LanguageGameApp	appObj = null;
	private int levelId;
	/**
	 * Seconds left before the game starts automatically.
	 */
	private int curTick = 5;
	private TextView tvTick;
	private TextView bYes;
	private DBOpenHelper	dboh;
	private Cursor cursorLevel;
	private ScoreListAdapter adapter;
	private ListView lvToplist;
	private Cursor cursorTop;
	
	private SyncServiceReceiver		rxService = null;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_game);

		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		appObj = (LanguageGameApp) getApplication();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//Get data
		levelId = getIntent().getIntExtra("LEVEL_ID", 1);
		
		dboh = DBOpenHelper.getInst(this);
		
		//Get top scores
		cursorTop = dboh.getTopScoresCursor(levelId);
			
		//Get data
		cursorLevel = dboh.getLevelsCursor(levelId);
		// Positions the level cursor on its first row before initViews reads the SCORE and TITLE
		// columns.
		cursorLevel.moveToFirst();
				
		
		if (savedInstanceState != null){
			curTick = savedInstanceState.getInt("curTick", 5);
			// A restored count is raised to at least 2. Example: a saved 1 becomes 2, so a
			// recreated screen does not jump straight into the game.
			if (curTick < 2 ) curTick = 2;
		}
		
		
		//Set texts
		initViews();
		
		//Broadcasts
		initBroadcasts();
	}

	
	@Override
	protected void onDestroy() {
		// Stops the countdown and unregisters the receiver before closing the cursors they use,
		// then releases the helper.
		h.removeCallbacks(secondTick);
		appObj.lbm.unregisterReceiver(rxService);

		cursorTop.close();
		cursorLevel.close();
		
		dboh.releaseDBOH();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("curTick", curTick);
		super.onSaveInstanceState(outState);
	}
	
    
	private void initViews() {
		Resources res = getResources();
		
		
		//Dynamic texts
		TextView tv = (TextView) findViewById(R.id.tv_score);
		tv.setText(String.valueOf(cursorLevel.getInt(cursorLevel.getColumnIndex("SCORE"))));

		TextView tv1 =  (TextView) findViewById(R.id.tv_learned);
		int max = dboh.getWordCount(levelId);
		int learned = dboh.getLearnedCount(levelId);
		// Shows text such as 12 of 40, and the progress bar uses the same two numbers as its
		// maximum and its value.
		tv1.setText(learned + " of " + max);
		
		ProgressBar prog = (ProgressBar) findViewById(R.id.prog_learned);
		prog.setMax(max);
		prog.setProgress(learned);
		
		TextView tv2 = (TextView)findViewById(R.id.tv_info_3);
		tv2.setText(res.getString(R.string.prepare_for_next, 1));
		
		tvTick = (TextView)findViewById(R.id.tv_info_4);
		tvTick.setText(curTick + " " + res.getString(R.string.second));

		
		bYes = (TextView) findViewById(R.id.b_start);
		bYes.setOnClickListener(this);
		
		((TextView)findViewById(R.id.tv_info1)).append(":");
		((TextView)findViewById(R.id.tv_info2)).append(":");
		
		TextView tv3 = (TextView)findViewById(R.id.tv_title);
		tv3.append(cursorLevel.getString(cursorLevel.getColumnIndex("TITLE")));
		
		// The adapter reads its column indexes from cursorTop when constructed, so cursorTop must
		// already be open here.
		lvToplist = (ListView) findViewById(R.id.lvScores);
		adapter = new ScoreListAdapter();
		lvToplist.setAdapter(adapter);

		
	}

	@Override
	public void onClick(View v) {
		if (v.equals(bYes)){
			loadGame();
		}	
	}
	
	@Override
	protected void onPause() {
		h.removeCallbacks(secondTick);
		super.onPause();
	}

	
	@Override
	protected void onResume() {
		Log.d("TEST", "SCORE....... " + appObj.scoreIndex);
		// A score index of 5 or more selects position 100; smaller values select that row.
		if (appObj.scoreIndex >=5){
			lvToplist.setSelection(100);
		}else{
			lvToplist.setSelection(appObj.scoreIndex);
		}
		adapter.notifyDataSetChanged();
		
		// Removing before posting keeps repeated resumes from stacking two countdowns; the count
		// continues from curTick.
		h.removeCallbacks(secondTick);
		h.postDelayed(secondTick, 1000);
		super.onResume();
	}

	
	Handler h = new Handler();
	
	Runnable secondTick = new Runnable() {
		
		@Override
		public void run() {
			// Starting from 5, the runs show 4, 3, 2, 1 and 0 about one second apart, and the run
			// that reaches 0 opens the game.
			curTick--;
			tvTick.setText(curTick + " " + getResources().getString(R.string.second));

	
			h.removeCallbacks(secondTick);
			if (curTick <= 0){
				loadGame();
			}else{
				h.postDelayed(secondTick, 1000);
			}
			
		}
	};
	
	/**
	 * Called when user starts or stops using the activity.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			appObj.resumeMusic(this);
		}
		else{
			appObj.pauseMusic(this);
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	
	private void loadGame() {
		// Cancels any pending tick so a tap on start cannot be followed by a second launch from
		// the countdown.
		h.removeCallbacks(secondTick);
		Intent i = new Intent(getApplicationContext(), GameActivity.class);
		i.putExtra("LEVEL_ID",levelId);
		startActivityForResult(i,REQ_GAME);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the game closes this screen, whatever its resultCode.
		if (requestCode == REQ_GAME) {
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	// ---------------------------------------------------------------------------------------

	
	private class ScoreListAdapter extends BaseAdapter {

		/**
		 * Column indexes are looked up once; a requery keeps the same query, so they stay valid.
		 */
		private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private int	idName = cursorTop.getColumnIndex("NICK");
		private int idScore = cursorTop.getColumnIndex("T_SCORE");
		private int idRank = cursorTop.getColumnIndex("T_RANK");
		private int idUser = cursorTop.getColumnIndex("UNAME");
		private ColorStateList colorNormal = getResources().getColorStateList(R.color.content_color_2);
		private ColorStateList colorHighlight = getResources().getColorStateList(R.color.content_highlight);
		
		public ScoreListAdapter(){
		}
		
		@Override
		public int getCount() {
			// Read live from the cursor, so a requery followed by notifyDataSetChanged changes the
			// row count.
			return cursorTop.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			View v = convertView;
			if (convertView == null) {
				v = inflater.inflate(R.layout.item_score, null);
			}

			TextView tvName = (TextView) v.findViewById(R.id.tv_name);
			TextView tvScore = (TextView) v.findViewById(R.id.tv_score);

			if (position < cursorTop.getCount()) {
				//Get details
				cursorTop.moveToPosition(position);
				int rank = cursorTop.getInt(idRank);
				// A positive rank gives a label such as 3) name; a rank of 0 or less shows --
				// before the name, and a negative score shows ---.
				if (rank > 0){ 
					tvName.setText(String.valueOf(rank) + ") " + cursorTop.getString(idName));
				}else{
					tvName.setText("-- " + cursorTop.getString(idName));
				}
				
				int score = cursorTop.getInt(idScore);
				if (score >= 0 ){
					tvScore.setText(String.valueOf(score));
				}else{
					tvScore.setText("---");
				}
				
				//Change textcolor if it is own
				if (cursorTop.getString(idUser).compareTo(appObj.userName) == 0){ 
					tvName.append(" (" + getResources().getString(R.string.you) + ")");
					tvName.setTextColor(colorHighlight);
					tvScore.setTextColor(colorHighlight);
				}else{
					tvName.setTextColor(colorNormal);
					tvScore.setTextColor(colorNormal);
				}
			}

			return v;
		}

	}
	
	
	
	
	public class SyncServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int level = intent.getIntExtra("LEVEL_ID", 0);
			// Broadcasts for other levels are ignored; a missing LEVEL_ID extra reads as 0.
			if (level == levelId) {
				Log.d("TEST","BC: " + action);
				if (action.equals(TaskScoreoidSync.B_C_SCOREOID_RANK_SUCCESS)
						|| action.equals(TaskScoreoidSync.B_C_SCOREOID_SUBMIT_SUCCESS)
						|| action.equals(TaskScoreoidSync.B_C_SCOREOID_TOPSCORES_SUCCESS)){
					// Both cursors are requeried, then the list selection and rows are refreshed.
					cursorLevel.requery();
					cursorTop.requery();
					if (appObj.scoreIndex >=5){
						lvToplist.setSelection(100);
					}else{
						lvToplist.setSelection(appObj.scoreIndex);
					}
					adapter.notifyDataSetChanged();

				}

			}
		}
	}
	

	private void initBroadcasts() {
		// Setup our brodcast receiver
		rxService = new SyncServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(TaskScoreoidSync.B_C_SCOREOID_RANK_SUCCESS);
		filter.addAction(TaskScoreoidSync.B_C_SCOREOID_SUBMIT_SUCCESS);
		filter.addAction(TaskScoreoidSync.B_C_SCOREOID_TOPSCORES_SUCCESS);
		
		// Registered for the whole life of the activity and removed in onDestroy, so updates also
		// arrive while it is paused.
		appObj.lbm.registerReceiver(rxService, filter);
	}

}
