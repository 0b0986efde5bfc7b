/*
 * Lets the user choose a home and an away station, a departure time for each and a warning time
 * for each. onCreate restores these values from the private PREFERENCES file before attaching
 * listeners. validateAndSave checks every field, marks bad ones with Swedish error texts, and only
 * when all pass starts one timer per filled side through AlarmManagerBroadcastReceiver and commits
 * every value. Station edits and warning-time picks call validateAndSave themselves. Tapping a
 * departure field looks up the station signature and runs RetreiveDeparturesTask, which receives
 * the EditTextTimeContainer for that side.
 */
package net.cyrira.pendelkollen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import net.cyrira.pendelkollen.notification.AlarmManagerBroadcastReceiver;
import net.cyrira.pendelkollen.trafikverket.RetreiveDeparturesTask;

/**
 * The {@link MainActivity} shows a home screen where the user can enter the
 * from- and to-stations.
 */
public class MainActivity extends Activity
{

	private static final String TAG = "MainActivity";

	/**
	 * Keys under which validateAndSave stores each field in the PREFERENCES file; onCreate reads
	 * all of them back except the two signature keys.
	 */
	public static final String HOME_STATION_TIME = "homeStationTime";
	public static final String HOME_STATION_TIME_TRAIN_ID = "homeStationTimeTrainId";
	public static final String HOME_STATION_SIGNATURE = "homeStationSignature";
	public static final String AWAY_STATION_TIME = "awayStationTime";
	public static final String AWAY_STATION_TIME_TRAIN_ID = "awayStationTimeTrainId";
	public static final String HOME_STATION = "homeStation";
	public static final String AWAY_STATION_SIGNATURE = "awayStationSignature";
	public static final String AWAY_STATION = "awayStation";

	/**
	 * Name of the private SharedPreferences file holding the entered stations and times, separate
	 * from the default preferences seeded in onCreate.
	 */
	public static final String PREFERENCES = "net.cyrira.pendelkollen.preferences";
	public static final String HOME_NOTIFICATION_TIME = "homeNotificationTime";
	public static final String AWAY_NOTIFICATION_TIME = "awayNotificationTime";

	public static final String NOTIFY_ON_SUCCESS = "notify_on_success";
	public static final String NOTIFY_ON_TRAIN_NOT_FOUND = "notify_on_train_not_found";
	public static final String CHECKED_DAY_PREFIX = "checked_day_";

	private EditText editTextHome;
	private EditText editTextAway;
	/**
	 * Each container pairs a departure-time field with the train id kept for it, so the id is
	 * saved and restored next to the time text.
	 */
	private EditTextTimeContainer editTextHomeTimeContainer;
	private EditTextTimeContainer editTextAwayTimeContainer;
	private EditText editTextHomeNotificationTime;
	private EditText editTextAwayNotificationTime;

	/**
	 * Receiver that schedules the notification timers; created in onCreate and replaceable through
	 * setAlarm.
	 */
	private AlarmManagerBroadcastReceiver alarm;

	/**
	 * Only stored and returned through setLastDialog and getLastDialog.
	 */
	private RetreiveDeparturesTask.Dialog lastDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With false as the last argument, the defaults from R.xml.preferences are only applied if
		// this has not already been done, so values the user changed in settings are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		setContentView(R.layout.activity_main);

		alarm = new AlarmManagerBroadcastReceiver();

		AutoCompleteTextView autoCompleteTextViewHome = findViewById(R.id.AutoCompleteTextViewHome);
		AutoCompleteTextView autoCompleteTextViewAway = findViewById(R.id.AutoCompleteTextViewAway);
		// One adapter serves both station fields; the same Stations.STATIONS array is
		// binary-searched in validateStation and DepartureTimeOnClickListener.
		ArrayAdapter<Station> adapter = new ArrayAdapter<Station>(this, android.R.layout.simple_dropdown_item_1line,
				Stations.STATIONS);
		autoCompleteTextViewAway.setAdapter(adapter);
		autoCompleteTextViewHome.setAdapter(adapter);

