/*
 * Routes an opened OneSignal notification to an app screen, using the JSON additionalData carried
 * in its payload. notificationOpened first matches push_type against four values: chat, a general
 * push that opens the splash screen, a library article and a medicine order. Then, if an action
 * button was pressed, it matches the button's actionID against five more values, and the two
 * checks run independently of each other. Each match builds an Intent from the stored activity,
 * copies chosen payload fields into extras and starts that screen. A notification without
 * additional data opens nothing.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class AppNotificationOpenHandler implements OneSignal.NotificationOpenedHandler {
    //  This fires when a notification is opened by tapping on it.

    private Activity activity;

    /**
     * The activity is both the Intent context and the caller of startActivity for every screen
     * this handler opens.
     */
    public AppNotificationOpenHandler(Activity activity){
        this.activity = activity;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        // Read first because the button block below acts only when the type is ActionTaken,
        // meaning an action button was pressed rather than the notification body tapped.
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;
        Log.d("Noti","***********");
        if (data != null) {

            Log.d("Notification Data",data.toString());

            // optString yields an empty string for a missing push_type, which matches no branch,
            // so such a notification opens nothing here; matching ignores case, so "USER_CHAT"
            // also opens the chat.
            if (data.optString("push_type").equalsIgnoreCase("user_chat")){
                Intent it = new Intent(activity, ChatViewActivity.class);
                // With REORDER_TO_FRONT, a screen already running in the task is moved to the
                // front instead of being stacked again; every intent in this handler sets the same
                // two flags.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                it.putExtra("ChatId",data.optString("chatId"));
                // Chat name and chat type are fixed strings rather than payload values; only the
                // chat id and the userId field come from the notification.
                it.putExtra("ChatName","Dr Example");
                it.putExtra("ChatType","Active");
                it.putExtra("ChatDocId",data.optString("userId"));
                activity.startActivity(it);
            }
            else if (data.optString("push_type").equalsIgnoreCase("user_push")) {
                Intent it = new Intent(activity, SplashScreenActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(it);
            }
            else if (data.optString("push_type").equalsIgnoreCase("user_library")) {
                Intent it = new Intent(activity, LibraryViewActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // optInt gives 0 when contentId is absent or not a number, so the library screen
                // then receives article id 0.
                it.putExtra("article_id",data.optInt("contentId"));
                activity.startActivity(it);
            }
            else if (data.optString("push_type").equalsIgnoreCase("order_placed")) {
                Intent it = new Intent(activity, MedicineOrderActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(it);
            }

        }

        // This block runs independently of the push_type block above. A button press on a
        // notification whose push_type also matches starts an activity from each. As above,
        // without additional data nothing opens.
        if (actionType == OSNotificationAction.ActionType.ActionTaken && data != null) {
            Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);

            if (result.action.actionID.equalsIgnoreCase("library_capture")){
                Intent it = new Intent(activity, LibraryViewActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                it.putExtra("article_id",data.optInt("contentId"));
                activity.startActivity(it);
            }
            else if (result.action.actionID.equalsIgnoreCase("join_capture")){
                Intent it = new Intent(activity, VideoActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                it.putExtra("AppointmentId",data.optString("apptId"));
                activity.startActivity(it);
            }
            else if (result.action.actionID.equalsIgnoreCase("view_capture")){
                Intent it = new Intent(activity, RecordsActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // This branch reads user_id with an underscore, while both chat branches read
                // userId, so the payload must use the spelling each action expects.
                it.putExtra("DocID",data.optInt("user_id"));
                activity.startActivity(it);
            }
            else if (result.action.actionID.equalsIgnoreCase("chat_capture")){
                Intent it = new Intent(activity, ChatViewActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                it.putExtra("ChatId",data.optString("chatId"));
                it.putExtra("ChatName","Dr Example");
                it.putExtra("ChatType","Active");
                it.putExtra("ChatDocId",data.optString("userId"));
                activity.startActivity(it);
            }
            else if (result.action.actionID.equalsIgnoreCase("order_capture")){
                Intent it = new Intent(activity, MedicineOrderActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(it);
            }
        }
    }
}
