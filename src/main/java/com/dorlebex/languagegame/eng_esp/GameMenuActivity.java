/*
 * Runs the main menu of a vocabulary game. It lists levels from a database cursor and opens either
 * a purchase screen or the game for a tapped level. The list refreshes when those screens return
 * or when background tasks broadcast their progress. onCreate opens the cursors, builds the views
 * and registers a local broadcast receiver, then starts at most one of three tasks: database
 * initialisation, database update or score sync. It also starts sound loading, billing setup and
 * the promo check. One Handler schedules the monkey and logo idle animations and the score banner
 * hide; billing results and score broadcasts all end in updateCursor, which requeries the levels
 * and redraws the list.
 */
package com.dorlebex.languagegame.eng_esp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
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
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;

import java.io.File;
import java.util.Calendar;
import java.util.Random;

public class GameMenuActivity extends Activity implements View.OnClickListener
	{
		
		/**
		 * Levels rows shared by the list adapter and the click handler; both move its position, so
		 * every read here comes right after a moveToPosition.
		 */
		private Cursor cursorLevels;
		/**
		 * Word rows handed to the words-flow widget each time its animation restarts.
		 */
		private Cursor cursorWords;
		/**
		 * Column indexes looked up once in initDb and reused for every row read.
		 */
		private int cursorIndexTitle;
		private int cursorIndexUnlocked;
		private int cursorIndexScore;
		private int cursorIndexRank;
		private int cursorIndexId;
		
		private ImageView bSettings;
		
		private LinearLayout layScoreInfo;
		/**
		 * isScoreError records whether the last score sync failed; it survives recreation through
		 * onSaveInstanceState and makes updateScoreLayout show the error text.
		 */
		private TextView tvScoreInfo; private ProgressBar progScore; private boolean isScoreError = false;
		
		private WordsFlowWidget widget;
		private DBOpenHelper dboh;
		private ImageView monkey1; private ImageView monkey2;
		private ImageView logo1; private ImageView logo2;
		private ImageView ivStar;
		/**
		 * Created while the activity is constructed, so it posts its runnables to the UI thread
		 * that may touch the views.
		 */
		Handler h = new Handler();
		private LanguageGameApp appObj;
		private ColorStateList colorNormal1; private ColorStateList colorNormal2; private ColorStateList colorHighlight;
		/**
		 * Request codes that tell results apart in onActivityResult; REQ_SETTINGS results cause no
		 * refresh.
		 */
		private static final int REQ_BUY_LEVEL = 0; private static final int REQ_SETTINGS = 1; private static final int REQ_GAME = 2;
		private LevelsDataAdapter adapter;
		private AnimationDrawable animMonkeyBlink;
		
		private Random random = new Random(System.currentTimeMillis());
		/**
		 * Slides the score banner down by its own height (toY 1f relative to itself) over 350 ms
		 * and sets it GONE.
		 */
		Runnable rHideScoreinfo = new Runnable()
			{
				@Override
				public void run()
					{
						TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
						anim.setDuration(350);
						layScoreInfo. startAnimation(anim);
						layScoreInfo.setVisibility(LinearLayout.GONE);
					}
			};
		
		/**
		 * Registered in initBroadcasts and unregistered in onDestroy.
		 */
		private SyncServiceReceiver rxService = null;
		/**
		 * Built lazily by checkDbInitProgress and reused for every later show.
		 */
		private ProgressDialog dlgProgressInit = null;
		
		protected Animation animMonkeyShake = null;
		protected Animation animLogo = null;
		
		@Override
		public void onCreate (Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				// initDb must run before initViews, because the adapter created there reads
				// cursorLevels for its count. appObj must be set before initBroadcasts, which
				// registers through appObj.lbm.
				setContentView(R.layout.activity_launcher);
				
				getWindow().setFormat(PixelFormat.RGBA_8888);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
				
				appObj = (LanguageGameApp) getApplication();
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				
				initDb(); initViews(); initBroadcasts();
				
				// Shows the init dialog at once if another instance already started
				// initialisation, which is flagged on the shared application object.
				checkDbInitProgress();
				// Starts only one task: a full init when the INIT preference is unset and no init
				// is running, an update when DB_VER is below 1, and otherwise a score sync on a
				// fresh start only. After a successful init the receiver starts the sync instead.
				if (appObj.pref.getBoolean("INIT", false) == false && appObj.isInitDb == false) { TaskInitDatabase task = new TaskInitDatabase(); task.execute(GameMenuActivity.this); }
				else if (appObj.pref.getInt("DB_VER", 1) < 1) { TaskUpdateDatabase task = new TaskUpdateDatabase(); task.execute(GameMenuActivity.this); }
				else if (savedInstanceState == null) { TaskScoreoidSync task = new TaskScoreoidSync(); task.setupTask(appObj, -1); task.execute(); }
				// A recreated activity restores the banner error flag and rewinds the music.
				if (savedInstanceState != null) { isScoreError = savedInstanceState.getBoolean("isScoreError"); appObj.rewindMusic(); }
				
				// Runs after isScoreError is restored, so a recreated screen shows the same banner
				// state.
				updateScoreLayout();
				// The load flags live on the application object, so only one instance starts
				// loading sounds, and only when no pool is ready yet.
				if (savedInstanceState == null && appObj.soundPoolDone == false && appObj.soundLoadStarted == false) { new ProcessSoundTask().execute(); }				
				initIAB();
				// Later arrivals of an existing instance check the promo in onNewIntent instead.
				if (savedInstanceState == null) { checkPromoDisplay(); }
			}
		
		
		@Override
		protected void onNewIntent (Intent intent)
			{
				setIntent(intent);
				// An intent with GM_FIN set to true skips the promo check.
				if (intent.getBooleanExtra("GM_FIN", false) == false) { checkPromoDisplay(); }
				super.onNewIntent(intent);
			}
		
		
		@Override
		protected void onSaveInstanceState (Bundle outState)
			{
				outState.putBoolean("isScoreError", isScoreError);
				super.onSaveInstanceState(outState);
			}
		
		
		@Override
		protected void onDestroy ()
			{
				// Pending runnables are removed first so they cannot reach the views after the
				// activity is gone.
				h.removeCallbacks(rHideScoreinfo); h.removeCallbacks(rAnimMonkey); h.removeCallbacks(rAnimLogo);
				// Cursors and the helper reference are released here because initDb took them in
				// onCreate.
				cursorLevels. close(); cursorWords. close();
				dboh.releaseDBOH();
				appObj.lbm.unregisterReceiver(rxService);
				if (dlgProgressInit != null) { dlgProgressInit. dismiss(); }
				if (mHelper != null) { mHelper. dispose(); mHelper = null; }
				super.onDestroy();
			}
		
		
		private void initDb ()
			{
				dboh = DBOpenHelper. getInst(GameMenuActivity.this);
				cursorLevels = dboh. getLevelsCursor();
				cursorWords = dboh.getWordsCursor(1, Integer.MAX_VALUE);
				cursorIndexTitle = cursorLevels. getColumnIndex("TITLE");
				cursorIndexUnlocked = cursorLevels. getColumnIndex("UNLOCKED");
				cursorIndexScore = cursorLevels. getColumnIndex("SCORE");
				cursorIndexRank = cursorLevels. getColumnIndex("RANK");
				cursorIndexId = cursorLevels. getColumnIndex("L_ID");
			}
		
		
		private void initViews ()
			{
				colorNormal1 = getResources().getColorStateList(R.color.content_color_1);
				colorNormal2 = getResources().getColorStateList(R.color.content_color_2);
				colorHighlight = getResources().getColorStateList(R.color.content_highlight);
				
				ListView lv = (ListView) findViewById(R.id.lvMainMenu);
				adapter = new LevelsDataAdapter();
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick (AdapterView <?> parent, View view, int position, long id)
							{
								// Position in the list equals the row in cursorLevels, since the
								// adapter draws row i at position i.
								cursorLevels. moveToPosition(position);
								// Any UNLOCKED value other than 1 counts as locked and opens the
								// purchase screen with the level id, title, the level's word count
								// and the total count.
								if (cursorLevels. getInt(cursorIndexUnlocked) != 1)
									{
										Intent i = new Intent(getApplicationContext(), BuyLevelActivity.class);
										int levelIdx = cursorLevels. getInt(cursorLevels. getColumnIndex("L_ID"));
										i.putExtra("LEVEL_ID", levelIdx);
										i.putExtra("LEVEL_TTL", cursorLevels. getString(cursorIndexTitle));
										i.putExtra("LEVEL_CNT", dboh. getWordCount(levelIdx));
										i.putExtra("DB_TOT", dboh. getWordCountTotal());
										startActivityForResult (i, REQ_BUY_LEVEL);
									}
								else
									{
										// An unlocked level opens the game; its result always
										// refreshes the list in onActivityResult.
										Intent i = new Intent(getApplicationContext(), StartGameActivity.class);
										i.putExtra("LEVEL_ID", cursorLevels. getInt(cursorLevels. getColumnIndex("L_ID")));
										i.putExtra("DB_TOT", dboh. getWordCountTotal());
										startActivityForResult (i, REQ_GAME);
									}
								// The button sound plays in both branches.
								appObj. playSound(LanguageGameApp.SOUND_BUTTON);
							}
					});
				lv.setVerticalFadingEdgeEnabled(true);
				
				bSettings = (ImageView) findViewById(R.id.iv_settings);
				bSettings.setOnClickListener(this);
				
				layScoreInfo = (LinearLayout) findViewById(R.id.lay_scoreinfo);
				tvScoreInfo = (TextView) layScoreInfo.findViewById(R.id.tv_score);
				progScore = (ProgressBar) layScoreInfo.findViewById(R.id.prog_score);
				
				widget = new WordsFlowWidget(GameMenuActivity.this);
				LinearLayout l = (LinearLayout) findViewById(R.id.lay_widget);
				l.addView(widget, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				monkey1 = (ImageView) findViewById(R.id.monkey1); monkey2 = (ImageView) findViewById(R.id.monkey2);
				logo1 = (ImageView) findViewById(R.id.iv_logo1); logo2 = (ImageView) findViewById(R.id.iv_logo2);
				ivStar = (ImageView) findViewById(R.id.iv_star); ivStar.setOnClickListener(this);
				// animLogo shows logo2 only while it runs, through the listener below.
				animMonkeyShake = AnimationUtils.loadAnimation(GameMenuActivity.this, R.anim.shake);
				animLogo       = AnimationUtils.loadAnimation(GameMenuActivity.this, R.anim.logo_blip);
				animLogo.setAnimationListener(new Animation.AnimationListener() { @Override public void onAnimationStart (Animation animation) { logo2. setVisibility(ImageView.VISIBLE); }
				                                                        @Override public void onAnimationRepeat (Animation animation) { }
				                                                        @Override public void onAnimationEnd (Animation animation) { logo2. setVisibility(ImageView.GONE); }
				                                                      });
			}
		
		
		/**
		 * Chooses the banner state. While appObj.isScoreUpdate is true, a hidden banner slides up
		 * from its own height with a spinner, and a shown banner is left alone. When the update is
		 * over, the error or "updated" text shows for 2500 ms before rHideScoreinfo hides it. A
		 * banner that was not shown stays GONE.
		 */
		private void updateScoreLayout ()
			{
				if (appObj.isScoreUpdate == true)
					{
						if (layScoreInfo.isShown() == false)
							{
								layScoreInfo.setVisibility(LinearLayout.VISIBLE); progScore.setVisibility(ProgressBar.VISIBLE); tvScoreInfo.setText(R.string.info_score_progress);
								// Moves from fromY 1f to 0f relative to itself: the banner rises
								// from below into place.
								TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
								anim.setDuration(350);
								layScoreInfo. startAnimation(anim);
							}
					}
				else
					{
						if (isScoreError == true)
							{
								layScoreInfo.setVisibility(LinearLayout.VISIBLE); progScore.setVisibility(ProgressBar.GONE); tvScoreInfo.setText(R.string.info_score_error);
								// Two banner states post the same delayed hide, so the banner
								// never stays up after a finished sync.
								h.postDelayed(rHideScoreinfo, 2500);
							}
						else if (layScoreInfo.isShown() == true)
							{
								layScoreInfo.setVisibility(LinearLayout.VISIBLE); progScore.setVisibility(ProgressBar.GONE); tvScoreInfo.setText(R.string.info_score_updated);
								h.postDelayed(rHideScoreinfo, 2500);
							}
						else { layScoreInfo.setVisibility(LinearLayout.GONE); }
					}
			}
		
		
		@Override
		protected void onActivityResult (int requestCode, int resultCode, Intent data)
			{
				// A return from the game refreshes whatever its result code. A purchase refreshes
				// only on RESULT_OK, and settings never do.
				boolean isNewGame = requestCode == REQ_GAME; boolean isNewLevel = (requestCode == REQ_BUY_LEVEL && resultCode == RESULT_OK);
				if (isNewGame == true) { Log.d("TEST", "Cursor updated..."); updateCursor(); }
				else if (isNewLevel == true) { Log.d("TEST", "New level available..."); updateCursor(); }
				super.onActivityResult(requestCode, resultCode, data);
			}
		
		
		@Override
		public void onClick (View v)
			{
				if (v.equals(bSettings) == true)
					{
						Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
						startActivityForResult (i, REQ_SETTINGS);
					}
				else if (v.equals(ivStar) == true) { showDialog(DLG_RATING_REQUEST); }
			}
		
		
		private void updateCursor ()
			{
				// Requery comes first so that getCount and getView, called after the notify, read
				// the new rows.
				cursorLevels. requery(); adapter. notifyDataSetChanged();
			}
		
		
		private void initBroadcasts ()
			{
				rxService = new SyncServiceReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(TaskInitDatabase.B_C_DB_INIT_FAILED);
				filter.addAction(TaskInitDatabase.B_C_DB_INIT_STARTED);
				filter.addAction(TaskInitDatabase.B_C_DB_INIT_SUCCESS);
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
		 * Handles the local broadcasts from database init and score sync, registered in
		 * initBroadcasts, and turns each one into a dialog, list or banner update.
		 */
		public class SyncServiceReceiver extends BroadcastReceiver
			{
				
				@Override
				public void onReceive (Context context, Intent intent)
					{
						String action = intent.getAction();
						Log.d("TEST", "BC: " + action);
						if (action.equals(TaskInitDatabase.B_C_DB_INIT_STARTED) == true)
							{
								checkDbInitProgress();
							}
						else if (action.equals(TaskInitDatabase.B_C_DB_INIT_SUCCESS) == true)
							{
								// On success, checkDbInitProgress dismisses the dialog because
								// isInitDb is no longer set. Both cursors reload, the word flow
								// restarts with the new words, and the score sync that onCreate
								// skipped during init starts now.
								checkDbInitProgress(); updateCursor(); cursorWords. requery(); widget. startAnimation(cursorWords);
								TaskScoreoidSync task = new TaskScoreoidSync(); task.setupTask(appObj, -1); task.execute();
							}
						else if (action.equals(TaskInitDatabase.B_C_DB_INIT_FAILED) == true)
							{
								// A failed init still refreshes the views with whatever rows exist
								// and shows the stored error text, but starts no sync.
								checkDbInitProgress(); updateCursor(); cursorWords. requery(); widget. startAnimation(cursorWords);
								LanguageGameApp.displayToast(GameMenuActivity.this, "Database init failed\n"+appObj.errStrInitDb, Toast.LENGTH_LONG);
							}
						else if (action.equals(TaskScoreoidSync.B_C_SCOREOID_RANK_SUCCESS) == true   ||
						         action.equals(TaskScoreoidSync.B_C_SCOREOID_SUBMIT_SUCCESS) == true ||
						         action.equals(TaskScoreoidSync.B_C_SCOREOID_TOPSCORES_SUCCESS) == true)
							{
								updateCursor();
							}
						else if (action.equals(TaskScoreoidSync.B_C_SCOREOID_RANK_FAILED) == true || action.equals(TaskScoreoidSync.B_C_SCOREOID_SUBMIT_FAILED) == true ||
						         action.equals(TaskScoreoidSync.B_C_SCOREOID_TOPSCORES_FAILED) == true)
							{
								// Only the list is refreshed here; the banner waits for the END
								// broadcast, which sets isScoreError again from its IS_ERROR
								// extra.
								isScoreError = true;
								updateCursor();
							}
						else if (action.equals(TaskScoreoidSync.B_C_SCOREOID_START) == true)
							{
								// A new sync clears any earlier error, so updateScoreLayout shows
								// the progress state.
								isScoreError = false;
				        		updateScoreLayout();
							}
						else if (action.equals(TaskScoreoidSync.B_C_SCOREOID_END) == true)
							{
								isScoreError = intent.getBooleanExtra("IS_ERROR", false);
								Log.d("TEST", "isScoreError: " + isScoreError);
								updateScoreLayout();
							}
					}
			}
		
		
		private void checkDbInitProgress ()
			{
				// The dialog cannot be cancelled, so it stays up until a broadcast triggers a new
				// check with isInitDb cleared.
				if (appObj.isInitDb == true)
					{
						if (dlgProgressInit == null)
							{
								dlgProgressInit = new ProgressDialog(GameMenuActivity.this);
								dlgProgressInit. requestWindowFeature(Window.FEATURE_NO_TITLE); dlgProgressInit. setIndeterminate(true);
								dlgProgressInit.setMessage(getResources().getString(R.string.info_db_init_dialog)); dlgProgressInit. setCancelable(false);
							}
						dlgProgressInit. show();
					}
				else { if (dlgProgressInit != null) { dlgProgressInit.dismiss(); } }
			}
		
		
		@Override
		public void onWindowFocusChanged (boolean hasFocus)
			{
				// Window focus starts and stops the word flow, the music and both idle animation
				// loops, so they run only while the menu has focus.
				if (hasFocus == true ) { widget. startAnimation(cursorWords); appObj. resumeMusic(this); restartMonkeyAnim(); restartLogoAnim(); }
				else { widget. stopAnimation(); appObj. pauseMusic(this); h. removeCallbacks(rAnimMonkey); h. removeCallbacks(rAnimLogo); }
				super.onWindowFocusChanged(hasFocus);
			}
		
		
		/**
		 * Counts blinks in a row; after three, the next run always shakes the monkey.
		 */
		private int monkeyBlinkCount = 0;
		private Runnable rAnimMonkey = new Runnable() { @Override
		                                                public void run () {
		                                                	if (animMonkeyBlink != null) { animMonkeyBlink. stop(); }
			                                                // While under three blinks, nextInt(100) below 75
			                                                // gives a 75% blink chance. Example: after blinks
			                                                // with the count at 1, 2 and 3, the fourth run
			                                                // shakes and resets the count to 0.
			                                                if (monkeyBlinkCount < 3 && random. nextInt(100) < 75)
				                                                {
					                                                monkeyBlinkCount++;
					                                                monkey2. setVisibility(ImageView.VISIBLE);
					                                                monkey1. clearAnimation();
					                                                monkey2. setBackgroundResource(R.drawable.monkey_blink);
					                                                // The blink is the frame animation set as monkey2's
					                                                // background; it is stopped at the start of the next
					                                                // run.
					                                                animMonkeyBlink = (AnimationDrawable) monkey2. getBackground();
					                                                animMonkeyBlink. start();
				                                                }
			                                                else
				                                                {
					                                                monkeyBlinkCount = 0;
					                                                monkey2. setVisibility(ImageView.GONE); monkey1. clearAnimation();
				                                                	monkey1.startAnimation(animMonkeyShake);
				                                                }
			                                                // Each run schedules the next one, so the loop goes
			                                                // on until focus is lost or the activity is
			                                                // destroyed.
			                                                restartMonkeyAnim();
		                                                }
		                                              };
		private void restartMonkeyAnim ()
			{
				// Removing first keeps only one pending run. The delay is 1500 to 3999 ms, since
				// nextInt(2500) returns 0 to 2499.
				h. removeCallbacks(rAnimMonkey); h. postDelayed(rAnimMonkey, random. nextInt(2500)+1500);
			}
		
		
		private Runnable rAnimLogo = new Runnable() { @Override
		                                              public void run () {
			                                              logo2.clearAnimation(); logo2.startAnimation(animLogo); restartLogoAnim();
		                                              }
		                                            };
		private void restartLogoAnim ()
			{
				// Same pattern for the logo, with a delay of 1200 to 3199 ms.
				h. removeCallbacks(rAnimLogo); h. postDelayed(rAnimLogo, random. nextInt(2000)+1200);
			}
		
		
		/**
		 * Loads every sound resource into the application's sound pool off the UI thread. Entry i
		 * of soundIds holds the pool id for SOUND_IDS[i].
		 */
		private class ProcessSoundTask extends AsyncTask <String, Void, Void>
			{
				private LanguageGameApp app;
				
				@Override
				protected Void doInBackground (String... params)
					{
						appObj.soundIds = new int[LanguageGameApp.SOUND_IDS.length];
						for (int i=0; i<LanguageGameApp.SOUND_IDS.length; i++)
							{
								appObj.soundIds[i] = appObj.sndPool.load(getApplicationContext(), LanguageGameApp.SOUND_IDS[i], 1);
							}
						return null;
					}
				
				
				@Override
				protected void onPreExecute ()
					{
						// The flags are set on the UI thread before the background work starts, so
						// the check in onCreate sees a load in progress.
						app = (LanguageGameApp) getApplication(); appObj.soundPoolDone = false; appObj.soundLoadStarted = true;
						super.onPreExecute();
					}
				
				
				@Override
				protected void onPostExecute (Void result)
					{
						// soundPoolDone becomes true only after every load call has returned.
						appObj.soundPoolDone = true; appObj.soundLoadStarted = false;
						super.onPostExecute(result);
					}
			}
		
		
		private static final int DLG_RATING_REQUEST = 0;
		/**
		 * RT_IDX counts the prompts shown so far. The first prompt comes once at least five words
		 * are learned. Later ones come while the counter is below 5, once
		 * RATING_DAYS_ELAPSED[counter] days have passed since the last prompt. At 5 or more no
		 * prompt appears, and rateThisApp sets 6.
		 */
		private void checkUserRatingPrompt ()
			{
				boolean isShown = false;
				int requestCounter = appObj.pref.getInt("RT_IDX", 0);
				long lastDate = appObj.pref.getLong("RT_DATETIME", 0);
				long now = System.currentTimeMillis();
				if (requestCounter == 0) { if (dboh. getLearnedCount() >= 5) { isShown = true; } }
				else
					{
						if (requestCounter < 5)
							{
								// Interval per step: 86400000 ms is one day, times the
								// day count for this step, e.g. 3 days gives 259200000 ms. The int
								// product wraps past Integer.MAX_VALUE once the day count exceeds
								// 24, before it is widened to long.
								long intervalInMillis = 86400000 * AppConfig.RATING_DAYS_ELAPSED[requestCounter];
								if ((now - lastDate) > intervalInMillis) { isShown = true; }
							}
					}
				if (isShown == true)
					{
						showDialog (DLG_RATING_REQUEST);
						// Counter and time are saved only when the dialog was shown, so the
						// interval is measured from the last prompt.
						requestCounter++;
						appObj.ed.putInt("RT_IDX", requestCounter);
						appObj.ed.putLong("RT_DATETIME", now);
						appObj.ed.commit();
					}
			}
		
		
		private void checkPromoDisplay ()
			{
				// The promo shows at most once per 86400000 ms (one day), and only when both
				// PRO_FL and PRO_URL hold something other than their "INVALID" default.
				if (appObj.pref.getLong("PRO_DISP", 0) < (System.currentTimeMillis() - 86400000L) &&
					                                                appObj.pref.getString("PRO_FL", "INVALID").compareTo("INVALID") != 0 &&
					                                                appObj.pref.getString("PRO_URL", "INVALID").compareTo("INVALID") != 0)
					{
						File fl = new File (appObj.getFilesDir(), appObj.pref.getString("PRO_FL", "INVALID"));
						if (fl. exists() == true)
							{
								// The display time is saved before the promo opens, so a return
								// within the day does not repeat it.
								appObj.ed.putLong("PRO_DISP", System.currentTimeMillis()); appObj.ed.commit();
								Intent i = new Intent(getApplicationContext(), PromoActivity.class);
								i.putExtra("PRO_FL", appObj.pref.getString("PRO_FL", "INVALID"));
								i.putExtra("PRO_URL", appObj.pref.getString("PRO_URL", "INVALID"));
								startActivity(i);
							}
					}
			}
		
		
		/**
		 * showDialog builds a dialog here once per id and reuses it on later calls.
		 */
		@Override
		protected Dialog onCreateDialog (int id)
			{
				Dialog result = null;
				if (id == DLG_RATING_REQUEST)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(GameMenuActivity.this);
				        builder.setTitle(R.string.ratings_dialog_title); builder.setIcon(R.drawable.ic_launcher);
				        Resources res = getResources();
				        builder.setMessage(res.getString(R.string.ratings_dialog_msg, res.getString(R.string.app_name)));
				        builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener()
				        	{ @Override
				            public void onClick (DialogInterface dialog, int which) { dialog.dismiss(); }
				        	});
				        builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener()
				        	{ @Override
				            public void onClick (DialogInterface dialog, int which) {
					            rateThisApp();
					            dialog.dismiss();
				            }
				        	});
				        result = builder.create();
					}
				else { result = super.onCreateDialog(id); }
				return result;
			}
		
		
		public void rateThisApp ()
			{
				// Opens the store app by market scheme. If that start throws, for example when no
				// activity handles the scheme, the same listing is opened as a web page.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				try { startActivity(goToMarket); }
				catch (Exception e) { Intent sendIntent = new Intent(); sendIntent.setAction(Intent.ACTION_VIEW); sendIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dorlebex.languagegame.eng_esp")); startActivity(sendIntent); }
				// RT_IDX 6 is saved whichever path ran, which ends the automatic prompts in
				// checkUserRatingPrompt.
				appObj.ed.putInt("RT_IDX", 6); appObj.ed.commit();
			}
		
		
		/**
		 * Draws each level row straight from cursorLevels; item and id are the position itself,
		 * and the click handler reads the row by that position.
		 */
		private class LevelsDataAdapter extends BaseAdapter
			{
				
				private LayoutInflater inflater;
				private Resources res;
				
				public LevelsDataAdapter ()
					{
						inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE); res = getResources();
					}
				
				@Override
				public int getCount ()
					{
						return cursorLevels.getCount();
					}
				
				
				@Override
				public Object getItem (int position)
					{
						return position;
					}
				
				
				@Override
				public long getItemId (int position)
					{
						return position;
					}
				
				
				@Override
				public View getView (int position, View convertView, ViewGroup viewGroup)
					{
						// Inflates only when no recycled row is given; a recycled row gets every
						// field set again below.
						if (convertView == null) { convertView = inflater.inflate(R.layout.item_menu, null); }
						
						cursorLevels.moveToPosition(position);
						TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
						tvTitle.setText(cursorLevels.getString(cursorIndexTitle));
						TextView tvLocked = (TextView) convertView.findViewById(R.id.tv_locked);
						TextView tvInfo = (TextView) convertView.findViewById(R.id.tv_info);
						ProgressBar prog = (ProgressBar) convertView.findViewById(R.id.prog_learned);
						
						int level = cursorLevels. getInt(cursorIndexId);
						
						if (cursorLevels.getInt(cursorIndexUnlocked) == 1)
							{
								// Unlocked rows show learned words against the level's total on
								// the bar.
								int wc = dboh. getWordCount(level); int lc = dboh. getLearnedCount(level);
								prog. setMax(wc); prog. setProgress(lc);
								tvTitle. setTextColor(colorNormal1);
								tvLocked.setText(R.string.unlocked);
				            	tvLocked.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				            	int rank = cursorLevels. getInt(cursorIndexRank);
				            	int score = cursorLevels. getInt(cursorIndexScore);
				            	// Rank shows only when both rank and score are positive. Example:
				            	// rank 4 with score 0 prints "---", and rank 4 with score 120
				            	// prints 4.
				            	tvInfo.setText( res.getString(R.string.rank)+": " + (rank > 0 && score > 0 ? rank : "---") + " \n" +
				            	                res.getString(R.string.score)+": " + score + " \n" +
		                                        res.getString(R.string.learned)+": "+lc+" "+res.getString(R.string.of)+" "+wc+" " );
				            }
						else
							{
								// Locked rows get an empty bar, the lock icon and dashes, but
								// still list the level's word count.
								prog.setMax(100); prog.setProgress(0);
								tvTitle. setTextColor(colorNormal2);
								tvLocked.setText(R.string.unlock);
				            	tvLocked.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mm_locked, 0);
				            	tvInfo.setText( res.getString(R.string.rank)+": --- \n" +
				            	                res.getString(R.string.score)+": --- \n" +
		                                        res.getString(R.string.learned)+": 0 "+res.getString(R.string.of)+" "+dboh.getWordCount(level)+" " );
							}
						return convertView;
					}
				
			}
		
		
		private void initLoadPromo ()
			{
				// Fetches promo data only with network on, no fetch running, and PRO_DT older than
				// 432000000 ms (five days).
				if (appObj. isNwOn() == true && !appObj. isPromoUpdate &&
						appObj.pref.getLong("PRO_DT", 0) < (System.currentTimeMillis() - 432000000L))
					{
							TaskPromoSync task = new TaskPromoSync(); task.setupTask(appObj); task.execute();
					}
			}
		
		
		@Override
		protected void onStart()
			{
				// Each time the menu becomes visible, it runs the rating prompt check and the
				// promo fetch check, and resets the reminder.
				checkUserRatingPrompt(); initLoadPromo(); updateReminderAlert();
				super.onStart();
			}
		
		
		@Override
		protected void onStop()
			{
				// Leaving the screen reschedules the reminder, measured from now.
				updateReminderAlert();
				super.onStop();
			}
		
		
		private void updateReminderAlert()
			{
				// The pending notification with id 0 is cleared each time. When REM_IDX is the
				// last entry of reminder_duration, which is also the default, nothing is
				// rescheduled.
				NotificationManager nmgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); nmgr. cancel(0);
				String[] strReminders = getResources().getStringArray(R.array.reminder_duration);
				int i = appObj.pref.getInt("REM_IDX", strReminders.length-1);
				if (i != strReminders.length-1)
					{
						// Adds REMINDER_DAYS[i] days as hours, then pins the clock time. Example:
						// with 2 days at 10:00 and default settings, the alert falls two days
						// later at 18:00.
						Calendar cal = Calendar.getInstance(); cal.add(Calendar.HOUR, AppConfig.REMINDER_DAYS[i] * 24);
						cal.set(Calendar.HOUR_OF_DAY, appObj.pref.getInt("REM_HR", 18));
						cal.set(Calendar.MINUTE, appObj.pref.getInt("REM_MIN", 0));
						ReceiverReminder.setNextReminderAlert(this, cal.getTimeInMillis());
					}
			}
		
		
		/**
		 * Billing helper built in initIAB and disposed in onDestroy.
		 */
		IabHelper mHelper;
		private void initIAB ()
			{
				// Base64-encoded licensing public key of the app
				mHelper = new IabHelper(this, "YOUR_BASE64_PUBLIC_KEY"); mHelper. enableDebugLogging(false);
				
				// Setup and the inventory query both finish asynchronously; any exception thrown
				// while starting them is only logged.
				try { mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() { @Override public void onIabSetupFinished (IabResult result) {
					
					if (result != null && result. isSuccess() == true)
						{
							Log.d("LANG-IAB", "Setup successful. Querying inventory.");
							try { mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() { @Override public void onQueryInventoryFinished (IabResult result, Inventory inventory) {
								Log.d("LANG-IAB", "Query inventory finished.");
								if (result != null && result. isFailure() == false)
									{
										Log.d("LANG-IAB", "Query inventory was successful.");
										int updated = 0;
										// Owning the "level_2to6" purchase unlocks every level at
										// once; otherwise SKU entry i unlocks level i+1.
										Purchase purchaseAll = inventory. getPurchase("level_2to6");
										if (purchaseAll != null) { dboh. setAllLevelsUnlocked(); updated = 1; }
										else
											{
												for (int i=0; i<AppConfig.PURCHASE_LEVEL_SKU.length; i++)
													{
														Purchase purchaseItem = inventory. getPurchase(AppConfig.PURCHASE_LEVEL_SKU[i]);
														if (purchaseItem != null) {
															// The returned counts add up, so the list refreshes
															// only when at least one level changed.
															updated += dboh. setLevelUnlocked(i+1); Log.d("LANG-IAB", "Unlocking - " + AppConfig.PURCHASE_LEVEL_SKU[i] + ", upd: " + updated); } } }
										if  (updated > 0) { updateCursor(); } }
								else { Log.d("LANG-IAB", "Failed to query inventory: " + result);
									}
							}      });
							} catch (Exception e) { Log.d("LANG-IAB", "Exception in-app billing: " + e. toString()); }
						}
					else { Log.d("LANG-IAB", "Problem setting up in-app billing: " + result);
						}
				      } });
				} catch (Exception e) { Log.d("LANG-IAB", "Exception in-app billing: " + e. toString()); }
			}
		
		
	}
