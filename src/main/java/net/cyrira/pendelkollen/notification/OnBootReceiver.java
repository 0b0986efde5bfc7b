/*
 * Restores both daily alarms from saved settings when a broadcast arrives: each of the home and
 * away station/time pairs that has both values non-empty is scheduled through startTimer, home
 * under TIMER1_ACTION and away under TIMER2_ACTION. Reset is false, so a station time still ahead
 * today is scheduled for today.
 */
package net.cyrira.pendelkollen.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.ParseException;

import net.cyrira.pendelkollen.MainActivity;

/**
 * OnBootReceiver
 *
 * OnBootReceiver starts the timer.
 * Starts a timer for both the home station and away station.
 *
 */
public class OnBootReceiver extends BroadcastReceiver {
    /**
     * A plain instance used only for its scheduling methods, not registered as a receiver.
     */
    AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-schedule timer using the preferences values
        SharedPreferences settings = context.getSharedPreferences("net.cyrira.pendelkollen.preferences", Context.MODE_PRIVATE);
        String homeStation = settings.getString("homeStation", "");
        String homeStationTime = settings.getString("homeStationTime", "");
        String awayStation = settings.getString("awayStation", "");
        String awayStationTime = settings.getString("awayStationTime", "");
        // Lead-time text is turned into minutes by MainActivity.getNotificationTimeInMinutes
        // before scheduling.
        String homeNotificationTime = settings.getString("homeNotificationTime", "~30 min. f\u00f6re");
        String awayNotificationTime = settings.getString("awayNotificationTime", "~30 min. f\u00f6re");
        if (homeStation != null && homeStation.length() > 0 && homeStationTime != null && homeStationTime.length() > 0) {
            // Each station has its own try, so a parse failure for home does not stop the away
            // alarm from being set.
            try {
                int homeNotificationTimeInMinutes = MainActivity.getNotificationTimeInMinutes(homeNotificationTime);
                alarm.startTimer(context, AlarmManagerBroadcastReceiver.TIMER1_ACTION, homeStation, homeStationTime, homeNotificationTimeInMinutes, false);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (awayStation != null && awayStation.length() > 0 && awayStationTime != null && awayStationTime.length() > 0) {
            try {
                int awayNotificationTimeInMinutes = MainActivity.getNotificationTimeInMinutes(awayNotificationTime);
                alarm.startTimer(context, AlarmManagerBroadcastReceiver.TIMER2_ACTION, awayStation, awayStationTime, awayNotificationTimeInMinutes, false);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