		editTextHome = autoCompleteTextViewHome;
		editTextAway = autoCompleteTextViewAway;
		editTextHomeTimeContainer = new EditTextTimeContainer(this.findViewById(R.id.editTextHomeTime));
		editTextAwayTimeContainer = new EditTextTimeContainer(this.findViewById(R.id.editTextAwayTime));
		editTextHomeNotificationTime = this.findViewById(R.id.editTextHomeNotificationTime);
		editTextAwayNotificationTime = this.findViewById(R.id.EditTextAwayNotificationTime);

		// Missing keys come back as empty strings, which the validators treat as a side the user
		// has not filled in.
		SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

		String homeStation = settings.getString(HOME_STATION, "");
		String awayStation = settings.getString(AWAY_STATION, "");

		String homeStationTime = settings.getString(HOME_STATION_TIME, "");
		String homeStationTimeTrainId = settings.getString(HOME_STATION_TIME_TRAIN_ID, "");
		String awayStationTime = settings.getString(AWAY_STATION_TIME, "");
		String awayStationTimeTrainId = settings.getString(AWAY_STATION_TIME_TRAIN_ID, "");

		String homeNotificationTime = settings.getString(HOME_NOTIFICATION_TIME, "");
		String awayNotificationTime = settings.getString(AWAY_NOTIFICATION_TIME, "");

		editTextHome.setText(homeStation);
		editTextAway.setText(awayStation);

		editTextHomeTimeContainer.getEditTextTime().setText(homeStationTime);
		editTextHomeTimeContainer.setTrainId(homeStationTimeTrainId);
		editTextAwayTimeContainer.getEditTextTime().setText(awayStationTime);
		editTextAwayTimeContainer.setTrainId(awayStationTimeTrainId);

		editTextHomeNotificationTime.setText(homeNotificationTime);
		editTextAwayNotificationTime.setText(awayNotificationTime);

		// Listeners are attached only after the restored text is set, so restoring does not fire
		// StationTextWatcher, which would clear the time and call validateAndSave.
		editTextHomeTimeContainer.getEditTextTime().setOnClickListener(
				new DepartureTimeOnClickListener(editTextHome, editTextHomeTimeContainer));
		autoCompleteTextViewHome.addTextChangedListener(new StationTextWatcher(editTextHome,
				editTextHomeTimeContainer.getEditTextTime()));
		editTextAwayTimeContainer.getEditTextTime().setOnClickListener(
				new DepartureTimeOnClickListener(editTextAway, editTextAwayTimeContainer));
		autoCompleteTextViewAway.addTextChangedListener(new StationTextWatcher(editTextAway,
				editTextAwayTimeContainer.getEditTextTime()));

