/*
 * Drives MainActivity under Robolectric against a local TrafikverketServer that the
 * TrafikverketStandIn rule starts before each test and stops after it, so departure lookups go
 * over real HTTP and are answered from the timetable file. Routes are seeded into the
 * MainActivity.PREFERENCES file before start() builds the activity, because the tests expect the
 * activity to read them when it is created. Each test then edits fields, clicks a picker or calls
 * validateAndSave, and checks field errors, toasts, saved preferences and the alarms recorded by
 * the shadow AlarmManager.
 */
package net.cyrira.pendelkollen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.cyrira.pendelkollen.notification.AlarmManagerBroadcastReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The rule sets the trafikverket.url property that Train reads, and its after() clears it
	 * again, so tests that point the property elsewhere leave nothing behind for the next test.
	 */
	@Rule
	public TrafikverketStandIn trafikverket = new TrafikverketStandIn();

	/**
	 * Set only by start(); field and alarms read it, so they must be called after start().
	 */
	private MainActivity activity;

	private SharedPreferences saved() {
		// The same private file the tests expect MainActivity to read on start and write on save:
		// seeded before start() and read back afterwards.
		return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE);
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	private void start() {
		// setup() runs create, start and resume, so any seeded routes are already in the fields
		// when this returns.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void saveRoutes() {
		// Seeds a train ident for the home route only and no station signatures; the save test
		// expects the signatures to be derived from the names.
		saved().edit().putString(MainActivity.HOME_STATION, "Uppsala C").putString(MainActivity.HOME_STATION_TIME, "07:42")
				.putString(MainActivity.HOME_STATION_TIME_TRAIN_ID, "2531")
				.putString(MainActivity.HOME_NOTIFICATION_TIME, "~15 min. före")
				.putString(MainActivity.AWAY_STATION, "Stockholm C").putString(MainActivity.AWAY_STATION_TIME, "16:10")
				.putString(MainActivity.AWAY_NOTIFICATION_TIME, "~5 min. före").commit();
	}

	private List<ScheduledAlarm> alarms() {
		// The shadow keeps every alarm that was set, so the tests can check trigger times without
		// waiting for them.
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void startRestoresTheSavedRoutes() {
		saveRoutes();
		start();
		assertEquals("Uppsala C", field(R.id.AutoCompleteTextViewHome).getText().toString());
		assertEquals("07:42", field(R.id.editTextHomeTime).getText().toString());
		assertEquals("~15 min. före", field(R.id.editTextHomeNotificationTime).getText().toString());
		assertEquals("Stockholm C", field(R.id.AutoCompleteTextViewAway).getText().toString());
		assertEquals("16:10", field(R.id.editTextAwayTime).getText().toString());
		assertEquals("~5 min. före", field(R.id.EditTextAwayNotificationTime).getText().toString());
	}

	@Test
	public void choosingAStationChecksTheNameAndClearsTheTime() {
		saveRoutes();
		start();
		// An unknown name gets the error as soon as the text changes, with no save needed.
		field(R.id.AutoCompleteTextViewHome).setText("Atlantis");
		assertEquals("Ogiltig station", field(R.id.AutoCompleteTextViewHome).getError().toString());

		field(R.id.editTextHomeTime).setText("07:42");
		// The time belongs to the previous station: a valid new name clears the time field and
		// marks it Ogiltig tid.
		field(R.id.AutoCompleteTextViewHome).setText("Älvsjö");
		assertNull(field(R.id.AutoCompleteTextViewHome).getError());
		assertEquals("", field(R.id.editTextHomeTime).getText().toString());
		assertEquals("Ogiltig tid", field(R.id.editTextHomeTime).getError().toString());

		// An empty station is accepted and saved at once as an empty string, while the away route
		// keeps its seeded value.
		field(R.id.AutoCompleteTextViewHome).setText("");
		assertEquals("Sparat", ShadowToast.getTextOfLatestToast());
		assertEquals("", saved().getString(MainActivity.HOME_STATION, null));
		assertEquals("Stockholm C", saved().getString(MainActivity.AWAY_STATION, null));
	}

	@Test
	public void departureFieldListsTheStationsDeparturesAndFillsTheChosenOne() throws Exception {
		start();
		field(R.id.AutoCompleteTextViewHome).setText("Uppsala C");
		field(R.id.editTextHomeNotificationTime).setText("~10 min. före");
		// The click first shows a waiting dialog while the departures are fetched in the
		// background.
		field(R.id.editTextHomeTime).performClick();
		assertEquals("Hämtar avgångar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Idles the main looper up to 1000 times, 10 ms apart, until getLastDialog returns
		// non-null, so the background fetch can finish and post its result.
		TrafikverketStandIn.await(activity::getLastDialog);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Välj Avgång", shadowOf(dialog).getTitle().toString());
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		String first = dialog.getListView().getAdapter().getItem(0).toString();
		// Departures run from now to 24 hours on, ordered by time, so the first item depends on
		// the clock: at 17:00 it is 17:40 today, at 15:00 it is 16:10.
		assertTrue(first, first.matches("(16:10|17:40)->Cst"));

		shadowOf(dialog).clickOnItem(0);
		// The first five characters of an item such as 16:10->Cst are the HH:mm time written to
		// the field and to HOME_STATION_TIME.
		assertEquals(first.substring(0, 5), field(R.id.editTextHomeTime).getText().toString());
		assertEquals(first.substring(0, 5), saved().getString(MainActivity.HOME_STATION_TIME, null));
		// The saved ident follows the chosen item: 2562 for 16:10, otherwise 541.
		assertEquals(first.startsWith("16:10") ? "2562" : "541",
				saved().getString(MainActivity.HOME_STATION_TIME_TRAIN_ID, null));
		assertEquals("U", saved().getString(MainActivity.HOME_STATION_SIGNATURE, null));
		// Tracker logs each hit under the tag Tracker, so the analytics event is checked through
		// ShadowLog.
		assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("getDepartures")));
	}

	@Test
	public void departureFieldTellsWhenTrafikverketCannotBeReached() throws Exception {
		// Set after the rule's before(), so it overrides the local server's address; port 1 on
		// localhost is expected to refuse the connection.
		System.setProperty("trafikverket.url", "http://localhost:1/v2/data.xml");
		start();
		field(R.id.AutoCompleteTextViewAway).setText("Stockholm C");
		field(R.id.editTextAwayTime).performClick();
		// Waits for any toast, then checks it is the failure text and that no list dialog was
		// shown.
		String toast = TrafikverketStandIn.await(ShadowToast::getTextOfLatestToast);
		assertTrue(toast, toast.startsWith("Kunde inte hämta avgångar"));
		assertNull(activity.getLastDialog());
	}

	@Test
	public void leadTimePickerWritesTheMinutes() {
		start();
		field(R.id.EditTextAwayNotificationTime).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Välj Förvarningstid", shadowOf(dialog).getTitle().toString());
		assertEquals(11, dialog.getListView().getAdapter().getCount());
		// Picking an item saves at once, shown by the Sparat toast without calling
		// validateAndSave.
		shadowOf(dialog).clickOnItem(2);
		assertEquals("~15 min. före", field(R.id.EditTextAwayNotificationTime).getText().toString());
		assertEquals("Sparat", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void validFormIsSavedWithAnAlarmForEachRoute() {
		saveRoutes();
		start();
		activity.validateAndSave();
		assertEquals("Sparat", ShadowToast.getTextOfLatestToast());
		// Uppsala C is expected to give the signature U and Stockholm C the signature Cst.
		assertEquals("U", saved().getString(MainActivity.HOME_STATION_SIGNATURE, null));
		assertEquals("Cst", saved().getString(MainActivity.AWAY_STATION_SIGNATURE, null));
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(2, alarms.size());
		for (ScheduledAlarm alarm : alarms) {
			// The alarm with TIMER1_ACTION is the home route's; any other is taken as the away
			// route's.
			boolean home = AlarmManagerBroadcastReceiver.TIMER1_ACTION
					.equals(shadowOf(alarm.operation).getSavedIntent().getAction());
			// Compares minutes of the day: home is 7*60+42-15 = 447, that is 07:27, away is
			// 16*60+10-5 = 965, that is 16:05; 3 minutes covers 150 s plus the dropped seconds.
			Calendar time = Calendar.getInstance(Locale.GERMAN);
			time.setTimeInMillis(alarm.getTriggerAtMs());
			// departure less the lead time, shifted up to 150 s either way
			assertEquals(home ? 7 * 60 + 42 - 15 : 16 * 60 + 10 - 5,
					time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE), 3);
		}
	}

	@Test
	public void badFieldBlocksTheSave() {
		saveRoutes();
		start();
		// One unreadable time and one empty lead time: both get Ogiltig tid after a single
		// validateAndSave, so every field is checked rather than stopping at the first.
		field(R.id.editTextAwayTime).setText("kvart i");
		field(R.id.editTextHomeNotificationTime).setText("");
		activity.validateAndSave();
		assertEquals("Ogiltig tid", field(R.id.editTextAwayTime).getError().toString());
		assertEquals("Ogiltig tid", field(R.id.editTextHomeNotificationTime).getError().toString());
		// No toast, the stored away time unchanged and no alarms: a failed validation writes
		// nothing.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("16:10", saved().getString(MainActivity.AWAY_STATION_TIME, null));
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void settingsItemOpensSettingsWithTheDefaultsApplied() {
		start();
		// clickMenuItem returns true only when the activity handles the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertNotNull(settings.findPreference("checked_day_1"));

		// Once settings have been built, the default SharedPreferences are expected to hold the
		// preference defaults, not just absent keys.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(Boolean.FALSE, preferences.getAll().get(MainActivity.NOTIFY_ON_SUCCESS));
		assertEquals(Boolean.TRUE, preferences.getAll().get(MainActivity.NOTIFY_ON_TRAIN_NOT_FOUND));
		// Calendar.SUNDAY is 1 and SATURDAY 7, so the keys run from CHECKED_DAY_PREFIX+1 to +7,
		// and only 2 to 6, Monday to Friday, default to checked.
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
			boolean weekday = day != Calendar.SUNDAY && day != Calendar.SATURDAY;
			assertEquals(weekday, preferences.getAll().get(MainActivity.CHECKED_DAY_PREFIX + day));
		}
	}

	@Test
	public void onetimeTimerSetsAnAlarmTenSecondsAhead() {
		start();
		activity.onetimeTimer();
		ScheduledAlarm alarm = alarms().get(0);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		// The one-time alarm carries no action and is told apart by the ONE_TIME extra instead.
		assertNull(intent.getAction());
		assertTrue(intent.getBooleanExtra(AlarmManagerBroadcastReceiver.ONE_TIME, false));
		// Expected ten seconds ahead, within one second.
		assertEquals(System.currentTimeMillis() + 10000, alarm.getTriggerAtMs(), 1000);
	}
}
