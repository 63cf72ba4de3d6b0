/*
 * Implements OneSignal's received-notification callback and only writes the title, body and
 * additional data to the debug log. The constructor ignores the activity it receives.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

/**
 * Logs a notification that arrived; OneSignal itself shows it.
 */
public class AppNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

    public AppNotificationReceivedHandler(Activity activity) {
    }

    @Override
    public void notificationReceived(OSNotification notification) {
        // additionalData can be absent; string concatenation then logs it as "null".
        Log.d("Notification Received", notification.payload.title + ": " + notification.payload.body
                + " " + notification.payload.additionalData);
    }
}