		editTextHomeNotificationTime
				.setOnClickListener(new NotificationTimeOnClickListener(editTextHomeNotificationTime));
		editTextAwayNotificationTime
				.setOnClickListener(new NotificationTimeOnClickListener(editTextAwayNotificationTime));
	}

	/**
	 * The two-argument setText with false sets the text without filtering, so no completion
	 * dropdown opens.
	 */
	@SuppressLint("NewApi")
	private void setStationTextApi17(AutoCompleteTextView autoCompleteTextViewAway,
			AutoCompleteTextView autoCompleteTextViewHome, String homeStation, String awayStation)
	{
		autoCompleteTextViewHome.setText(homeStation, false);
		autoCompleteTextViewAway.setText(awayStation, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Opens SettingsActivity; other items fall through to the default handling.
		case R.id.action_settings:
			Intent settingsActivity = new Intent(getBaseContext(), SettingsActivity.class);
			startActivity(settingsActivity);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Schedules a one-shot alarm using the application context; shows a toast instead if setAlarm
	 * left the receiver null.
	 */
	public void onetimeTimer()
	{
		Context context = this.getApplicationContext();
		if (alarm != null)
		{
			alarm.setOnetimeTimer(context);
		}
		else
		{
			Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
		}
	}

	protected void setAlarm(AlarmManagerBroadcastReceiver alarm)
	{
		this.alarm = alarm;
	}

	/**
	 * If both station and time are empty the side counts as unused and is valid with an empty
	 * signature. Otherwise the name is binary-searched using a probe Station with an empty
	 * signature, so a match depends only on how Station compares names. A miss gives a negative
	 * index and an invalid result; a hit copies the signature from the array entry.
	 */
	private Station validateStation(String station, String stationTime)
	{
		Station result;
		if ((station == null || station.length() == 0) && (stationTime == null || stationTime.length() == 0))
		{
			result = new Station(station, "", true);
		}
		else
		{
			int stationIndex = Arrays.binarySearch(Stations.STATIONS, new Station(station, ""));
			if (stationIndex < 0)
			{
				result = new Station(station, "", false);
			}
			else
			{
				result = new Station(station, Stations.STATIONS[stationIndex].getSignature(), true);
			}
		}
		return result;
	}

	/**
	 * Both empty means the side is unused and valid. Otherwise the time must parse as HH:mm: for
	 * example "07:45" passes, while an empty time next to a filled station throws ParseException
	 * and is invalid. parse(String) only needs the start of the text to match.
	 */
	private boolean validateStationTime(String stationTime, String station)
	{
		boolean valid = true;

		if ((station == null || station.length() == 0) && (stationTime == null || stationTime.length() == 0))
		{
			valid = true;
		}
		else
		{
			try
			{
				new SimpleDateFormat("HH:mm", Locale.GERMAN).parse(stationTime);
			}
			catch (ParseException e)
			{
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * Valid when both are empty, or whenever the warning text is non-empty; its content is not
	 * checked here but read later by getNotificationTimeInMinutes.
	 */
	private boolean validateNotificationTime(String notificationTime, String station)
	{
		boolean valid = false;

		if ((station == null || station.length() == 0) && (notificationTime == null || notificationTime.length() == 0))
		{
			valid = true;
		}
		else if (notificationTime.length() > 0)
		{
			valid = true;
		}

		return valid;
	}

	/**
	 * All six checks run before anything is saved, so every bad field gets its error marker at
	 * once instead of stopping at the first one.
	 */
	public void validateAndSave()
	{
		boolean valid = true;

		SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		String homeStation = editTextHome.getText().toString().trim();
		String awayStation = editTextAway.getText().toString().trim();

		String homeStationSignature = "";
		String homeStationTime = editTextHomeTimeContainer.getEditTextTime().getText().toString().trim();
		String homeStationTimeTrainId = editTextHomeTimeContainer.getTrainId();

		String awayStationSignature = "";
		String awayStationTime = editTextAwayTimeContainer.getEditTextTime().getText().toString().trim();
		String awayStationTimeTrainId = editTextAwayTimeContainer.getTrainId();

		String homeNotificationTime = editTextHomeNotificationTime.getText().toString().trim();
		String awayNotificationTime = editTextAwayNotificationTime.getText().toString().trim();

		// The signature is taken only from a valid result; for an unused side it stays empty.
		Station userInputStation = validateStation(homeStation, homeStationTime);
		if (!userInputStation.isValid())
		{
			valid = false;
			editTextHome.setError("Ogiltig station");
		}
		else
		{
			editTextHome.setError(null);
			homeStationSignature = userInputStation.getSignature();
		}

		userInputStation = validateStation(awayStation, awayStationTime);
		if (!userInputStation.isValid())
		{
			valid = false;
			editTextAway.setError("Ogiltig station");
		}
		else
		{
			editTextAway.setError(null);
			awayStationSignature = userInputStation.getSignature();
		}

		if (!validateStationTime(homeStationTime, homeStation))
		{
			valid = false;
			editTextHomeTimeContainer.getEditTextTime().setError("Ogiltig tid");
		}
		else
		{
			editTextHomeTimeContainer.getEditTextTime().setError(null);
		}

		if (!validateStationTime(awayStationTime, awayStation))
		{
			valid = false;
			editTextAwayTimeContainer.getEditTextTime().setError("Ogiltig tid");
		}
		else
		{
			editTextAwayTimeContainer.getEditTextTime().setError(null);
		}

		if (!validateNotificationTime(homeNotificationTime, homeStation))
		{
			valid = false;
			editTextHomeNotificationTime.setError("Ogiltig tid");
		}
		else
		{
			editTextHomeNotificationTime.setError(null);
		}

		if (!validateNotificationTime(awayNotificationTime, awayStation))
		{
			valid = false;
			editTextAwayNotificationTime.setError("Ogiltig tid");
		}
		else
		{
			editTextAwayNotificationTime.setError(null);
		}

		int homeNotificationTimeInMinutes;
		int awayNotificationTimeInMinutes;

		if (valid)
		{
			// A timer is started only for a side with both station and time. Passing validation
			// then guarantees a non-empty warning text for getNotificationTimeInMinutes. Each side
			// uses its own timer name.
			if (homeStation != null && homeStation.length() > 0 && homeStationTime != null
					&& homeStationTime.length() > 0)
			{
				try
				{
					// On ParseException the departure time turns red and the method returns before
					// the editor is committed, so nothing is saved. A home timer already started
					// stays scheduled if the away side fails.
					homeNotificationTimeInMinutes = getNotificationTimeInMinutes(homeNotificationTime);
					alarm.startTimer(this, "net.cyrira.pendelkollen.notification.timer1", homeStation, homeStationTime,
							homeNotificationTimeInMinutes, false);
				}
				catch (ParseException e)
				{
					editTextHomeTimeContainer.getEditTextTime().setTextColor(Color.RED);
					Toast.makeText(this, "Valideringsfel: " + homeStationTime, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			if (awayStation != null && awayStation.length() > 0 && awayStationTime != null
					&& awayStationTime.length() > 0)
			{
				try
				{
					awayNotificationTimeInMinutes = getNotificationTimeInMinutes(awayNotificationTime);
					alarm.startTimer(this, "net.cyrira.pendelkollen.notification.timer2", awayStation, awayStationTime,
							awayNotificationTimeInMinutes, false);
				}
				catch (ParseException e)
				{
					editTextAwayTimeContainer.getEditTextTime().setTextColor(Color.RED);
					Toast.makeText(this, "Valideringsfel: " + awayStationTime, Toast.LENGTH_SHORT).show();
					return;
				}
			}

			editor.putString(HOME_STATION, homeStation);
			Log.d(TAG, "homeStation: " + homeStation);
			editor.putString(HOME_STATION_SIGNATURE, homeStationSignature);
			editor.putString(HOME_STATION_TIME, homeStationTime);
			editor.putString(HOME_STATION_TIME_TRAIN_ID, homeStationTimeTrainId);
			editor.putString(AWAY_STATION, awayStation);
			editor.putString(AWAY_STATION_SIGNATURE, awayStationSignature);
			editor.putString(AWAY_STATION_TIME, awayStationTime);
			editor.putString(AWAY_STATION_TIME_TRAIN_ID, awayStationTimeTrainId);
			editor.putString(HOME_NOTIFICATION_TIME, homeNotificationTime);
			editor.putString(AWAY_NOTIFICATION_TIME, awayNotificationTime);

			// commit writes all queued keys synchronously, before the confirmation toast is shown.
			editor.commit();

			Toast.makeText(this, "Sparat", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the minutes from a notification time text such as "~15 min. före".
	 */
	public static int getNotificationTimeInMinutes(String notificationTime)
	{
		// Skips the leading "~" and reads the next two characters: "~5 min. före" gives "5 ",
		// which is trimmed to 5, and "~15 min. före" gives 15. Text shorter than three characters
		// throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
		return Integer.parseInt(notificationTime.substring(1, 3).trim());
	}

	/**
	 * Remembers the trimmed text before each edit and acts only if the trimmed text after the edit
	 * differs. Adding a trailing space therefore does nothing.
	 */
	private final class StationTextWatcher implements TextWatcher
	{

		private EditText editTextStation;
		private EditText editTextTime;
		private String stationName = "";

		public StationTextWatcher(EditText editTextStation, EditText editTextTime)
		{
			this.editTextStation = editTextStation;
			this.editTextTime = editTextTime;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			this.stationName = s.toString().trim();
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			if (!this.stationName.equals(s.toString().trim()))
			{
				// Clears the departure time, because a time picked for the previous station does
				// not apply. This happens before validation, so validateStation sees an empty
				// time. The train id is left unchanged.
				editTextTime.setText("");

				Station userInputStation = validateStation(s.toString().trim(), editTextTime.getText().toString()
						.trim());
				if (userInputStation.isValid())
				{
					editTextStation.setError(null);
					validateAndSave();
				}
				else
				{
					editTextStation.setError("Ogiltig station");
				}
			}
		}
	}

	/**
	 * Fetches departures only for a non-empty station that validates. The signature search repeats
	 * the lookup just done, so its index is non-negative. The progress dialog is indeterminate and
	 * is handed to the task together with the container it fills.
	 */
	private final class DepartureTimeOnClickListener implements View.OnClickListener
	{

		private EditText editTextStation;
		private EditTextTimeContainer editTextTimeContainer;

		public DepartureTimeOnClickListener(EditText editTextStation, EditTextTimeContainer editTextTimeContainer)
		{
			this.editTextStation = editTextStation;
			this.editTextTimeContainer = editTextTimeContainer;
		}

		@Override
		public void onClick(View v)
		{
			String station = this.editTextStation.getText().toString().trim();
			if (station != null && station.length() > 0)
			{
				Station userInputStation = validateStation(station, editTextTimeContainer
						.getEditTextTime().getText().toString().trim());
				if (userInputStation.isValid())
				{
					ProgressDialog progressDialog = ProgressDialog.show(MainActivity.this, "Hämtar avgångar",
							"Var god dröj...", true);
					String stationSignature = Stations.STATIONS[Arrays.binarySearch(Stations.STATIONS, new Station(
							station, ""))].getSignature();
					new RetreiveDeparturesTask(MainActivity.this, editTextTimeContainer, progressDialog)
							.execute(stationSignature);
				}
			}
		}
	}

	/**
	 * Static so it can be built without an activity instance; trainId starts empty and is set from
	 * preferences in onCreate.
	 */
	public static class EditTextTimeContainer
	{

		private EditText editTextTime;
		private String trainId = "";

		public EditTextTimeContainer(EditText editTextTime)
		{
			this.editTextTime = editTextTime;
		}

		public EditText getEditTextTime()
		{
			return editTextTime;
		}

		public String getTrainId()
		{
			return trainId;
		}

		public void setTrainId(String trainId)
		{
			this.trainId = trainId;
		}
	}

	private final class NotificationTimeOnClickListener implements View.OnClickListener
	{
		/**
		 * Eleven choices from 5 to 55 minutes in steps of 5. Each fits in the two characters
		 * getNotificationTimeInMinutes reads after "~".
		 */
		private final NotificationTime[] times = new NotificationTime[] { new NotificationTime(5),
				new NotificationTime(10), new NotificationTime(15), new NotificationTime(20), new NotificationTime(25),
				new NotificationTime(30), new NotificationTime(35), new NotificationTime(40), new NotificationTime(45),
				new NotificationTime(50), new NotificationTime(55) };
		private EditText editTextNotificationTime;

		public NotificationTimeOnClickListener(EditText editTextNotificationTime)
		{
			this.editTextNotificationTime = editTextNotificationTime;
		}

		@Override
		public void onClick(View view)
		{
			// The list shows each entry's long toString text, while the field receives the short
			// getTimeAsString form that getNotificationTimeInMinutes can parse.
			ArrayAdapter<NotificationTime> adapter = new ArrayAdapter<NotificationTime>(MainActivity.this,
					android.R.layout.simple_dropdown_item_1line, times);

			new AlertDialog.Builder(MainActivity.this).setTitle("Välj Förvarningstid")
					.setAdapter(adapter, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							editTextNotificationTime.setText(times[which].getTimeAsString());
							dialog.dismiss();

							// Saves right after a pick, so the chosen warning time and any timers
							// take effect without another step.
							validateAndSave();
						}
					}).create().show();
		}
	}

	/**
	 * Gives the same minute count two texts: a long one for the picker list and a short "~N min.
	 * före" one for the field.
	 */
	private final class NotificationTime
	{
		private int time;

		public NotificationTime(int time)
		{
			this.time = time;
		}

		@Override
		public String toString()
		{
			return "ca " + time + " min. före annonserad avgång";
		}

		public String getTimeAsString()
		{
			return "~" + time + " min. före";
		}
	}
	
	public void setLastDialog(RetreiveDeparturesTask.Dialog lastDialog){
		this.lastDialog = lastDialog;
	}
	
	public RetreiveDeparturesTask.Dialog getLastDialog(){
		return lastDialog;
	}
}
