/*
 * Shows the game settings screen: the current nickname, sound, music, Facebook and reminder values
 * are loaded from the app object and preferences into widgets, and they are written back only when
 * OK is tapped. The reminder interval is picked in a single-choice dialog and the time in a
 * time-picker dialog. The chosen index and a time-changed flag are held in fields until OK, where
 * a changed nickname updates the local top-score table and may start a sync task. On OK the
 * reminder alarm is also cancelled or rescheduled.
 */
package com.dorlebex.languagegame.eng_esp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Calendar;

/**
 * SettingsActivity class
 * Activity for changing the game settings.
 *
 */

public class SettingsActivity extends Activity implements OnClickListener {
	
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DLG_REMINDERS = 0;
	private static final int DLG_REMINDER_TIME = 1;
	
	private LanguageGameApp	appObj = null;
	private EditText edName;
	private ToggleButton bSounds;
	private ToggleButton bMusic;
	private ToggleButton bFbEnabled;
	private ToggleButton bFbAutoPost;
	private ToggleButton bReminders;
	private TextView bOk;
	
	private LinearLayout layFbAuto;
	private String[] strReminders;
	/**
	 * Index into strReminders; the last entry means reminders are off. The dialog changes it, but
	 * it is saved only on OK.
	 */
	private int reminderIndex;
	/**
	 * Set when the time dialog commits a new hour and minute, so OK reschedules the alarm even
	 * when the interval index is unchanged.
	 */
	private boolean isReminderTimeChanged = false;
	
	private Animation animHide;
	private AnimationSet animShow;
	

	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		appObj = (LanguageGameApp) getApplication();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		bOk = (TextView) findViewById(R.id.b_ok);
		bOk.setOnClickListener(this);
		
		edName = (EditText) findViewById(R.id.ed_nickname);
		edName.setText(appObj.nickName);
		
		bSounds = (ToggleButton) findViewById(R.id.b_toggle_sound);
		bSounds.setChecked(appObj.isSoundOn);
		
		bMusic = (ToggleButton) findViewById(R.id.b_toggle_music);
		bMusic.setChecked(appObj.isMusicOn);
		
		bFbEnabled = (ToggleButton) findViewById(R.id.b_toggle_fb_main);
		bFbEnabled.setChecked(appObj.pref.getBoolean("FB_ON", true));
		
		layFbAuto = (LinearLayout) findViewById(R.id.lay_fb_auto);
		bFbAutoPost = (ToggleButton) layFbAuto.findViewById(R.id.b_toggle_fb_auto);
		bFbAutoPost.setChecked(appObj.pref.getBoolean("FB_AUTO", false));
		
		bReminders = (ToggleButton) findViewById(R.id.b_toggle_reminder);
		strReminders = getResources().getStringArray(R.array.reminder_duration);
		// With no stored value the default is the last index, so reminders start switched off.
		reminderIndex = appObj.pref.getInt("REM_IDX", strReminders.length-1);
		if (reminderIndex == strReminders.length-1){
			bReminders.setChecked(false);
		}else{
			bReminders.setChecked(true);
		}
		
		
		
