/*
 * Shows a promotional image loaded from the app's files directory, named by the "PRO_FL" intent
 * extra, together with a countdown that closes the screen. The start button also closes it, while
 * tapping the image opens the "PRO_URL" address. The countdown stops in onPause and restarts in
 * onResume. Its value survives recreation through the saved state. Window focus registers and
 * unregisters this activity with the application's shared background music.
 */
package com.dorlebex.languagegame.eng_esp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class PromoActivity extends Activity implements View.OnClickListener {

	private ImageView ivPromo;
	private TextView bYes,tvTick;
	private int curTick=4;
	private LanguageGameApp appObj;

	private static final int REQ_GAME=0;

	Handler h=new Handler();
	/**
	 * Each tick decrements, updates the label and reposts itself; starting from 4, it shows 3, 2,
	 * 1 and 0, then finishes about 4 s later. Removing the tick before reposting keeps at most one
	 * pending.
	 */
	Runnable secondTick = new Runnable() {
		@Override
		public void run() {
			curTick--;
			tvTick.setText(curTick + " " + getResources().getString(R.string.second));
			h.removeCallbacks(secondTick) ;	
			if(curTick<=0){
				finish();
			}else{
				h.postDelayed(secondTick, 1000);
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promo);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		appObj=(LanguageGameApp)getApplication();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		if(savedInstanceState!=null){
			// A restored countdown is raised to at least 2, so the recreated screen still stays up
			// for about 2 s.
			curTick=savedInstanceState.getInt("curTick", 4);
			if(curTick<2){
				curTick=2;
			}
		}
		
		Resources res=getResources();

		tvTick = (TextView) findViewById(R.id.tv_info_1);
		tvTick.setText(curTick + " " + res.getString(R.string.second));

		bYes = (TextView) findViewById(R.id.b_start);
		bYes.setOnClickListener(this);

		ivPromo = (ImageView) findViewById(R.id.iv_promo);
		ivPromo.setOnClickListener(this);

		ivPromo.setImageBitmap(BitmapFactory.decodeFile(new File(
				getFilesDir(), getIntent().getStringExtra(
						"PRO_FL")).getAbsolutePath()));

	}
	@Override
	protected void onDestroy() {
		h.removeCallbacks(secondTick);
		super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("curTick", curTick);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		if(v.equals(bYes)){
			finish();
		}else if(v.equals(ivPromo)){
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getIntent().getStringExtra("PRO_URL"))));
		}
	}

	@Override
	protected void onPause() {
		h.removeCallbacks(secondTick);
		super.onPause();
	}
	
	/**
	 * The tick is removed before posting, so repeated resumes never queue two countdowns; the
	 * first tick comes 1 s later.
	 */
	@Override
	protected void onResume() {
		h.removeCallbacks(secondTick);
		h.postDelayed(secondTick, 1000);
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			appObj.resumeMusic(this);
		}else{
			appObj.pauseMusic(this);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for REQ_GAME closes this screen too, reporting RESULT_OK to its caller.
		if(requestCode==REQ_GAME){
			setResult(RESULT_OK);
			finish();
		}
	
		super.onActivityResult(requestCode, resultCode, data);
	}
}
