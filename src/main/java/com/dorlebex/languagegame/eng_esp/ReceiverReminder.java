/*
 * Posts a daily-style reminder notification when the alarm fires, and schedules the next one.
 * onReceive reads the user's settings from app.pref and skips everything when the stored index is
 * the array's last entry. Otherwise it does four things in order: it picks a new message, records
 * it, re-arms the alarm through setNextReminderAlert, and posts a notification that opens
 * GameMenuActivity. setNextReminderAlert and stopReminderAlert build the same broadcast
 * PendingIntent with request code 0, so they address one shared alarm slot.
 */
package com.dorlebex.languagegame.eng_esp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import java.util.Calendar;
import java.util.Random;

public class ReceiverReminder extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LanguageGameApp app = (LanguageGameApp) context.getApplicationContext();
		//check reminder value
		String [] strReminders = context.getResources().getStringArray(R.array.reminder_duration);
		//check if reminders off
		int reminderIndex = app.pref.getInt("REM_IDX", strReminders.length-1);
		// With no saved REM_IDX the default is the last index, so reminders stay off until a value
		// is stored.
		if (reminderIndex != strReminders.length-1) {
			//get random message
			String [] messages = context.getResources().getStringArray(R.array.reminder_msg);
			Random rand = new Random();
			// REM_LM holds the index of the message shown last time; redrawing while next equals
			// it stops the same text from appearing twice in a row.
			int prev = app.pref.getInt("REM_LM", 0);
			int next = rand.nextInt(messages.length);
			while(next == prev) {
				next = rand.nextInt(messages.length);
			}
			app.ed.putInt("REM_LM", next);
			app.ed.putLong("REM_TM", System.currentTimeMillis());
			// Both values go into one commit, so the last-message index and the fire time are
			// saved together.
			app.ed.commit();
			//update time of the next beep	
			Calendar cal = Calendar.getInstance();
			// The clock is first moved forward by the day count at this index, then pinned to the
			// chosen hour and minute. For example, with 2 days and the defaults 18:00, a reminder
			// fired Monday 18:00 schedules Wednesday 18:00.
			cal.add(Calendar.HOUR, AppConfig.REMINDER_DAYS[reminderIndex]*24);
			cal.set(Calendar.HOUR_OF_DAY, app.pref.getInt("REM_HR", 18));
			cal.set(Calendar.MINUTE, app.pref.getInt("REM_MIN", 0));
			ReceiverReminder.setNextReminderAlert(context, cal.getTimeInMillis());
			//create notification object to notify user
			NotificationManager nmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification notification = new Notification(R.drawable.ic_launcher,context.getResources().getString(R.string.app_name),System.currentTimeMillis());
	        //set default sound
	        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        //Define the notification's message and PendingIntent:	        
	        Intent nIntent = new Intent(app, GameMenuActivity.class);
	        // NEW_TASK is needed because a receiver's context has no activity task; CLEAR_TOP with
	        // SINGLE_TOP brings back an existing GameMenuActivity instead of stacking a new one.
	        nIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, nIntent, PendingIntent.FLAG_ONE_SHOT);
	        notification.setLatestEventInfo(context, 
	        	context.getResources().getString(R.string.app_name), 
	        	messages[next],
	        	pendingIntent);
	        //flag - will be cleared when the user clicks on the notification
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        //Pass the Notification to the NotificationManager:
	        nmgr.notify(0, notification);
		}
	}
	
	/**
	 * set the next reminder alert
	 * @param ctx
	 * @param nextTime next beep
	 */
	public static void setNextReminderAlert(Context ctx, long nextTime) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(ctx.getApplicationContext(), ReceiverReminder.class);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Cancelling first, with a PendingIntent that matches by component and request code,
		// leaves at most one reminder alarm pending.
		am.cancel(alarmIntent); 
		notificationIntent = new Intent(ctx.getApplicationContext(), ReceiverReminder.class);
		alarmIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// RTC_WAKEUP uses wall-clock time and wakes the device, so nextTime must be absolute epoch
		// milliseconds.
		am.set(AlarmManager.RTC_WAKEUP, nextTime, alarmIntent);
	}
	
	public static void stopReminderAlert(Context ctx) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(ctx.getApplicationContext(), ReceiverReminder.class);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(alarmIntent); 
	}

}
