/*
 * Holds process-wide state for the game: on start it loads the player's name, nickname, score
 * index and sound and music switches from the default preferences into public fields, creates the
 * sound-effect pool and a looping menu music player, and configures the SimpleFacebook library.
 * Background music is shared by reference: each activity calls resumeMusic(this) when it gains
 * window focus and pauseMusic(this) when it loses it. Music pauses only once no activity still
 * wants it. playSound does nothing until soundPoolDone is true and soundIds holds one loaded id
 * per SOUND_* index.
 */
package com.dorlebex.languagegame.eng_esp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sromku.simple.fb.Permissions;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class LanguageGameApp extends Application {

	public SharedPreferences pref;
	public SharedPreferences.Editor ed;

	public LocalBroadcastManager lbm;
	public String userName,nickName,facebookName;

	public int scoreIndex = 0;

	public String errStrInitDb = "";
	public boolean isPromoUpdate, isScoreUpdate, isInitDb, isSoundOn,isMusicOn;

	private MediaPlayer mpMusic;
	public SoundPool sndPool;
	/**
	 * Indexes into SOUND_IDS and soundIds, passed to playSound.
	 */
	public static final int SOUND_BUTTON = 0, SOUND_CORRECT = 1,
			SOUND_WRONG = 2, SOUND_FANFARE = 3;

	public static final int MUSIC_ID_MENU = R.raw.piano_peacefull_slow;
	public static final int MUSIC_ID_GAME = R.raw.funky_piano;
	public static final int[] SOUND_IDS = { R.raw.button, R.raw.correct,
			R.raw.error, R.raw.fanfare };
	/**
	 * Pool ids parallel to SOUND_IDS; playSound reads soundIds[index], so every index must be
	 * filled before soundPoolDone is set.
	 */
	public int[] soundIds;

	public boolean soundPoolDone = false;
	public boolean soundLoadStarted = false;

	private AudioManager audMgr;
	private float streamVolumeCurrent;
	private float streamVolumeMax;
	/**
	 * Activities that currently want music; being a Set, repeated resumeMusic calls from the same
	 * activity count once.
	 */
	private Set<Activity> bgMusicReq;

	Handler h = new Handler();
	/**
	 * Posted 1.5 s after resumeMusic starts playback; if music is enabled but stopped while some
	 * activity still wants it, playback is retried through resumeMusic(null), which registers no
	 * activity.
	 */
	Runnable runCheckMusic = new Runnable() {
		@Override
		public void run() {
			if(isMusicOn){
				if(!mpMusic.isPlaying()){
					if(bgMusicReq.size()>0){
						resumeMusic(null);
					}
				}
			}
		}
	};

	@Override
	public void onCreate() {
		Log.d("TEST", "APP STARTED");
		super.onCreate();
		initSingletons();
	}

	/**
	 * Preferences are read before the flags that depend on them, and streamVolumeMax is set here
	 * because playSound divides by it.
	 */
	protected void initSingletons() {

		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		ed = pref.edit();
		lbm = LocalBroadcastManager.getInstance(this);

		isPromoUpdate = false;
		isScoreUpdate = false;
		isInitDb = false;

		userName = pref.getString("U_NAME", "");
		nickName = pref.getString("NICK", getResources().getString(R.string.default_player));
		isSoundOn = pref.getBoolean("SND", true);
		scoreIndex = pref.getInt("PREF_SCORE_INDEX", 0);

		isMusicOn = pref.getBoolean("MUSIC", true);

		// At most two effects play at the same time on the music stream.
		sndPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundLoadStarted = false;
		soundPoolDone = false;
		
		audMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		streamVolumeMax = audMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		setupMusic();
		
		setupFacebook();
		
	}

	public void setupFacebook(){
		Permissions [] permissions=new Permissions[]{Permissions.BASIC_INFO,Permissions.PUBLISH_ACTION};
		
		SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
        .setAppId("YOUR_FACEBOOK_APP_ID")
        .setNamespace("appe-spanish")
        .setPermissions(permissions)        
        .build();

		SimpleFacebook.setConfiguration(configuration);
	}
	
	/**
	 * Joins two random longs, seeded from wall-clock time and from uptime, with "-".
	 */
	public String createDefaultUsername() {
		Random rand = new Random(System.currentTimeMillis());
		long num = Math.abs(rand.nextLong());
		rand = new Random(SystemClock.uptimeMillis());
		long num2 = Math.abs(rand.nextLong());

		return num + "-" + num2;
	}

	/**
	 * True only when an active network exists and is connected or connecting; false when there is
	 * no active network.
	 */
	public boolean isNwOn() {
		boolean nwOn = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwinfo = cm.getActiveNetworkInfo();
		if (nwinfo != null) {
			if (nwinfo.isConnectedOrConnecting()) {
				nwOn = true;
			}
		}
		return nwOn;
	}

	/**
	 * Volume follows the music stream; for example, current 6 of max 15 gives 0.4 on both
	 * channels, at priority 0, with no loop and normal rate.
	 */
	public void playSound(int index) {
		if (soundPoolDone && isSoundOn) {
			streamVolumeCurrent = audMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			sndPool.play(soundIds[index], streamVolumeCurrent / streamVolumeMax, streamVolumeCurrent / streamVolumeMax, 0, 0, 1);
		}
	}

	private void setupMusic() {
		mpMusic = MediaPlayer.create(this, MUSIC_ID_MENU);
		mpMusic.setLooping(true);

		bgMusicReq=new HashSet<Activity>();
	}

	/**
	 * The activity is removed first, so playback pauses only after the last requesting activity
	 * has left; the pending check is cancelled as well.
	 */
	public void pauseMusic(Activity act){
		bgMusicReq.remove(act);
		if(bgMusicReq.size()<=0){
			if(mpMusic.isPlaying()){
				h.removeCallbacks(runCheckMusic);
				mpMusic.pause();
			}
		}
	}

	/**
	 * A null activity only retries playback without registering anything. Volume is 0.4 times the
	 * stream level; for example, level 10 of max 15 gives 4/15, about 0.27.
	 */
	public void resumeMusic(Activity act){
		if(act!=null){
			bgMusicReq.add(act);
		}
		if(isMusicOn){
			if(!mpMusic.isPlaying()){
				float scaledVolume = 0.4f * audMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
				float volume = scaledVolume / audMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				mpMusic.setVolume(volume, volume);

				mpMusic.start();

				h.removeCallbacks(runCheckMusic);
				h.postDelayed(runCheckMusic, 1500);
			}

		}
	}

	/**
	 * Moves to the start without changing whether the music is playing.
	 */
	public void rewindMusic(){
		mpMusic.seekTo(0);
	}

	/**
	 * Shows text in the custom dialog_notification layout, centred at the bottom; dur is passed to
	 * Toast.setDuration.
	 */
	public static void displayToast(Activity ctx, String text, int dur) {

		LayoutInflater iflt = ctx.getLayoutInflater();
		View container = iflt.inflate(R.layout.dialog_notification, null);
		TextView child = (TextView) container.findViewById(R.id.tv_info);
		child.setText(text);

		Toast toast = new Toast(ctx);
		toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.setDuration(dur);
		toast.setView(container);
		toast.show();
	}
}
