/*
 * Shows the results of a finished round and counts down to the next one. onCreate takes the round,
 * level, running totals and this round's gains from the launching intent and fills the views. A
 * Handler-driven Runnable lowers curTick once a second while the activity is resumed. Either the
 * countdown reaching zero or a tap on the start view calls loadNextRound. That method starts
 * GameActivity with the round number plus one and the unchanged running totals, reports RESULT_OK
 * and finishes. The remaining seconds survive recreation through the saved instance state.
 */
package com.dorlebex.languagegame.eng_esp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RoundFinishedActivity extends Activity implements OnClickListener {

	private LanguageGameApp appObj;
	private TextView bYes;
	private TextView tvTick;
	/**
	 * Seconds left before the next round starts automatically; 5 on a fresh start.
	 */
	int curTick = 5;
	private int curRound;
	private int curLevel;
	private int newWordsTotal;
	private int scoreTotal;
	private int newLives;
	private int livesTotal;
	private FlowWidget widget;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_round_finished);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);             
        appObj = (LanguageGameApp) getApplication();
        //set audio stream type
        // set volume control type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);   
        if (savedInstanceState != null) {
        	curTick = savedInstanceState.getInt("curTick", 5);
        	// After recreation at least 2 seconds remain, so a rotation at 1 second still leaves
        	// time to see the screen instead of jumping straight on.
        	if (curTick < 2) { curTick = 2; }
        }   
        Resources res = getResources();
        Intent intent = getIntent();
        //get current round
        curRound = intent.getIntExtra("ROUND", 1);
        curLevel = intent.getIntExtra("LEVEL_ID", 1);
        newWordsTotal = intent.getIntExtra("NEW_WD", 0);
        scoreTotal = intent.getIntExtra("SC_TOTAL", 0);
        livesTotal = intent.getIntExtra("LV_TOTAL", 5);
        TextView tv = (TextView) findViewById(R.id.tv_info_1);
        tv.setText(res.getString(R.string.round_finished, curRound));
        //show if extra lives
        //check if round earned any lives
        newLives = intent.getIntExtra("ROUND_LV", 0);
        LinearLayout layLife = (LinearLayout) findViewById(R.id.lay_life);
        TextView tv1 = (TextView) layLife.findViewById(R.id.tv_info_life);
        if (newLives > 0) {
        	tv1.setVisibility(View.VISIBLE);
        	tv1.setText(res.getString(R.string.extra_life) + ":  ");
        	LinearLayout layLifeImg = (LinearLayout) layLife.findViewById(R.id.lay_life_img);
        	layLifeImg.removeAllViews();
        	// One small heart image per life earned, e.g. 2 new lives draw two hearts after the
        	// label.
        	for( int i=0; i<newLives; i++ ) {
        		ImageView iVlife = new ImageView(this);
        		iVlife.setImageResource(R.drawable.heart_small);
        		layLifeImg.addView(iVlife);
        	}
        }
        else {
        	tv1.setVisibility(View.GONE);
        }
        //total points earned
        tv = (TextView) findViewById(R.id.tv_info_2);
        tv.setText(res.getString(R.string.points_earned) + ": " + scoreTotal);
        //show additional info
        tv1 = (TextView) findViewById(R.id.tv_new_words);
        //get words new count        
        int newWordsRound = intent.getIntExtra("ROUND_WD", 0);
        if (newWordsRound > 0) {
        	tv1.setVisibility(View.VISIBLE);
        	tv1.setText(res.getString(R.string.new_learned) + ": " + newWordsRound);
        }
        else {
        	tv1.setVisibility(View.GONE);
        }
        //for next round
		tv = (TextView) findViewById(R.id.tv_info_3);
		tv.setText(res.getString(R.string.prepare_for_next, curRound+1));
		//setup seconds
		tvTick = (TextView) findViewById(R.id.tv_info_4);
		tvTick.setText(curTick + " " + res.getString(R.string.second));  
		//load next round button
		bYes = (TextView) findViewById(R.id.b_start);
		bYes.setOnClickListener(this);   
        // find and add widget
        widget = new FlowWidget(this);
        LinearLayout l = (LinearLayout) findViewById(R.id.lay_widget);
        l.addView(widget, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));	
        //start music
        if (savedInstanceState == null) {
        	appObj.playSound(LanguageGameApp.SOUND_FANFARE);
        }
    }
    
	/** Called when the activity is finishing. */
	@Override
	protected void onDestroy() {
		//stop callbacks
		h.removeCallbacks(secondTick);
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("curTick", curTick);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Handler on the main thread; secondTick re-posts itself here once a second.
	 */
	Handler h = new Handler();
	
	Runnable secondTick = new Runnable() {
		@Override
		public void run() {
			// From 5, successive runs show 4, 3, 2, 1 and then 0, which loads the next round about
			// 5 seconds after onResume.
			curTick--;
			tvTick.setText(curTick + " " + getResources().getString(R.string.second)); 
			if (curTick <=0) {
				loadNextRound();
			}
			else {
				// Removing before re-posting keeps exactly one tick chain queued, even if onResume
				// already posted one.
				h.removeCallbacks(secondTick);
				h.postDelayed(secondTick, 1000L);
			}
		}		
	};
	
	@Override
	public void onClick(View v) {
		if (v.equals(bYes)) {
			loadNextRound();
		}
	}
	
	@Override
    protected void onPause() {
	    widget.stopAnimation();
	    //stop callbacks
		h.removeCallbacks(secondTick);
	    super.onPause();
    }
	
    @Override
    protected void onResume() {
	    // The countdown runs only while the activity is in the foreground; onPause removes the
	    // pending tick, so the remaining seconds resume where they stopped.
	    h.removeCallbacks(secondTick);
	    h.postDelayed(secondTick, 1000L); 
	    widget.startAnimation();
	    super.onResume();
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Music follows window focus rather than pause and resume, so it also stops while a dialog
		// or the notification shade covers the window.
		if (hasFocus) {
			appObj.resumeMusic(this);
		}
		else {
			appObj.pauseMusic(this);
		}
		super.onWindowFocusChanged(hasFocus);
	}
    
    /**
     * loads next round
     */
    private void loadNextRound() {
    	// Stopping the tick first means a button tap during the countdown cannot later start
    	// GameActivity a second time.
    	h.removeCallbacks(secondTick);
		Intent intent = new Intent(getApplicationContext(), GameActivity.class);
		intent.putExtra("LEVEL_ID", curLevel);
		intent.putExtra("ROUND", curRound+1);	
		//next activity should see total values (because of on going activities)		
		intent.putExtra("NEW_WD", newWordsTotal);
		intent.putExtra("SC_TOTAL", scoreTotal);
		intent.putExtra("LV_TOTAL", livesTotal);
	    // RESULT_OK goes back to the activity that started this one for a result, telling it that
	    // the next round has been launched.
	    startActivity(intent);
	    //give GameActivity result
	    setResult(Activity.RESULT_OK);
	    //kill it
	    finish();
    }
}
