/*
 * Reacts to an alarm broadcast by taking a partial wake lock, reading today's day check and either
 * the home or the away settings chosen by the intent action, and, on a checked day, handing the
 * lock to a RetreiveXmlTask given station signature, time and train id. Whether or not a task
 * starts, the finally block schedules the same action again for the next day unless the intent
 * carries the one-time extra. startTimer, setAlarm and createIntent build that alarm as a
 * broadcast back to this receiver, and cancelAlarm finds it again by action.
 */
package net.cyrira.pendelkollen.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.cyrira.pendelkollen.MainActivity;
import net.cyrira.pendelkollen.Station;
import net.cyrira.pendelkollen.Stations;
import net.cyrira.pendelkollen.trafikverket.RetreiveXmlTask;

/**
 * This class gets called from AlarmManager when the alarm is triggered.
 * On checked days it starts a RetreiveXmlTask for the configured station,
 * and it schedules the alarm again for the next day unless it was a one-time timer.
 */
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
	
	private static final String TAG = "Pendelkollen:AlarmManagerBroadcastReceiver";

	public static final String ONE_TIME = "onetime";
	public static final String STATION = "station";
	public static final String TIME = "time";
	public static final String NOTIFICATION_ON_SUCCESS = "notificationOnSuccess";
	public static final String TIMER1_ACTION = "net.cyrira.pendelkollen.notification.timer1";
	public static final String TIMER2_ACTION = "net.cyrira.pendelkollen.notification.timer2";
	/**
	 * Shared by all startTimer calls on this instance to add jitter to alarm times.
	 */
	private Random random = new Random();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String station = "";
		String stationTime = "";
		String notificationTime = "";
		boolean checkedDay = false;
		boolean taskStarted = false;
		WakeLock wl = null;
		Log.i(TAG, "Woke up");
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
			wl.acquire();

			Bundle extras = intent.getExtras();
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

			// DAY_OF_WEEK runs from Sunday=1 to Saturday=7 whatever the locale, so on a Wednesday
			// the key read is "checked_day_4".
			Calendar calendar = Calendar.getInstance(Locale.GERMAN);

			boolean defaultValue = getDefaultValue(calendar);

			// A day with no stored value falls back to the weekday default from getDefaultValue.
			checkedDay = sharedPref.getBoolean("checked_day_" + calendar.get(Calendar.DAY_OF_WEEK), defaultValue);
			
			// Station choices live in this named preferences file, separate from the default
			// preferences that hold the day checks and notification flags.
			SharedPreferences settings = context.getSharedPreferences("net.cyrira.pendelkollen.preferences", Context.MODE_PRIVATE);
			String stationSignature;
			String trainId;
			// Any action other than TIMER1_ACTION, including the action-less intent from
			// setOnetimeTimer, reads the away settings.
			if (TIMER1_ACTION.equals(intent.getAction())) { /* Variables for home station */
				station = settings.getString("homeStation", "");
				stationSignature = getStationSignature("homeStationSignature", station, settings);
				stationTime = settings.getString("homeStationTime", "");
				notificationTime = settings.getString("homeNotificationTime", "~30 min. f\u00f6re");
				trainId = settings.getString("homeStationTimeTrainId", "0");
			}
			else {/* Variables for away station */
				station = settings.getString("awayStation", "");
				stationSignature = getStationSignature("awayStationSignature", station, settings);
				stationTime = settings.getString("awayStationTime", "");
				notificationTime = settings.getString("awayNotificationTime", "~30 min. f\u00f6re");
				trainId = settings.getString("awayStationTimeTrainId", "0");
			}
			
			if (checkedDay) {
				boolean notifyOnSuccess = sharedPref.getBoolean("notify_on_success", false);
				boolean notifyOnTrainNotFound = sharedPref.getBoolean("notify_on_train_not_found", true);
				Log.d(TAG, "Calling RetreiveXmlTask with args: " + stationSignature + ", " + stationTime + ", " + trainId);
				// The wake lock goes to the task along with the job of releasing it; arguments are
				// passed in the order signature, time, train id.
				getRetreiveXmlTask(context, wl, notifyOnSuccess,
						notifyOnTrainNotFound).execute(stationSignature,
						stationTime, trainId);
				// Set only after execute returns, so if creating or starting the task throws, the
				// finally block still releases the lock.
				taskStarted = true;
			}
		}
		finally { // Make sure the alarm is set for tomorrow, unless it was a one-time timer
			// When a task was started it owns the wake lock, so the lock is released here only
			// when no task was started, and first, so that a failed reschedule can't keep it.
			if(!taskStarted)
				wl.release();
			try {
				// Reschedules with reset true, so startTimer always moves to the next day; an
				// empty or malformed station time makes parsing throw, and then no new alarm is
				// set.
				if (!intent.getBooleanExtra(ONE_TIME, false))
					startTimer(context, intent.getAction(), station, stationTime,
						MainActivity.getNotificationTimeInMinutes(notificationTime), true);
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * A stored signature wins; otherwise the station name is looked up with a binary search, which
	 * requires Stations.STATIONS sorted by the same name order as Station.compareTo.
	 */
	private String getStationSignature(String key, String station,
			SharedPreferences settings) {
		String stationSignature = settings.getString(key, "");
		if(stationSignature == null || stationSignature.length() == 0) {
			stationSignature = Stations.STATIONS[Arrays.binarySearch(Stations.STATIONS, new Station(station, ""))].getSignature();
		}
		return stationSignature;
	}
	// Every day except Saturday and Sunday is checked by default
	private boolean getDefaultValue(Calendar calendar) {
		return calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY;
	}

	/**
	 * onReceive obtains its task only through this overridable factory, so a subclass can supply a
	 * different task.
	 */
	protected RetreiveXmlTask getRetreiveXmlTask(Context context, WakeLock wl,
			boolean notifyOnSuccess, boolean notifyOnTrainNotFound) {
		return new RetreiveXmlTask(context, wl, notifyOnSuccess, notifyOnTrainNotFound);
	}

	/**
	 * AlarmManager.set is one-shot, which is why onReceive schedules again after every firing;
	 * RTC_WAKEUP wakes the device at the given wall-clock time.
	 */
	public void setAlarm(Context context, String action, Calendar startTime, Map<String, String> parameters) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = createIntent(context, action, parameters);

		// Request code 0 and flags 0: intents differing only in extras match an existing
		// PendingIntent, which keeps its old extras, so the two timers stay apart only through
		// their actions.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);

		am.set(AlarmManager.RTC_WAKEUP, startTime.getTime().getTime(), pi);
	}
	
	/**
	 * All three extras are strings, including the notification flag, which startTimer always sets
	 * to "true".
	 */
	protected Intent createIntent(Context context, String action, Map<String, String> parameters) {
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class).setAction(action);
		intent.putExtra(STATION, parameters.get(STATION));
		intent.putExtra(TIME, parameters.get(TIME));
		intent.putExtra(NOTIFICATION_ON_SUCCESS, parameters.get(NOTIFICATION_ON_SUCCESS));
		return intent;
	}
	
	public void cancelAlarm(Context context, String action) {
		// Matches the PendingIntent from setAlarm because matching uses action and component, not
		// extras.
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class).setAction(action);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	/*
	 * Sets a timer to fire in 10 secs
	 */
	public void setOnetimeTimer(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// No action is set, so onReceive treats this firing as the away timer; the ONE_TIME extra
		// stops it from being rescheduled.
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra(ONE_TIME, Boolean.TRUE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 10, pi);
	}
	
	/**
	 * Example with reset false, stationTime "07:45", lead 30 and now 06:00: today 07:45 is not
	 * past, minus 30 gives 07:15, and jitter puts the alarm between 07:12:30 and 07:17:29 plus the
	 * current seconds, which set leaves unchanged.
	 */
	public void startTimer(Context context, String action, String station, String stationTime, int notificationTime, boolean reset) throws ParseException {
		// Set the alarm here.
		Calendar calendar = Calendar.getInstance(Locale.GERMAN);
		Map<String, String> parameters = new HashMap<String, String>();
		
		// Parse date
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.GERMAN);
		// Throws ParseException for text that does not match HH:mm; callers catch it.
		Date date = sdf.parse(stationTime);
		Calendar calendarStationTime = Calendar.getInstance(Locale.GERMAN);
		calendarStationTime.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, calendarStationTime.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendarStationTime.get(Calendar.MINUTE));
		// The past check uses the station time before the lead minutes are subtracted.
		if(reset || calendar.before(Calendar.getInstance(Locale.GERMAN)))
			calendar.add(Calendar.DAY_OF_YEAR, 1); // if reset or time passed, add 1 day

		calendar.add(Calendar.MINUTE, -notificationTime);
		
		randomize(calendar);
		parameters.put(STATION, station);
		parameters.put(TIME, stationTime);
		parameters.put(NOTIFICATION_ON_SUCCESS, "true");
		setAlarm(context, action, calendar, parameters);
	}

	/*
	 * Adds or subtracts max 150 sec to calendar.
	 */
	private void randomize(Calendar calendar) {
		// nextInt(300) gives 0 to 299, so the offset runs from -150 to +149 seconds.
		int randomBetweenMinus150AndPlus150 = random.nextInt(300) - 150;
		calendar.add(Calendar.SECOND, randomBetweenMinus150AndPlus150); 
	}
}