		// The initial visibility is set directly because the checked-change listener is not
		// attached yet, so restoring state runs no animation.
		if (bFbEnabled.isChecked()){
			layFbAuto.setVisibility(View.VISIBLE);
		}else{
			layFbAuto.setVisibility(View.GONE);
		}
		

		
		// Toggling on ACTION_DOWN and consuming the touch keeps the normal click from toggling
		// again on release, so a tap flips the state once; the touch handlers for music and the
		// Facebook buttons do the same.
		bSounds.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bSounds.toggle();
				}
				return true;				
			}		
		});

		bMusic.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					bMusic.toggle();
				}
				return true;				
			}		
		});
		

		
		bFbEnabled.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction() == MotionEvent.ACTION_DOWN){
		        	bFbEnabled.toggle();
		        }
		        return true;				
		    }		
		});
		
		bFbAutoPost.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction() == MotionEvent.ACTION_DOWN){
		        	bFbAutoPost.toggle();
		        }
		        return true;				
		    }		
		});
		
		// Registered after the setChecked calls above, so it fires only on later user toggles, by
		// which time animShow and animHide have been built at the end of onCreate.
		bFbEnabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
	        		layFbAuto.setVisibility(View.VISIBLE);
	        		layFbAuto.startAnimation(animShow);
	        	}else{
	        		layFbAuto.setVisibility(View.GONE);
	        		layFbAuto.startAnimation(animHide);
	        	}
				
			}
			
		});
				
		// Unlike the other touch handlers this one returns false, so the touch is not consumed and
		// the button's own handling still runs; the dialog's item click later sets the checked
		// state from the chosen index.
		bReminders.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction() == MotionEvent.ACTION_DOWN){
		        	showDialog(DLG_REMINDERS);
		        }
		        return false;				
		    }		
		});
		
		
		//Animations
        animShow = new AnimationSet(true);
        
        AlphaAnimation anim1 = new AlphaAnimation(0.0f, 1.0f);
        anim1.setDuration(300);
        animShow.addAnimation(anim1);
        
        // Scales Y from 0 to 1 around a pivot at the top edge while X stays 1, so the Facebook row
        // grows downward as it fades in over 300 ms.
        ScaleAnimation anim2 = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim2.setDuration(300);
        animShow.addAnimation(anim2);
        
        animHide = new AlphaAnimation(1.0f, 0.0f);
        animHide.setDuration(200);
	
	}


	/**
	 * Called when a view is clicked; saves the settings on OK.
	 */
	@Override
    public void onClick(View v){
		// Every setting except the reminder time is saved only here; leaving by another route
		// discards the widget changes.
		if (v.equals(bOk)){
			
			//Check if nick has changed
			String newName = edName.getText().toString().trim();
			
			// A blank or all-space name saves nothing and shows a toast, and the screen stays
			// open.
			if (newName.length() > 0){
				if (newName.compareTo(appObj.nickName) != 0){
					//Nick has changed -> set to app and pref
					appObj.nickName = newName;
					appObj.ed.putString("NICK", newName);
					
					//Update topscore table
					DBOpenHelper dbo = DBOpenHelper.getInst(this);
					// Renames the local top-score rows of appObj.userName; the helper is obtained
					// and released around this single call.
					dbo.updateTopscoreNickname(appObj.userName, appObj.nickName);
					dbo.releaseDBOH();
					
					//Update server
					if (appObj.userName.length() > 0){
						appObj.ed.putBoolean("ED_NICK", true);
						TaskScoreoidSync task = new TaskScoreoidSync();
						task.setupTask(appObj, -1);
						task.execute();
					}
				}
				
				//Check if sound has changed
				appObj.isSoundOn = bSounds.isChecked();
				
				//Check if music has changed
				if (appObj.isMusicOn && (bMusic.isChecked() == false)){
					appObj.pauseMusic(this);
				}else if ((appObj.isMusicOn == false) && bMusic.isChecked() ){
					appObj.rewindMusic();
					appObj.resumeMusic(this);
				}
				appObj.isMusicOn = bMusic.isChecked();
				
				appObj.ed.putBoolean("SND", appObj.isSoundOn);
				appObj.ed.putBoolean("MUSIC", appObj.isMusicOn);

				//Check if FB is on
				appObj.ed.putBoolean("FB_ON", bFbEnabled.isChecked());
				
				//Check if FB automatic post is on
				if (bFbEnabled.isChecked()){
					appObj.ed.putBoolean("FB_AUTO", bFbAutoPost.isChecked());
				}
				
				//Check if reminders settings have changed
				if (reminderIndex == strReminders.length-1){
					//Cancel reminders
					ReceiverReminder.stopReminderAlert(this);
				}else{
					//There is reminders - check if need schedule
					if (appObj.pref.getInt("REM_IDX", strReminders.length-1) 
							!= reminderIndex || isReminderTimeChanged){
						//Reminder schedule has changed -> choose new schedule
						//Store last reminder time
						appObj.ed.putLong("REM_TM",
								System.currentTimeMillis());
						appObj.ed.commit();

						//Set time of next notification
						Calendar cal = Calendar.getInstance();
						// Adds whole days as hours, then replaces the hour and minute with the
						// saved time. Example: now Monday 10:15, 2 days and the default 18:00 give
						// Wednesday 18:00; seconds carry over from now.
						cal.add(Calendar.HOUR, AppConfig.REMINDER_DAYS[reminderIndex] * 24);
						//Set to saved hour and minute
						cal.set(Calendar.HOUR_OF_DAY, appObj.pref.getInt("REM_HR", 18));
						cal.set(Calendar.MINUTE, appObj.pref.getInt("REM_MIN", 0));

						//Schedule next alarm
						ReceiverReminder.setNextReminderAlert(this, cal.getTimeInMillis());
					}
				}
				
				// Written whether or not the alarm was rescheduled, so the next comparison uses
				// this index.
				appObj.ed.putInt("REM_IDX", reminderIndex);
				appObj.ed.commit();
				
				// Tells the caller that the settings were saved.
				setResult(RESULT_OK);
				finish();
			}else{
				//Name is empty - ask for name
				LanguageGameApp.displayToast(this, getResources().getString(R.string.info_nickname_blank), Toast.LENGTH_LONG);
				
			}
		}
	}

	
	
	/**
	 * Called when user starts or stops using the activity.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Music is paused whenever this window loses focus and resumed when it regains it.
		if(hasFocus){
			appObj.resumeMusic(this);
		}
		else{
			appObj.pauseMusic(this);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		if (id == DLG_REMINDERS) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			
			b.setTitle(R.string.reminder_title);
			b.setIcon(R.drawable.ic_launcher);
			// The initial checked item is reminderIndex at creation time; after that the reused
			// dialog keeps its own selection.
			b.setSingleChoiceItems(strReminders, reminderIndex, 
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Picking an entry only updates the field and the toggle; nothing is
							// stored until OK.
							reminderIndex = which;
							
							if (reminderIndex == strReminders.length-1){
								bReminders.setChecked(false);
							}else{
								bReminders.setChecked(true);
							}
						}
			});
			
			b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			// The negative button opens the time dialog; its label is replaced in onPrepareDialog
			// with the saved time.
			b.setNegativeButton("Time", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDialog(DLG_REMINDER_TIME);
				}
			});
			
			
			dialog = b.create();
			
		}else if (id == DLG_REMINDER_TIME) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			
			b.setTitle(R.string.reminder_title);
			b.setIcon(R.drawable.ic_launcher);

			LayoutInflater factory = getLayoutInflater();
			final View v = factory.inflate(R.layout.dialog_reminder_time, null);

			//Set time
			final TimePicker time = (TimePicker) v.findViewById(R.id.time);
			// The picker is filled from preferences only when the dialog is first built; later
			// showings reuse the same view.
			time.setCurrentHour(appObj.pref.getInt("REM_HR", 18));
			time.setCurrentMinute(appObj.pref.getInt("REM_MIN", 0));
			
			
			b.setView(v);
			
			// Cancel returns to the interval dialog without storing a time.
			b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showDialog(DLG_REMINDERS);
				}
			});

			b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Set new time
					appObj.ed.putInt("REM_MIN", time.getCurrentMinute());
					appObj.ed.putInt("REM_HR", time.getCurrentHour());
					
					appObj.ed.commit();
					isReminderTimeChanged = true;
				
					// Reopening the interval dialog runs onPrepareDialog again, refreshing its
					// time label.
					showDialog(DLG_REMINDERS);
				}
			});

			
			dialog = b.create();
			
		}
		else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DLG_REMINDERS) {
			AlertDialog d = (AlertDialog) dialog;
			
			int hour = appObj.pref.getInt("REM_HR", 18);
			
			// Converts the 24-hour value to a 12-hour label. Examples: hour 0 with minute 5 gives
			// 12:05 am, hour 12 gives 12:05 pm, and hour 13 gives 1:05 pm.
			if (hour <= 11) {
				d.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
						getResources().getString(R.string.time) + " - " + 
						((hour!=0)?hour:12) + ":" + String.format("%02d", appObj.pref.getInt("REM_MIN", 0)) + " am");
			}else{
				d.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
						getResources().getString(R.string.time) + " - " + 
						((hour!=12)?hour-12:12) + ":" + 
						String.format("%02d", appObj.pref.getInt("REM_MIN", 0)) + " pm");
			}
			
		}
		super.onPrepareDialog(id, dialog);
	}
	
	

	
}
