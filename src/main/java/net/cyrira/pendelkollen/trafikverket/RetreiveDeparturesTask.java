/*
 * Fetches the departures for the value in args[0] on a background thread, sends an analytics
 * event, and dismisses the progress dialog whatever the outcome. On the UI thread it lists the
 * departures in a chooser dialog. Picking one writes its time and train id into the container and
 * then calls validateAndSave on the activity. A failed fetch is kept in exception and reported
 * with a toast.
 */
package net.cyrira.pendelkollen.trafikverket;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import net.cyrira.pendelkollen.AnalyticsApplication;
import net.cyrira.pendelkollen.MainActivity;

public class RetreiveDeparturesTask extends AsyncTask<String, Void, Departure[]> {
	/**
	 * Set only when doInBackground catches an error, which is also the only case where the result
	 * is null.
	 */
	private Exception exception;
	private Train train = new Train();
	private MainActivity mainActivity;
	private MainActivity.EditTextTimeContainer editTextTimeContainer;
	private ProgressDialog progressDialog;

	public RetreiveDeparturesTask(MainActivity context,
			MainActivity.EditTextTimeContainer editTextTimeContainer, ProgressDialog progressDialog) {
		this.mainActivity = context;
		this.editTextTimeContainer = editTextTimeContainer;
		this.progressDialog = progressDialog;
	}

	protected Departure[] doInBackground(String... args) {
		try {
			AnalyticsApplication application = (AnalyticsApplication) mainActivity.getApplication();
			Tracker mTracker = application.getDefaultTracker();
			mTracker.send(new HitBuilders.EventBuilder().setCategory("Trafiklab")
	      .setAction("getDepartures").build());
			List<Departure> departuresList = train.getDepartures(args[0]);
			// Kept as an array because the adapter and the click listener both address departures
			// by position.
			return departuresList.toArray(new Departure[departuresList
					.size()]);
		} catch (Exception e) {
			this.exception = e;
			return null;
		}
		finally {
			// Sits in finally so the progress dialog also closes on failure, before onPostExecute
			// shows the list or the toast.
			progressDialog.dismiss();
		}
	}

	/**
	 * The listener is also handed to the activity through setLastDialog. When loading failed, the
	 * stored exception is shown in a toast instead.
	 */
	protected void onPostExecute(Departure[] departures) {
		if (departures == null) {
			Toast.makeText(mainActivity, "Kunde inte hämta avgångar: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayAdapter<Departure> tmpAdapter = new ArrayAdapter<Departure>(mainActivity,
				android.R.layout.simple_dropdown_item_1line, departures);
		
		Dialog dialog = new Dialog(departures, editTextTimeContainer, mainActivity);
		
		new AlertDialog.Builder(mainActivity)
				.setTitle("Välj Avgång")
				.setAdapter(tmpAdapter, dialog)
				.create().show();
		mainActivity.setLastDialog(dialog);
	}
	public static class Dialog implements DialogInterface.OnClickListener {
		Departure[] departures;
		MainActivity.EditTextTimeContainer editTextTimeContainer;
		MainActivity mainActivity; 
		public Dialog(Departure[] departures, MainActivity.EditTextTimeContainer editTextTimeContainer, MainActivity mainActivity) {
			this.departures = departures;
			this.editTextTimeContainer = editTextTimeContainer;
			this.mainActivity = mainActivity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the adapter position; it equals the array index because the adapter wraps
			// this same array in order.
			editTextTimeContainer.getEditTextTime().setText(departures[which].getAnnouncedDepartureTime());
			editTextTimeContainer.setTrainId(departures[which].getTrainId());
			dialog.dismiss();
			// Runs after both values are written, so validation sees the chosen departure.
			mainActivity.validateAndSave();
		}
		public Departure[] getDepartures() {
			return departures;
		}
	}
}
