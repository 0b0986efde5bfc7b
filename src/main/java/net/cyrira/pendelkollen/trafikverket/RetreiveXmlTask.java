/*
 * Looks up one train's status on a background thread. On the UI thread it then posts a
 * notification for the outcome, sends an analytics event and releases the wake lock passed in by
 * the caller. Any failure in the lookup is logged, kept in exception and turns the result into
 * null. The setters let the Train, the Notification and the stored error be replaced from outside.
 */
package net.cyrira.pendelkollen.trafikverket;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.cyrira.pendelkollen.AnalyticsApplication;

public class RetreiveXmlTask extends AsyncTask<String, Void, TrainInfo> {

    private static final String TAG = "Pendelkollen:RtvXmlTask";
    private Exception exception;
    private Context context;
    private Train train = new Train();
    private boolean notifyOnSuccess;
    private PowerManager.WakeLock wl;
    /**
     * When false, a train that isn't found or a failed lookup produces no notification.
     */
    private boolean notifyOnTrainNotFound;
    private Notification notification;

    public RetreiveXmlTask(Context context, PowerManager.WakeLock wl, boolean notifyOnSuccess, boolean notifyOnTrainNotFound) {
        this.context = context;
        this.wl = wl;
        this.notifyOnSuccess = notifyOnSuccess;
        this.notifyOnTrainNotFound = notifyOnTrainNotFound;
        this.notification = new Notification(context);
    }

    protected TrainInfo doInBackground(String... args) {
        try {
            // Reads exactly three arguments and hands them to Train.getInfo in order; fewer
            // arguments throw here and are handled like any other failure.
            return train.getInfo(args[0], args[1], args[2]);
        } catch (Exception e) {
            Log.e(TAG, "Contacting Trafikverket", e);
            this.exception = e;
            return null;
        }
    }

    private void sendStatistics() {
        AnalyticsApplication application = (AnalyticsApplication) context.getApplicationContext();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Trafiklab").setAction("getInfo").build());
    }

    @Override
    protected void onPostExecute(TrainInfo trainInfo) {
        try {
            if (exception != null) {
                Log.e(TAG, "Error when contacting Trafikverket", exception);
            }

            // Order matters: a cancelled train reports cancellation even if it has an estimate,
            // and an estimate is reported whether or not notifyOnSuccess is set.
            if (trainInfo != null && trainInfo.isFound()) {
                if (trainInfo.isCancelled()) {
                    notification.showNotification("Ditt tåg är inställt!");
                } else if (trainInfo.getCalculatedDeparture() != null) {
                    notification.showNotification("Beräknad avgångstid för ditt tåg är " + trainInfo.getCalculatedDeparture());
                } else if (notifyOnSuccess) {
                    notification.showNotification("Ditt tåg är i tid");
                }
            } else if (notifyOnTrainNotFound) {
                if (exception != null) {
                    notification.showNotification("Problem vid kontakt med Trafikverket");
                }
                else
                {
                    notification.showNotification("Ditt tåg hittades inte!");
                }
            }
            sendStatistics();
        } finally {
            // Released here, after the notification is posted, and in finally so an exception
            // above can't leave the lock held.
            wl.release();
        }
    }

    public void setTrain(Train train) {
        this.train = train;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    protected void setException(Exception exception) {
        this.exception = exception;
    }
}
