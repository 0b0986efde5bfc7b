/*
 * Calls AlarmManagerBroadcastReceiver and OnBootReceiver directly with the application context,
 * against the local TrafikverketServer that the TrafikverketStandIn rule runs for each test.
 * Routes go into the MainActivity.PREFERENCES file, and notification choices and checked days into
 * the default SharedPreferences, before each onReceive. The helper check waits until the
 * receiver's wake lock is released, taking that as the end of the background lookup, and then
 * reads the posted notification; alarms are read from the shadow AlarmManager.
 */
package net.cyrira.pendelkollen.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.cyrira.pendelkollen.MainActivity;
import net.cyrira.pendelkollen.TrafikverketStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	@Rule
	public TrafikverketStandIn trafikverket = new TrafikverketStandIn();

	private final Application application = RuntimeEnvironment.getApplication();

	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * Saves Stockholm C at the time as the home route, lets its alarm fire and returns the text of
	 * the notification that the check posts, or null.
	 */
	private String check(String time, String trainId, boolean notifyOnSuccess) throws InterruptedException {
		// Written anew on each call, so successive calls in one test replace the previous train.
		application.getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(MainActivity.HOME_STATION, "Stockholm C").putString(MainActivity.HOME_STATION_TIME, time)
				.putString(MainActivity.HOME_STATION_TIME_TRAIN_ID, trainId)
				.putString(MainActivity.HOME_NOTIFICATION_TIME, "~10 min. före").commit();
		// Marks today's weekday as checked, so the receiver is expected to look the train up
		// instead of re-arming for tomorrow.
		PreferenceManager.getDefaultSharedPreferences(application).edit()
				.putBoolean(MainActivity.NOTIFY_ON_SUCCESS, notifyOnSuccess).putBoolean(MainActivity.CHECKED_DAY_PREFIX
						+ Calendar.getInstance(Locale.GERMAN).get(Calendar.DAY_OF_WEEK), true).commit();
		NotificationManager notificationManager = (NotificationManager) application
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cleared first so that a null notification 0 means this run posted nothing.
		notificationManager.cancelAll();

		new AlarmManagerBroadcastReceiver().onReceive(application,
				new Intent(AlarmManagerBroadcastReceiver.TIMER1_ACTION));
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The probe returns null while the lock is held, so await keeps idling the looper until
		// the lookup has released it.
		TrafikverketStandIn.await(() -> wakeLock.isHeld() ? null : wakeLock);

		Notification notification = shadowOf(notificationManager).getNotification(0);
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void alarmChecksTheTrainAndNotifies() throws Exception {
		// Each call traces one outcome the timetable is expected to give: 524 at 07:05 cancelled,
		// 2531 at 07:42 estimated at 07:51, 2112 at 06:12 on time, and no 2557 at 06:12.
		assertEquals("Ditt tåg är inställt!", check("07:05", "524", false));
		Notification notification = shadowOf((NotificationManager) application
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		assertEquals("Beräknad avgångstid för ditt tåg är 07:51", check("07:42", "2531", false));
		assertEquals("Ditt tåg är i tid", check("06:12", "2112", true));
		// With NOTIFY_ON_SUCCESS false an on-time train posts nothing.
		assertNull(check("06:12", "2112", false));
		assertEquals("Ditt tåg hittades inte!", check("06:12", "2557", false));

		// The unreachable port yields the contact-problem text; the rule's after() clears the
		// property again.
		System.setProperty("trafikverket.url", "http://localhost:1/v2/data.xml");
		assertEquals("Problem vid kontakt med Trafikverket", check("06:12", "2112", false));

		assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("getInfo")));
	}

	@Test
	public void alarmIsSetAgainForTomorrowOnAnUncheckedDay() throws Exception {
		// Today unchecked: a wake lock is taken and already released when onReceive returns, and
		// the alarm is set for tomorrow instead.
		PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean(MainActivity.CHECKED_DAY_PREFIX
				+ Calendar.getInstance(Locale.GERMAN).get(Calendar.DAY_OF_WEEK), false).commit();
		application.getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(MainActivity.AWAY_STATION, "Uppsala C").putString(MainActivity.AWAY_STATION_TIME, "23:50")
				.putString(MainActivity.AWAY_NOTIFICATION_TIME, "~20 min. före").commit();

		new AlarmManagerBroadcastReceiver().onReceive(application,
				new Intent(AlarmManagerBroadcastReceiver.TIMER2_ACTION));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManagerBroadcastReceiver.TIMER2_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
		Calendar tomorrow = Calendar.getInstance(Locale.GERMAN);
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		// Departure 23:50 less 20 minutes gives 23:30 tomorrow; the tolerance of 60 s plus 150 s
		// covers the unset seconds and the shift.
		tomorrow.set(Calendar.HOUR_OF_DAY, 23);
		tomorrow.set(Calendar.MINUTE, 30);
		assertEquals(tomorrow.getTimeInMillis(), alarm.getTriggerAtMs(), 60 * 1000 + 150 * 1000);
	}

	@Test
	public void bootSetsBothRoutesAlarms() {
		application.getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(MainActivity.HOME_STATION, "Uppsala C").putString(MainActivity.HOME_STATION_TIME, "07:42")
				.putString(MainActivity.AWAY_STATION, "Stockholm C").putString(MainActivity.AWAY_STATION_TIME, "16:10")
				.commit();
		// Boot re-arms both saved routes, with exactly one alarm for each action.
		new OnBootReceiver().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(2, alarms.size());
		assertEquals(1, alarms.stream().filter(alarm -> AlarmManagerBroadcastReceiver.TIMER1_ACTION
				.equals(shadowOf(alarm.operation).getSavedIntent().getAction())).count());
		assertEquals(1, alarms.stream().filter(alarm -> AlarmManagerBroadcastReceiver.TIMER2_ACTION
				.equals(shadowOf(alarm.operation).getSavedIntent().getAction())).count());
	}
}
