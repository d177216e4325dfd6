/*
 * Offers the player the purchase of one locked level or of all levels at once through in-app
 * billing. The LEVEL_ID, LEVEL_TTL, LEVEL_CNT and DB_TOT extras of the starting intent fill the
 * screen's texts. onCreate starts the billing helper, and a tap on Yes or All launches the
 * purchase flow. The flow's result comes back through onActivityResult, which hands it to the
 * helper, and the helper calls the purchase listener. On success the listener marks the level, or
 * every level, unlocked in the database, sets RESULT_OK and closes the screen. onDestroy disposes
 * the helper.
 */
package com.dorlebex.languagegame.eng_esp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;

/**
 * BuyLevelActivity class
 * Activity for unlocking a level, or all levels, by an in-app purchase.
 *
 */
public class BuyLevelActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code the purchase flow is started under; handleActivityResult in onActivityResult
	 * receives the result sent back with it.
	 */
	private static final int REQ_PURCHASE = 10001;
	/**
	 * Bundle sku; the listener compares the bought sku with it to choose between unlocking all
	 * levels and unlocking only levelId.
	 */
	private static final String SKU_ALL = "level_2to6";

	private LanguageGameApp appObj;
	private TextView bYes, bNo, bAll;
	private int levelId;
	private IabHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_level);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		appObj = (LanguageGameApp) getApplication();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Intent intent = getIntent();
		// Falls back to level 1 when the extra is missing; levelId - 1 indexes PURCHASE_LEVEL_SKU,
		// so it must lie in 1..6 (level 3 gives "level_3").
		levelId = intent.getIntExtra("LEVEL_ID", 1);
		Resources res = getResources();

		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(res.getString(R.string.title_buy_level) + ": " + intent.getStringExtra("LEVEL_TTL"));

		tv = (TextView) findViewById(R.id.tv_info);
		// Builds the sentence from the level's word count and the word count of the whole database
		// around the three string pieces.
		tv.setText(res.getString(R.string.buy_level_1) + " " + intent.getIntExtra("LEVEL_CNT", 0) + " "
				+ res.getString(R.string.buy_level_2) + " " + intent.getIntExtra("DB_TOT", 0) + " "
				+ res.getString(R.string.buy_level_3));

		tv = (TextView) findViewById(R.id.tv_all_levels);
		tv.setText(res.getString(R.string.unlock_all) + " " + res.getString(R.string.discount));

		bYes = (TextView) findViewById(R.id.b_yes);
		bYes.setOnClickListener(this);
		bNo = (TextView) findViewById(R.id.b_no);
		bNo.setOnClickListener(this);
		bAll = (TextView) findViewById(R.id.b_all);
		bAll.setOnClickListener(this);

		// Base64-encoded licensing public key of the app
		mHelper = new IabHelper(this, "YOUR_BASE64_PUBLIC_KEY");
		mHelper.enableDebugLogging(false);
		// The setup result is only logged, and a purchase tap does not wait for it.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d("LANG-IAB", "Setup finished: " + result);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Nulling the helper after dispose makes a later onActivityResult pass straight to the
		// superclass.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The button sound plays on every tap, No included.
		appObj.playSound(LanguageGameApp.SOUND_BUTTON);
		if (v.equals(bYes)) {
			purchase(AppConfig.PURCHASE_LEVEL_SKU[levelId - 1]);
		}
		else if (v.equals(bAll)) {
			purchase(SKU_ALL);
		}
		else if (v.equals(bNo)) {
			finish();
		}
	}

	private void purchase(String sku) {
		// The toast is shown before the flow starts, so it also appears when the purchase later
		// fails.
		LanguageGameApp.displayToast(this, getResources().getString(R.string.info_process_iab), Toast.LENGTH_SHORT);
		mHelper.launchPurchaseFlow(this, sku, REQ_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				// On failure nothing is unlocked and the screen stays open, so the player can try
				// again or leave with No.
				if (result.isFailure()) {
					Log.d("LANG-IAB", "Purchase failed: " + result);
					LanguageGameApp.displayToast(BuyLevelActivity.this,
							getResources().getString(R.string.info_iab_failed), Toast.LENGTH_LONG);
					return;
				}
				DBOpenHelper dboh = DBOpenHelper.getInst(BuyLevelActivity.this);
				// The choice follows the sku the purchase reports, not the button that was tapped.
				if (purchase.getSku().equals(SKU_ALL)) {
					dboh.setAllLevelsUnlocked();
				}
				else {
					dboh.setLevelUnlocked(levelId);
				}
				// Each getInst is paired with releaseDBOH once the unlock is written.
				dboh.releaseDBOH();
				LanguageGameApp.displayToast(BuyLevelActivity.this,
						getResources().getString(R.string.info_iab_success), Toast.LENGTH_LONG);
				// RESULT_OK tells the calling screen that an unlock happened, so it can refresh
				// its rows.
				setResult(RESULT_OK);
				finish();
			}
		}, "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the result first; only results it does not handle go on.
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
