/*
 * On each broadcast it receives, rebuilds the next reminder alert from saved preferences when
 * reminders are on: the last reminder time plus the chosen interval, moved to now if already past,
 * then set to the saved hour and minute and handed to ReceiverReminder.
 */
package com.dorlebex.languagegame.eng_esp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class ReceiverBootup extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("TEST", "RECEIVED BOOTUP... ");
		LanguageGameApp app = (LanguageGameApp) context.getApplicationContext();
		
		String[] strReminders = context.getResources().getStringArray(R.array.reminder_duration);
		// the last entry of the duration list means the reminder is off
		int reminderIndex = app.pref.getInt("REM_IDX", strReminders.length - 1);
		
		Log.d("TEST", "RECEIVED BOOTUP... "+ reminderIndex);
		if(reminderIndex != (strReminders.length - 1)) {
			long curTime = System.currentTimeMillis();
			// With no saved time, the interval counts from now.
			long lastUpdate = app.pref.getLong("REM_TM", curTime);
			Calendar calLast = Calendar.getInstance();
			calLast.setTimeInMillis(lastUpdate);
			calLast.add(Calendar.HOUR, AppConfig.REMINDER_DAYS[reminderIndex]*24);
			
			Calendar calCurrent = Calendar.getInstance();
			calCurrent.setTimeInMillis(curTime);
			
			// Only the date of now is kept, so the alert may land earlier today than the current
			// time.
			if(calLast.before(calCurrent))
				calLast.setTimeInMillis(curTime);
			
			calLast.set(Calendar.HOUR_OF_DAY, app.pref.getInt("REM_HR", 18));
			calLast.set(Calendar.MINUTE, app.pref.getInt("REM_MIN", 0));
			
			ReceiverReminder.setNextReminderAlert(context, calLast.getTimeInMillis());
		}
	}

}
