/*
 * Runs one timed round of a five-choice vocabulary quiz: each question shows a word from the
 * current level and five translations, one of them correct, drawn from a database cursor. State
 * comes in from the launching Intent (round, level, lives, score, new-word count) or from the
 * saved Bundle, and leaves through an Intent to RoundFinishedActivity after 30 answered questions
 * or to GameOverActivity when lives run out or Back is pressed. One Handler drives the countdown
 * tick, the staggered answer fly-in, the score count-up and the delayed reveal after a wrong
 * answer; each self-rescheduling runnable removes its own pending copy before posting again. Every
 * answer also updates the word's memorized percentage and a daily progress counter in preferences.
 */
package com.dorlebex.languagegame.eng_esp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdView;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class GameActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Application object that supplies the preferences (pref) and their editor (ed), sound
	 * playback and the music switch.
	 */
	private LanguageGameApp appObj;
	/**
	 * qIndexRound counts questions answered in this round against the 30-question limit; the
	 * *Total values are carried between rounds through Intent extras, while the *Round values are
	 * reported for this round only.
	 */
	private int livesTotal, qIndexRound, scoreTotal, newWordsTotal, newWordsRound, newLivesRound, currentLevel, currentRound;
	/**
	 * isWrongSelected becomes true on the first wrong answer or timeout of the round and then
	 * withholds the bonus life at round end.
	 */
	private boolean isPaused, isWrongSelected;
	/**
	 * Milliseconds: each countdown tick subtracts the wall-clock time elapsed since
	 * countDownLastUpdate from countDownLeft.
	 */
	long countDownTotal, countDownLeft, countDownLastUpdate;
	//Widgets
	private TextView tvWord, tvScore, tvScoreInfo, tvPauseInfo;
	/**
	 * Slot i of tvAnswers, answerViews, curAnswerId and strPendingA always describes the same
	 * on-screen answer.
	 */
	private TextView[] tvAnswers = new TextView[5];
	private View[] answerViews = new View[5];
	private LinearLayout layPause, layHearts;
	private RelativeLayout layGamePaused;
	private ProgressBar progLevel;
	private View heartView;
	private MediaPlayer mpMusic;
	//Data
	private Random random = new Random(System.currentTimeMillis());
	/**
	 * Reopened for every question so the word selection sees the latest memorized values.
	 */
	private Cursor cursorWords;
	private DBOpenHelper dboh;
	private FlowWidget widgetFlow;
	private ParticlesWidget widgetParticles;
	private Animation animBlink;
	private AnimationSet animFly;
	private CountdownWidget countDown;
	private Handler handler = new Handler();
	/**
	 * Per-level question counter stored under "Q_CNT" plus the level id; it is passed, minus 5, to
	 * the word queries and stamped on each shown word.
	 */
	int lastQuestionCounter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		//Set 32 bit color mode
		getWindow().setFormat(PixelFormat.RGBA_8888);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	    appObj = (LanguageGameApp)getApplication();
	    setupGameMusic();
	    //Get data from Intent
	    Intent launchingIntent = getIntent();
	    // Round and level default to 1 when the Intent lacks them.
	    currentRound = launchingIntent.getIntExtra("ROUND", 1);
		currentLevel = launchingIntent.getIntExtra("LEVEL_ID", 1);
		//Set countdown time based on round
		if(currentRound <= AppConfig.COUNTDOWN_DURATIONS.length) {
			// Round N uses entry N-1; rounds past the end of the table reuse the last entry, so
			// with four entries round 6 uses index 3.
			countDownTotal = AppConfig.COUNTDOWN_DURATIONS[currentRound-1];
		}
		else {
			countDownTotal = AppConfig.COUNTDOWN_DURATIONS[AppConfig.COUNTDOWN_DURATIONS.length-1];
		}
		//Set class variables
		if(savedInstanceState == null) {
			//Set variables
			isPaused = false; isWrongSelected = false; newWordsRound = 0; newLivesRound = 0; qIndexRound = 0;
			// A fresh start begins with 5 lives, 0 new words and 0 score unless the previous
			// screen passed other values.
			livesTotal = launchingIntent.getIntExtra("LV_TOTAL", 5);
			newWordsTotal = launchingIntent.getIntExtra("NEW_WD", 0);
			scoreTotal = launchingIntent.getIntExtra("SC_TOTAL", 0);
			//Set countdown time
			countDownLeft = countDownTotal;
		}
		else {
			//Restore variables
			isWrongSelected = savedInstanceState.getBoolean("isWrongSelected");
			isPaused = savedInstanceState.getBoolean("isPaused");
			// Restores the values written in onSaveInstanceState under the same keys.
			qIndexRound = savedInstanceState.getInt("qIndexRound");
			livesTotal = savedInstanceState.getInt("livesTotal");
			newWordsTotal = savedInstanceState.getInt("newWordsTotal");
			newLivesRound = savedInstanceState.getInt("newLivesRound");
			newWordsRound = savedInstanceState.getInt("newWordsRound");
			scoreTotal = savedInstanceState.getInt("scoreTotal");
			//Set countdown time
			countDownLeft = savedInstanceState.getLong("countDownLeft");
		}
		//Restore the question counter of this level
		lastQuestionCounter = appObj.pref.getInt("Q_CNT" + currentLevel, 6);
		// Order matters: the scores and counters above must be set before initViews reads them,
		// and initDb sets the column indices that loadNextQuestion and the views it fills depend
		// on.
		initDb(); initViews(); initAds();
		if (savedInstanceState == null) {
			loadNextQuestion(true);
		}
		else {
			// A recreated activity shows the same question, rebuilt from the saved word ids
			// instead of being picked again at random.
			reloadPreviousQuestion(savedInstanceState);
		}
		// A game saved while paused comes back paused; otherwise the answers fly in and the
		// countdown starts running.
		if (isPaused) {
			pauseGame(true);
		}
		else {
			startAnswerFlyIn();
			// unPauseGame resets countDownLastUpdate, so time spent before this point is not
			// charged to the question.
			unPauseGame(true);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removing all four runnables keeps any queued tick or animation from touching views after
		// destruction.
		cursorWords.close();
		dboh.releaseDBOH();
		handler.removeCallbacks(runAnswerAnimation);
		handler.removeCallbacks(runUpdateCountDown);
		handler.removeCallbacks(runScoreAnim);
		handler.removeCallbacks(rUpdateOnWrong);
		mpMusic.release();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isWrongSelected", isWrongSelected);
		outState.putBoolean("isPaused", isPaused);
		outState.putInt("qIndexRound", qIndexRound);
		outState.putInt("scoreTotal", scoreTotal);
		outState.putInt("newWordsTotal", newWordsTotal);
		outState.putInt("newLivesRound", newLivesRound);
		outState.putInt("newWordsRound", newWordsRound);
		outState.putInt("livesTotal", livesTotal);
		outState.putLong("countDownLeft", countDownLeft);
		// These are database W_ID values, not cursor positions, because loadNextQuestion converts
		// them before returning.
		outState.putInt("curWordId", curWordId);
		for (int i = 0; i < 5; i++) {
			outState.putInt("curAnswerId"+i, curAnswerId[i]);
		}
		super.onSaveInstanceState(outState);
	}
	
	private void initDb() {
		dboh = DBOpenHelper.getInst(this);
		// The column indices taken from this first cursor are reused on every later cursor from
		// getWordsCursor, so those queries must return the same column layout.
		cursorWords = dboh.getWordsCursor(currentLevel, lastQuestionCounter - 5);
		cIndexOrig = cursorWords.getColumnIndex("ORIG");
		cIndexTrans = cursorWords.getColumnIndex("TRANS");
		cIndexWid = cursorWords.getColumnIndex("W_ID");
	}

	private void initAds() {
		final AdView adView = (AdView)findViewById(R.id.adView);
	    adView.setAdListener(new AdListener() {
			@Override
			public void onDismissScreen(Ad arg0) { }
			@Override
			public void onFailedToReceiveAd(Ad arg0, ErrorCode errCode) { Log.d("TEST", "Admob Error " + errCode.name()+ ", "+ errCode.toString());
			}
			@Override
			public void onLeaveApplication(Ad arg0) { }
			@Override
			public void onPresentScreen(Ad arg0) { }
			@Override
			public void onReceiveAd(Ad arg0) {
				// The ad view is made visible only once an ad has actually arrived.
				adView.setVisibility(View.VISIBLE);
			}
		});
	    AdRequest adRequest = new AdRequest();
	    adView.loadAd(adRequest);
	}

	private void initViews() {		
		//Instantiate variables 
		countDown = new CountdownWidget(this);
		LinearLayout layWidget = (LinearLayout)findViewById(R.id.lay_widget);
		layWidget.addView(countDown, new LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT));
		
		LinearLayout layAnswers = (LinearLayout)findViewById(R.id.lay_answers);
		LayoutInflater inflater = getLayoutInflater();
		for (int i=0; i < 5; i++) {
			// The fifth slot inflates a different layout from the first four.
			if (i == 4) {
				answerViews[i] = inflater.inflate(R.layout.item_answer2, null);	
			}
			else {
				answerViews[i] = inflater.inflate(R.layout.item_answer, null);
			}
			tvAnswers[i] = (TextView)answerViews[i].findViewById(R.id.tv_orig);
			LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, 0);
			// Zero height with weight 1 splits the answer area's height equally among the five
			// slots.
			spacerParams.weight = 1;
			layAnswers.addView(answerViews[i], spacerParams);
			answerViews[i].setOnClickListener(this);
		}
		tvWord = (TextView)findViewById(R.id.tv_orig);
		
		tvScore = (TextView)findViewById(R.id.tv_score);
		tvScore.setText(String.valueOf(scoreTotal));
		tvScoreInfo = (TextView)findViewById(R.id.tv_score_info);
		tvScoreInfo.setText(getResources().getString(R.string.score)+": ");
		
		layHearts = (LinearLayout)findViewById(R.id.lay_hearts);
		updateHearts();
		
		progLevel = (ProgressBar)findViewById(R.id.prog_level);
		// Thirty steps, one per answered question, matching the qIndexRound >= 30 end-of-round
		// test.
		progLevel.setMax(30);
		progLevel.setProgress(qIndexRound);
		
		layPause = (LinearLayout)findViewById(R.id.lay_pause);
		layPause.setOnClickListener(this);
		
		layGamePaused = (RelativeLayout)findViewById(R.id.lay_game_paused);
		layGamePaused.setOnClickListener(this);
		tvPauseInfo = (TextView) layGamePaused.findViewById(R.id.tv_pause_info);
		widgetFlow = new FlowWidget(this);
		LinearLayout layPausedWidget = (LinearLayout)layGamePaused.findViewById(R.id.lay_widget);
		layPausedWidget.addView(widgetFlow, new LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT));
		
		LinearLayout layParticles = (LinearLayout)findViewById(R.id.lay_particles);
		widgetParticles = new ParticlesWidget(this);
		layParticles.addView(widgetParticles, new LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT));		
		//Animations
		animBlink = new AlphaAnimation(0.2f, 1.0f);
		// The pause hint pulses from 20% to full opacity every second until unPauseGame clears it.
		animBlink.setDuration(1000);
		animBlink.setRepeatCount(Animation.INFINITE);
		
		// Moves the last heart up by 2.5 times its own height while fading it out over 650 ms;
		// when it ends, updateHearts redraws the row using the already decremented life count.
		animFly = new AnimationSet(true);
		TranslateAnimation tanim1 = 
				new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, -2.5f);
		tanim1.setDuration(650);
		AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
		animation1.setDuration(650);
		animFly.addAnimation(tanim1);
		animFly.addAnimation(animation1);
		animFly.setInterpolator(new AccelerateInterpolator());
		animFly.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				updateHearts();
			}
		});
	}


	/**
	 * Rebuilds one heart per life and keeps the last one in heartView for animFly; with zero lives
	 * heartView stays null.
	 */
	private void updateHearts() {
		heartView = null;
		layHearts.removeAllViews();
		for(int i = 0; i < livesTotal; i++) {
			ImageView heartImage = new ImageView(this);
			heartImage.setImageResource(R.drawable.heart);
			layHearts.addView(heartImage);
			if(i == livesTotal-1) {
				heartView = heartImage;
			}
		}
		// With more than six hearts the "Score:" label is hidden.
		if(livesTotal > 6) {
			tvScoreInfo.setVisibility(View.GONE);
		}
		else {
			tvScoreInfo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * While loadNextQuestion picks a question these hold cursor positions; once it returns they
	 * hold W_ID values.
	 */
	int[] curAnswerId = new int[5];
	int curWordId = 0;
	private int cIndexOrig, cIndexTrans, cIndexWid;
	
	@Override
	public void onClick(View v) {
		boolean isAnswerClick = false;
		// While a wrong answer is being shown, answer clicks are ignored, but the pause controls
		// below still work.
		if(!isWrongInDisplay) {
			// The correct slot is found by matching ids before anything changes, because a wrong
			// answer replaces curAnswerId with the next question's ids.
			int correctIndex = 0;
			for(int i = 0; i < 5; i++) {
				if(curAnswerId[i] == curWordId) {
					correctIndex = i;
					break;
				}
			}
			for(int i = 0; i < 5; i++) {
				if (v.equals(answerViews[i])) {
					// Any answer stops the clock; it only restarts once the next question is on
					// screen.
					handler.removeCallbacks(runUpdateCountDown);
					qIndexRound++;
					progLevel.setProgress(qIndexRound);
					if(curAnswerId[i] == curWordId) {
						widgetParticles.createStars();
						updateMemorized(true);
						int prevScore = scoreTotal;
						// Points scale with level and remaining time: level 3 with 4000 of 8000 ms
						// left gives (200 + 100) * 0.5 = 150; the compound assignment narrows the
						// float result back to int.
						scoreTotal += (float)((currentLevel-1)*100 + 100) * countDownLeft/countDownTotal;
						startScoreAnim(prevScore);
						// After the 30th answer a round with no wrong answer earns a bonus life,
						// up to a maximum of 10.
						if(qIndexRound >= 30) {
							if(!isWrongSelected) {
								if(livesTotal < 10) {
									livesTotal++;
									newLivesRound++;
								}
							}
							loadRoundFinished();
						}
						else {
							appObj.playSound(LanguageGameApp.SOUND_CORRECT);
							loadNextQuestion(true);
							startAnswerFlyIn();
							// loadNextQuestion refilled countDownLeft, so the bar is redrawn full
							// before ticking resumes.
							countDown.updateProgress(countDownTotal, countDownLeft);
							handler.post(runUpdateCountDown);
						}
					}
					else {
						onWrongAnswer(correctIndex, i);
					}
					isAnswerClick = true;
					break;
				}
			}
		}
		// Pause and resume are handled only when the click was not on an answer.
		if(!isAnswerClick) {
			if(v.equals(layPause)) {
				pauseGame(false);
			}
			else if(v.equals(layGamePaused)) {
				unPauseGame(false);
			}
		}
	}
	
	/**
	 * Shared by wrong clicks, which pass the chosen slot, and timeouts, which pass -1 so no slot
	 * turns red.
	 */
	private void onWrongAnswer(int correctIndex, int selectedIndex) {
		livesTotal--;
		isWrongSelected = true;
		updateMemorized(false);
		handler.removeCallbacks(runUpdateCountDown);
		appObj.playSound(LanguageGameApp.SOUND_WRONG);
		// Lives are checked first, so losing the last life ends the game even on the 30th
		// question.
		if(livesTotal <= 0) {
			loadGameOver();
		}
		else if(qIndexRound >= 30) {
			loadRoundFinished();
		}
		else {
			// Loading with isInit false only fills strPendingQ and strPendingA, leaving the old
			// board on screen for the green and red highlight.
			loadNextQuestion(false);
			handler.removeCallbacks(runUpdateCountDown);
			handler.removeCallbacks(rUpdateOnWrong);
			answerViews[correctIndex].setBackgroundResource(R.drawable.button_green);
			if(selectedIndex >= 0) {
				answerViews[selectedIndex].setBackgroundResource(R.drawable.button_red);
			}
			if(heartView != null) {
				heartView.startAnimation(animFly);
			}
			// Blocks answer clicks until rUpdateOnWrong shows the pending question 650 ms later.
			isWrongInDisplay = true;
			//Show correct answer delay
			handler.postDelayed(rUpdateOnWrong, 650);
		}
	}

	private void loadRoundFinished() {
		Intent nextScreen = new Intent(getApplicationContext(), RoundFinishedActivity.class);
		nextScreen.putExtra("LEVEL_ID", currentLevel);
		nextScreen.putExtra("ROUND", currentRound);
		nextScreen.putExtra("NEW_WD", newWordsTotal);
		nextScreen.putExtra("ROUND_WD", newWordsRound);
		nextScreen.putExtra("ROUND_LV", newLivesRound);
		nextScreen.putExtra("SC_TOTAL", scoreTotal);
		nextScreen.putExtra("LV_TOTAL", livesTotal);
		startActivity(nextScreen);
		// isGameEnd keeps onPause from showing the pause overlay while the activity finishes.
		isGameEnd = true;
		finish();
	}
	
	private void loadGameOver() {
		//if this is high score, update
		Cursor cursorLevel = dboh.getLevelsCursor(currentLevel);
		cursorLevel.moveToFirst();
		int topScore = cursorLevel.getInt(cursorLevel.getColumnIndex("SCORE"));
		boolean isTopScore = false;
		if(scoreTotal > topScore) {
			topScore = scoreTotal;
			dboh.updateLevelTopScore(currentLevel, topScore);
			isTopScore = true;
		}
		Intent nextScreen = new Intent(getApplicationContext(), GameOverActivity.class);
		nextScreen.putExtra("LEVEL_ID", currentLevel);
		nextScreen.putExtra("SC_TOTAL", scoreTotal);
		nextScreen.putExtra("NEW_WD", newWordsTotal);
		nextScreen.putExtra("SC_IS_TOP", isTopScore);
		startActivity(nextScreen);
		cursorLevel.close();
		isGameEnd = true;
		finish();
	}
	
	@Override
	protected void onPause() {
		if(!isGameEnd) {
			pauseGame(true);
		}
		// Saving the counter lets the next session continue the numbering instead of restarting at
		// 6.
		appObj.ed.putInt("Q_CNT" + currentLevel, lastQuestionCounter);
		appObj.ed.commit();
		super.onPause();
	}
	
	private int curScoreAnimStep;
	private int previousScore;
	
	/**
	 * Counts the score label up from previousScore to scoreTotal in ten 125 ms steps.
	 */
	private void startScoreAnim(int previousScore) {
		this.previousScore = previousScore;
		curScoreAnimStep = 0;
		handler.post(runScoreAnim);
	}
	
	private Runnable runScoreAnim = new Runnable() {
		@Override
		public void run() {
			if(curScoreAnimStep > 0) {
				// Linear steps: from 100 to 250, step 4 shows 100 + 4 * 150 / 10 = 160; the tenth
				// call writes the exact total.
				int curScore = previousScore + (int)((float)curScoreAnimStep*(scoreTotal-previousScore)/10f);
				tvScore.setText(String.valueOf(curScore));
			}
			curScoreAnimStep++;
			handler.removeCallbacks(runScoreAnim);
			if(curScoreAnimStep < 10) {
				handler.postDelayed(runScoreAnim, 125);
			}
			else {
				tvScore.setText(String.valueOf(scoreTotal));
			}
		}
	};
	
	/**
	 * With isInit true the question is drawn straight onto the views; with false it is only stored
	 * in the pending strings for rUpdateOnWrong.
	 */
	private void loadNextQuestion(boolean isInit) {
		if(cursorWords != null) {
			cursorWords.close();
		}
		//Get new data
		cursorWords = dboh.getWordsCursor(currentLevel, lastQuestionCounter - 5);
		int cursorLength = cursorWords.getCount();
		int countZero = dboh.getWordCountZero(currentLevel, lastQuestionCounter - 5);
		int countLearned = dboh.getWordCountLearned(currentLevel, lastQuestionCounter - 5);
		// The index arithmetic below treats the rows as three blocks: never-learned words first,
		// learning words next, learned words in the last countLearned positions.
		int countLearning = cursorLength - countZero - countLearned;
		Log.d("TEST", "zero: "+countZero+", learning: "+countLearning+", learned: "+countLearned);
		//Choose from 3 groups of words
		if(countLearning == 0 && (countZero == 0 || countLearned == 0)) {
			// With no learning words and at most one of the other groups non-empty, any row may be
			// picked.
			curWordId = random.nextInt(cursorLength);
			Log.d("TEST", "algo full set "+curWordId);
		}
		else if(random.nextInt(100) > 80 && countLearned > 0) {
			// nextInt(100) > 80 is true for 81 to 99, so about 19% of the time a random learned
			// word is reviewed.
			curWordId = (cursorLength-countLearned)+random.nextInt(countLearned);
			Log.d("TEST", "algo-b, learned set "+curWordId);
		}
		else if(countLearning <= 30 && countZero > 0 && 
				random.nextInt(100) > 80) {
			// While at most 30 words are in progress, a second 19% roll may introduce a new
			// zero-level word.
			curWordId = random.nextInt(countZero);
			Log.d("TEST", "algo-a, zero set "+curWordId);
		}
		else {
			// Otherwise the first learning row, at position countZero, is asked; with none
			// learning, a random zero-level word is used.
			if(countLearning > 0) {
				curWordId = countZero;
				Log.d("TEST", "algo-a, learning set "+curWordId);
			}
			else {
				curWordId = random.nextInt(countZero);
				Log.d("TEST", "algo-a, forced zero set "+curWordId);
			}
		}
		//Set question from everything
		cursorWords.moveToPosition(curWordId);
		strPendingQ = cursorWords.getString(cIndexOrig);
		if(isInit) {
			tvWord.setText(strPendingQ);
		}
		// The correct translation is placed in a random slot from 0 to 4.
		int posAnswer = random.nextInt(5);
		curAnswerId[posAnswer] = curWordId;
		strPendingA[posAnswer] = cursorWords.getString(cIndexTrans);
		if(isInit) {
			answerViews[posAnswer].setBackgroundResource(R.drawable.button_tx);
			tvAnswers[posAnswer].setText(strPendingA[posAnswer]);
		}
		//Fill remaining answers randomly
		for(int n = 0; n < 5; n++) {
			// Each wrong answer must be a different row from the correct one and from earlier
			// slots, and must not have the same translation text; the retry loop therefore needs
			// at least five rows with distinct translations.
			if(n != posAnswer) {
				boolean isUnique = false;
				int rand = 0;
				while(!isUnique) {
					//Avoid Duplicates
					rand = random.nextInt(cursorWords.getCount());
					// Drawing the correct row again simply retries.
					if(rand != curWordId) {
						isUnique = true;
						//Verify that it was not already chosen
						for(int m = 0; m < n; m++) {
							if(curAnswerId[m] == rand) {
								isUnique = false;
								break;
							}
						}
						//Verify that it does not have the text of the correct answer
						if(isUnique) {
							cursorWords.moveToPosition(rand);
							if(strPendingA[posAnswer].compareTo(cursorWords.getString(cIndexTrans)) == 0) {
								isUnique = false;
							}
						}
					}
				}
				curAnswerId[n] = rand;
				cursorWords.moveToPosition(rand);
				strPendingA[n] = cursorWords.getString(cIndexTrans);
				if(isInit) {
					answerViews[n].setBackgroundResource(R.drawable.button_tx);
					tvAnswers[n].setText(strPendingA[n]);
				}
			}
		}
		//Convert cursor positions to word ids
		cursorWords.moveToPosition(curWordId);
		// Positions are converted to W_ID values only after every cursor move by position has
		// finished.
		curWordId = cursorWords.getInt(cIndexWid);
		for(int i = 0; i < 5; i++) {
			cursorWords.moveToPosition(curAnswerId[i]);
			curAnswerId[i] = cursorWords.getInt(cIndexWid);
		}
		// The shown word is stamped with the current counter, and the counter then moves on for
		// the next question.
		dboh.updateWordViewIndex(curWordId, lastQuestionCounter);
		lastQuestionCounter++;
		progLevel.setProgress(qIndexRound);
		// Every new question starts with the full countdown.
		countDownLeft = countDownTotal;
		countDownLastUpdate = System.currentTimeMillis();
		isWrongInDisplay = false;
	}
	
	/**
	 * Rebuilds the board from saved W_ID values, looking up each word separately by id.
	 */
	private void reloadPreviousQuestion(Bundle savedInstanceState) {
		curWordId = savedInstanceState.getInt("curWordId");
		Cursor cursor = dboh.getWordsById(curWordId);
		cursor.moveToFirst();
		tvWord.setText(cursor.getString(cursor.getColumnIndex("ORIG")));
		cursor.close();
		for (int i = 0; i < 5; i++) {
			curAnswerId[i] = savedInstanceState.getInt("curAnswerId"+i);
			cursor = dboh.getWordsById(curAnswerId[i]);
			cursor.moveToFirst();
			// Highlights left from a wrong answer are cleared.
			answerViews[i].setBackgroundResource(R.drawable.button_tx);
			tvAnswers[i].setText(cursor.getString(cursor.getColumnIndex("TRANS")));
			cursor.close();
		}
		isWrongInDisplay = false;
	}
	
	/**
	 * Question and answer text prepared for the next screen but not yet shown during a
	 * wrong-answer reveal.
	 */
	private String strPendingQ;
	private String[] strPendingA = new String[5];
	private boolean isWrongInDisplay = false;
	
	/**
	 * Runs 650 ms after a wrong answer to swap the highlighted board for the prepared question.
	 */
	private Runnable rUpdateOnWrong = new Runnable() {
		@Override
		public void run() {
			isWrongInDisplay = false;
			tvWord.setText(strPendingQ);
			for (int i = 0; i < 5; i++) {
				answerViews[i].setBackgroundResource(R.drawable.button_tx);
				tvAnswers[i].setText(strPendingA[i]);
			}
			startAnswerFlyIn();
			countDown.updateProgress(countDownTotal, countDownLeft);
			// The question was prepared 650 ms ago, so its time starts now; a paused game starts
			// the countdown when it is resumed.
			countDownLastUpdate = System.currentTimeMillis();
			if(!isPaused) {
				handler.post(runUpdateCountDown);
			}
		}
	};
	
	/**
	 * Moves the word's memorized percentage 30% of the way toward 100 on a correct answer and back
	 * by the same amount on a wrong one.
	 */
	private void updateMemorized(boolean isCorrect) {
		Cursor cursor = dboh.getWordsById(curWordId);
		cursor.moveToFirst();
		float mem = DBOpenHelper.intToPc(cursor.getInt(cursor.getColumnIndex("MEM")));
		Log.d("TEST", "updateMemorized1-1: "+mem);
		float newMem;
		if(isCorrect) {
			// Example: 50 becomes 50 + 50 * 0.3 = 65.
			newMem = mem + (100.0f - mem)*30.0f/100f;
			if(newMem > 100) {
				newMem = 100;
			}
		}
		else {
			// Example: 50 becomes 35, but 20 would become -4 and is replaced by a small random
			// value.
			newMem = mem - (100.0f - mem)*30.0f/100f;
			if(newMem < 0) {
				//TO avoid equal memorized values on breadcrumbs - assign values into range 0 - 0.1
				newMem = 0.001f + (random.nextInt(100))/1000f;
			}
		}
		// The update is keyed by the W_ID read from the row.
		dboh.updateWordMemorized(cursor.getInt(cursor.getColumnIndex("W_ID")), newMem);
		Log.d("TEST", "updateMemorized1-2: "+newMem);
		//Check for daily goal
		if(mem < 80 && newMem >= 80) {
			// A word counts as newly learned when it crosses 80%, for the run totals and for
			// today's daily goal.
			newWordsTotal++;
			newWordsRound++;
			//Reset counter if the last saved date is not today
			Calendar curCal = Calendar.getInstance();
			Calendar lastCal = Calendar.getInstance();
			// With no stored date the epoch default never matches today, so the first learned word
			// starts the daily count at 1.
			long timestamp = appObj.pref.getLong("DL_DT", 0);
			lastCal.setTime(new Date(timestamp));
			//NEW DAY
			if(curCal.get(Calendar.YEAR) != lastCal.get(Calendar.YEAR) || 
					curCal.get(Calendar.DAY_OF_YEAR) != lastCal.get(Calendar.DAY_OF_YEAR)) {
				Log.d("TEST", "DAILY - NEW: ");
				appObj.ed.putInt("DL_CNT", 1);
				appObj.ed.putLong("DL_DT", curCal.getTimeInMillis());
			}
			//SAME DAY
			else {
				int dailyProgress = appObj.pref.getInt("DL_CNT", 0);
				dailyProgress++;
				appObj.ed.putInt("DL_CNT", dailyProgress);
				Log.d("TEST", "DAILY - CONTINUED: "+dailyProgress);
			}
			appObj.ed.commit();
		}
		cursor.close();
	}
	
	/**
	 * Hides all five answers and fades the word in over 300 ms, while runAnswerAnimation reveals
	 * the answers one slot at a time.
	 */
	private void startAnswerFlyIn() {
		for(int i = 0; i < 5; i++) {
			answerViews[i].setVisibility(View.INVISIBLE);
		}
		answerAnimStep = 0;
		AlphaAnimation animWord = new AlphaAnimation(0.0f , 1.0f);
		animWord.setDuration(300);
		tvWord.startAnimation(animWord);
		handler.removeCallbacks(runAnswerAnimation);
		handler.post(runAnswerAnimation);
	}
	
	private int answerAnimStep = 0;
	
	/**
	 * Each call slides one slot in from one width to the right while fading it in, then schedules
	 * the next slot.
	 */
	private Runnable runAnswerAnimation = new Runnable() {
		@Override
		public void run() {
			TranslateAnimation anim1 = 
					new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f, 
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
			AlphaAnimation animation2 = new AlphaAnimation(0.0f , 1.0f);
			// From round 7 on the animations get shorter (125 ms instead of 300) and the stagger
			// between slots drops from 125 to 60 ms.
			if(currentRound < 7) {
				anim1.setDuration(300);
				animation2.setDuration(300);
			}
			else {
				anim1.setDuration(125);
				animation2.setDuration(125);
			}
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(anim1);
			set.addAnimation(animation2);
			set.setInterpolator(new DecelerateInterpolator());
			answerViews[answerAnimStep].setVisibility(View.VISIBLE);
			answerViews[answerAnimStep].startAnimation(set);
			answerAnimStep++;
			handler.removeCallbacks(runAnswerAnimation);
			if(answerAnimStep < 5) {
				if(currentRound < 7) {
					handler.postDelayed(runAnswerAnimation, 125);
				}
				else {
					handler.postDelayed(runAnswerAnimation, 60);
				}
			}
			else {
				answerAnimStep = 0;
			}
		}
	};
	
	private boolean isGameEnd = false;
	
	@Override
	public void onBackPressed() {
		// Back while paused resumes the game; otherwise it ends the game through the game-over
		// path, including the top-score check.
		if (isPaused) {
			unPauseGame(false);
		}
		else {
			handler.removeCallbacks(runUpdateCountDown);
			loadGameOver();
		}
	}
	
	private void pauseGame(boolean wasPaused) {
		isPaused = true;
		widgetFlow.startAnimation();
		widgetParticles.stopAnimation();
		layGamePaused.setVisibility(View.VISIBLE);
		// Stopping the tick keeps countDownLeft at the time remaining when the game was paused.
		handler.removeCallbacks(runUpdateCountDown);
		AlphaAnimation animation1 = new AlphaAnimation(0.2f, 1.0f);
		animation1.setDuration(400);
		layGamePaused.startAnimation(animation1);
		tvPauseInfo.startAnimation(animBlink);
	}

	private void unPauseGame(boolean wasPaused) {
		isPaused = false;
		widgetFlow.stopAnimation();
		widgetParticles.startAnimation();
		tvPauseInfo.clearAnimation();
		layGamePaused.setVisibility(View.GONE);
		countDown.updateProgress(countDownTotal, countDownLeft);
		// Resetting the timestamp means time spent paused is not subtracted on the next tick.
		countDownLastUpdate = System.currentTimeMillis();
		handler.removeCallbacks(runUpdateCountDown);
		handler.post(runUpdateCountDown);
	}
	
	private Runnable runUpdateCountDown = new Runnable() {
		@Override
		public void run() {
			long curTime = System.currentTimeMillis();
			// Measuring real elapsed time instead of counting 200 ms steps keeps the countdown
			// accurate even when ticks run late.
			countDownLeft -= (curTime - countDownLastUpdate);
			countDownLastUpdate = curTime;
			handler.removeCallbacks(runUpdateCountDown);
			if(countDownLeft <= 0) {
				countDown.updateProgress(countDownTotal, 0);
				int correctIndex = 0;
				for(int i = 0; i < 5; i++) {
					if(curAnswerId[i] == curWordId) {
						correctIndex = i;
						break;
					}
				}
				// A timeout is handled as a wrong answer with no selected slot.
				onWrongAnswer(correctIndex, -1);
			}
			else {
				// Ticks repeat every 200 ms until time runs out or something removes them.
				handler.postDelayed(runUpdateCountDown, 200);
				countDown.updateProgress(countDownTotal, countDownLeft);
			}
		}
	};
	
	private void setupGameMusic() {
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The player is only created and set to loop here; resumeMusic starts it once the window
		// gains focus.
		mpMusic = MediaPlayer.create(this, R.raw.funky_piano);
		mpMusic.setLooping(true);
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		// Music follows window focus, so it stops whenever the window loses focus.
		if(hasFocus) {
			resumeMusic();
		}
		else {
			pauseMusic();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	private void pauseMusic() {
		if(mpMusic.isPlaying()) {
			mpMusic.pause();
		}
	}
	
	private void resumeMusic() {
		if(appObj.isMusicOn && !mpMusic.isPlaying()) {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		    float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		    float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		    // Plays at 40% of the device's relative music volume: at 10 of 15 the level is 0.4 *
		    // 0.667, about 0.27.
		    float volume = 0.4f * actualVolume / maxVolume;
		    mpMusic.setVolume(volume, volume);
			mpMusic.start();
		}
	}
	
}
