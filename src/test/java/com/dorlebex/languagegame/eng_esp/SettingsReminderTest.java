/*
 * Tests SettingsActivity's saving of the nickname and toggles, the reminder schedule it sets, and
 * the reminder and boot receivers. The class-level Config swaps in ShadowManagedDialogs, so the
 * reminder list dialog is created before it is prepared. Settings are changed through the views,
 * and the OK button writes them to preferences, which the tests read back. Alarms and
 * notifications come from Robolectric's shadows of AlarmManager and NotificationManager, and
 * assertAlarm expects exactly one ReceiverReminder alarm.
 */
package com.dorlebex.languagegame.eng_esp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The shadow applies to every Activity in this class's tests.
 */
@Config(shadows = SettingsReminderTest.ShadowManagedDialogs.class)
public class SettingsReminderTest extends GameTestBase {

	/**
	 * Robolectric's showDialog prepares a dialog before creating its content, which Android does
	 * the other way round; the reminder list's onPrepareDialog needs the content, so managed
	 * dialogs go through Android's own showDialog here.
	 */
	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// The @Direct reflector method calls Activity's own showDialog and skips this shadow.
			// The app's onCreateDialog therefore runs before onPrepareDialog.
			return reflector(ActivityDialogs.class, real).showDialog(id, args);
		}

		@ForType(Activity.class)
		interface ActivityDialogs {
			@Direct
			boolean showDialog(int id, Bundle args);
		}
	}

	private static SettingsActivity openSettings() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** The alarms scheduled for ReceiverReminder. */
	private static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Asserts one alarm for ReceiverReminder, the given number of days ahead at the given time. */
	private static void assertAlarm(int days, int hour, int minute) {
		List<ScheduledAlarm> list = alarms();
		assertEquals(1, list.size());
		// The alarm's PendingIntent must target ReceiverReminder.
		assertEquals(ReceiverReminder.class.getName(), shadowOf(list.get(0).operation).getSavedIntent().getComponent().getClassName());
		Calendar expected = Calendar.getInstance();
		// Only the day of year, hour and minute are compared, so seconds are ignored. A days value
		// of 0 means today.
		expected.add(Calendar.DAY_OF_YEAR, days);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(list.get(0).triggerAtTime);
		assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, at.get(Calendar.MINUTE));
	}

	@Test
	public void blankNicknameShowsTheToastAndSavesNothing() {
		SettingsActivity settings = openSettings();
		((EditText) settings.findViewById(R.id.ed_nickname)).setText("   ");
		((ToggleButton) settings.findViewById(R.id.b_toggle_sound)).setChecked(false);
		settings.findViewById(R.id.b_ok).performClick();

		// The toast uses a custom view, so its text is read from tv_info.
		assertEquals(app().getString(R.string.info_nickname_blank), text(ShadowToast.getLatestToast().getView(), R.id.tv_info));
		assertFalse(settings.isFinishing());
		// Nothing was saved: NICK is absent, and SND keeps its default true although the toggle
		// was turned off.
		assertFalse(app().pref.contains("NICK"));
		assertTrue(app().pref.getBoolean("SND", true));
	}

	@Test
	public void newNicknameIsSavedRenamesTheTopScoreRowsAndStartsTheSync() {
		app().userName = "me-1";
		DBOpenHelper db = DBOpenHelper.getInst(app());
		// Seeds level 1's top list with the player's row, whose user "me-1" matches userName, and
		// a rival's row.
		db.updateTopScores(1, new ArrayList<TopScoreData>(Arrays.asList(new TopScoreData("me-1", "Player", 500, 1),
				new TopScoreData("rival", "Rival", 400, 2))), "me-1", "Player");

		SettingsActivity settings = openSettings();
		((EditText) settings.findViewById(R.id.ed_nickname)).setText("Maria");
		((ToggleButton) settings.findViewById(R.id.b_toggle_sound)).setChecked(false);
		settings.findViewById(R.id.b_ok).performClick();

		assertTrue(settings.isFinishing());
		assertEquals("Maria", app().pref.getString("NICK", ""));
		assertFalse(app().pref.getBoolean("SND", true));
		Cursor c = db.getTopScoresCursor(1);
		List<String> nicks = new ArrayList<String>();
		while (c.moveToNext()) {
			nicks.add(c.getString(c.getColumnIndex("NICK")));
		}
		c.close();
		db.releaseDBOH();
		// Only the row whose user is the player's own takes the new nickname.
		assertEquals(Arrays.asList("Maria", "Rival"), nicks);
		assertTrue(app().pref.getBoolean("ED_NICK", false));
		assertTrue(app().isScoreUpdate);
		// The change sets ED_NICK and only queues the sync; it has not run yet.
		assertTrue(tasks.hasQueuedTasks());
	}

	@Test
	public void togglesAreSavedOnOkAndAutoPostShowsOnlyWithFacebookOn() {
		SettingsActivity settings = openSettings();
		ToggleButton sound = (ToggleButton) settings.findViewById(R.id.b_toggle_sound);
		// A real touch rather than setChecked, so the toggle's own click handling runs. The
		// Facebook toggle then hides the auto-post row.
		tap(sound);
		assertFalse(sound.isChecked());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.lay_fb_auto).getVisibility());
		tap(settings.findViewById(R.id.b_toggle_fb_main));
		assertEquals(View.GONE, settings.findViewById(R.id.lay_fb_auto).getVisibility());
		tap(settings.findViewById(R.id.b_toggle_music));
		settings.findViewById(R.id.b_ok).performClick();

		assertFalse(app().pref.getBoolean("SND", true));
		assertFalse(app().pref.getBoolean("FB_ON", true));
		assertFalse(app().pref.getBoolean("MUSIC", true));
		// OK updates the app's music flag as well as the preference.
		assertFalse(app().isMusicOn);
	}

	/** A user's tap: a touch down, then up, on the view. */
	private static void tap(View v) {
		// Down at time 0 and up at 10 ms, both at position 0,0. The idle call then runs anything
		// the click posted.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an entry of the reminder list, as a tap on the reminder toggle offers it. */
	private static AlertDialog chooseReminder(SettingsActivity settings, int which) {
		// Only a touch down is sent, since the reminder toggle opens its list on touch. The list
		// is taken as the latest dialog shown.
		settings.findViewById(R.id.b_toggle_reminder).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(which);
		return list;
	}

	/** Sets the reminder time through the list's "Time" button and the time dialog's OK. */
	private static void setReminderTime(AlertDialog list, int hour, int minute) {
		// The list's negative button opens the time dialog, whose TimePicker has the id time.
		list.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) time.findViewById(R.id.time);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chosenIntervalAndTimeScheduleTheReminderAndOffCancelsIt() {
		SettingsActivity settings = openSettings();
		setReminderTime(chooseReminder(settings, 1), 7, 30);
		// The hour is saved as soon as the time dialog's OK is pressed, before the settings' OK.
		assertEquals(7, app().pref.getInt("REM_HR", 0));
		settings.findViewById(R.id.b_ok).performClick();

		assertEquals(1, app().pref.getInt("REM_IDX", -1));
		// Entry 1 schedules the alarm REMINDER_DAYS[1] days ahead at 7:30.
		assertAlarm(AppConfig.REMINDER_DAYS[1], 7, 30);

		// the menu re-arms it when it starts
		ReceiverReminder.stopReminderAlert(app());
		Robolectric.buildActivity(GameMenuActivity.class).setup();
		assertAlarm(AppConfig.REMINDER_DAYS[1], 7, 30);

		// a new time alone moves the reminder too
		settings = openSettings();
		setReminderTime(chooseReminder(settings, 1), 9, 15);
		settings.findViewById(R.id.b_ok).performClick();
		assertAlarm(AppConfig.REMINDER_DAYS[1], 9, 15);

		settings = openSettings();
		// The last entry of reminder_duration turns the reminder off: it unchecks the toggle, and
		// OK cancels the alarm.
		int off = app().getResources().getStringArray(R.array.reminder_duration).length - 1;
		chooseReminder(settings, off);
		assertFalse(((ToggleButton) settings.findViewById(R.id.b_toggle_reminder)).isChecked());
		settings.findViewById(R.id.b_ok).performClick();
		assertEquals(off, app().pref.getInt("REM_IDX", -1));
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void reminderPostsANewMessageThatOpensTheMenuAndSchedulesTheNext() {
		// REM_LM 2 marks the last message shown, and the receiver must pick another one.
		app().ed.putInt("REM_IDX", 0).putInt("REM_LM", 2).commit();
		String[] messages = app().getResources().getStringArray(R.array.reminder_msg);

		new ReceiverReminder().onReceive(app(), new Intent(app(), ReceiverReminder.class));

		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		int shown = Arrays.asList(messages).indexOf(text);
		assertTrue(shown >= 0);
		assertNotEquals(2, shown);
		assertEquals(shown, app().pref.getInt("REM_LM", -1));
		assertEquals(GameMenuActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// With REM_HR unset, the next alarm lands REMINDER_DAYS[0] days ahead at 18:00.
		assertAlarm(AppConfig.REMINDER_DAYS[0], 18, 0);
	}

	@Test
	public void bootRearmsADueReminderForTodayAndNoneWhenOff() {
		// 5 * 86400000 ms is five days. A reminder last set that long ago counts as due, so boot
		// arms it for today at REM_HR 20:00.
		app().ed.putInt("REM_IDX", 1).putLong("REM_TM", System.currentTimeMillis() - 5 * 86400000L).putInt("REM_HR", 20).commit();
		new ReceiverBootup().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertAlarm(0, 20, 0);

		ReceiverReminder.stopReminderAlert(app());
		// REM_IDX on the last, off entry leaves boot arming nothing.
		app().ed.putInt("REM_IDX", app().getResources().getStringArray(R.array.reminder_duration).length - 1).commit();
		new ReceiverBootup().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(alarms().isEmpty());
	}
}
