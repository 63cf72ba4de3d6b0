/*
 * Drives the patient app's chat, library and notification screens under Robolectric, checking both
 * the rendered views and the JSON held in backend.data. Each test sets up a login through an
 * inherited helper and builds an activity. It waits for loading to fill the screen's list, then
 * clicks views and follows the next started Intent into the following screen. The open helper
 * assembles notification open results by hand so that each push type and action button can be sent
 * to the open handler. The state helper builds subscription states by reflection on their declared
 * constructor and fields.
 */
package com.valvavio.patientfacingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSSubscriptionState;
import com.onesignal.OSSubscriptionStateChanges;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Chat with the doctor, records linked into it, the library, and push notifications.
 */
public class ChatLibraryPushTest extends AppTestCase {

    /**
     * Opens chat 1 with doctor id 101 as a visible activity. It returns only once the list shows
     * at least two rows, so callers can read the first two messages without racing the load.
     */
    private ChatViewActivity startChat() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class)
                .putExtra("ChatId", "1").putExtra("ChatName", "Dr. Asha Rao").putExtra("ChatType", "Active").putExtra("ChatDocId", "101");
        ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, intent).setup().visible().get();
        final ListView list = chat.findViewById(R.id.chatRoomList);
        waitFor(() -> list.getChildCount() >= 2);
        return chat;
    }

    /**
     * Reads the text of the TextView with the given id inside a row or window. An id that belongs
     * to another view type fails the cast, and an id that is absent gives a NullPointerException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads the messages array of the first chat from backend.data on each call, so assertions see
     * messages the app sent after the screen was built.
     */
    private JSONArray chatMessages() throws Exception {
        return backend.data.getJSONArray("chats").getJSONObject(0).getJSONArray("messages");
    }

    @Test
    public void chatShowsTheMessagesAndSendsOne() throws Exception {
        loginPatient();
        ChatViewActivity chat = startChat();
        final ListView list = chat.findViewById(R.id.chatRoomList);
        assertEquals("Dr. Asha Rao", chat.getSupportActionBar().getTitle());
        assertEquals("Hello Ravi, how is your blood pressure this week?", text(list.getChildAt(0), R.id.chatMessageSelfMsg));
        // The first row hides its read tick and the second shows it.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.chatMessageSelfReadStatus).getVisibility());
        ImageView tick = list.getChildAt(1).findViewById(R.id.chatMessageSelfReadStatus);
        assertEquals(View.VISIBLE, tick.getVisibility());
        // After the chat is opened, the first stored message carries read "1".
        assertEquals("1", chatMessages().getJSONObject(0).getString("read"));
        // The two rows' bubble backgrounds must carry different colour filters, so the rows are
        // tinted differently.
        assertNotEquals(list.getChildAt(0).findViewById(R.id.chatMessageLayout).getBackground().getColorFilter(),
                list.getChildAt(1).findViewById(R.id.chatMessageLayout).getBackground().getColorFilter());

        // Recorded calls are cleared so the whitespace-only send below can be judged by the
        // absence of sendChatMessage alone.
        backend.calls.clear();
        ((EditText) chat.findViewById(R.id.chatRoomMessageEt)).setText(" ");
        chat.findViewById(R.id.chatRoomSendBtn).performClick();
        settle();
        // A message of a single space must not be sent.
        assertTrue(!backend.calls.contains("sendChatMessage"));
        ((EditText) chat.findViewById(R.id.chatRoomMessageEt)).setText("Thank you doctor");
        chat.findViewById(R.id.chatRoomSendBtn).performClick();
        // The sent text appears as a third row and is stored at index 2 of the messages array.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Thank you doctor", text(list.getChildAt(2), R.id.chatMessageSelfMsg));
        assertEquals("Thank you doctor", chatMessages().getJSONObject(2).getString("message"));
    }

    @Test
    public void aRecordCreatedFromTheChatIsLinkedToIt() throws Exception {
        storeLogin();
        ChatViewActivity chat = startChat();
        // The attach button opens the records screen with ActivityName set to ChatViewActivity.
        // That extra is passed on to the create screen below.
        chat.findViewById(R.id.chatRoomAttachBtn).performClick();
        Intent recordsIntent = nextStarted(chat);
        assertEquals("ChatViewActivity", recordsIntent.getStringExtra("ActivityName"));
        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class, recordsIntent).setup().visible().get();
        settle();
        records.findViewById(R.id.recordBottomAddNew).performClick();
        settle();
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) records.getSupportFragmentManager()
                .findFragmentByTag("Bottom Sheet Dialog Fragment");
        ((ViewGroup) sheet.getView()).getChildAt(5).performClick();
        Intent createIntent = nextStarted(records);
        assertEquals("ChatViewActivity", createIntent.getStringExtra("ActivityName"));
        RecordCreateActivity create = Robolectric.buildActivity(RecordCreateActivity.class, createIntent).setup().get();
        // The field with id 211 is not there right after setup, so the test waits until the create
        // screen has added it.
        waitFor(() -> create.findViewById(211) != null);
        ((EditText) create.findViewById(211)).setText("Pollen");
        create.findViewById(R.id.recordCreateSubmit).performClick();
        // Submitting a record reached from the chat posts a message to that chat, growing the
        // stored messages from two to three.
        waitFor(() -> chatMessages().length() == 3);
        assertEquals("Shared a record: Allergies, Pollen", chatMessages().getJSONObject(2).getString("message"));

        // A fresh chat activity loads again and must show the shared-record message as its third
        // row.
        ChatViewActivity back = startChat();
        final ListView list = back.findViewById(R.id.chatRoomList);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Shared a record: Allergies, Pollen", text(list.getChildAt(2), R.id.chatMessageSelfMsg));
    }

    @Test
    public void libraryListsArticlesAndOpensOne() throws Exception {
        loginPatient();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        final TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The library tab may arrive after loading, so the test waits for three tabs before
        // selecting index 2.
        waitFor(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(2).select();
        ListView list = null;
        // Finds the library fragment by type among the attached fragments; its root view is the
        // article list. If none is attached, articles stays null and the wait below fails.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LibraryTabActivity) {
                list = (ListView) fragment.getView();
            }
        }
        final ListView articles = list;
        waitFor(() -> articles.getChildCount() == 2);
        assertEquals("Living with hypertension", text(articles.getChildAt(0), android.R.id.text1));
        // Clicking the row at position 1 must start LibraryViewActivity with article_id 2.
        articles.performItemClick(articles.getChildAt(1), 1, 1);
        Intent open = nextStarted(main);
        assertEquals(2, open.getIntExtra("article_id", 0));
        final LibraryViewActivity article = Robolectric.buildActivity(LibraryViewActivity.class, open).setup().get();
        // The article screen fills its title only after loading, so the title is awaited before
        // the other fields are read.
        waitFor(() -> text(article.getWindow().getDecorView(), R.id.libraryViewTitle).equals("Before your blood test"));
        assertEquals("2026-02-20", text(article.getWindow().getDecorView(), R.id.libraryViewDate));
        assertTrue(text(article.getWindow().getDecorView(), R.id.libraryViewContent).startsWith("Eat nothing"));
    }

    /**
     * Builds an open result and hands it to the open handler. push_type is written into data, and
     * a null button means a plain open while any other value means an action-button tap with that
     * id. With null data the method returns whatever the shadow holds next, which may be null,
     * rather than calling nextStarted.
     */
    private Intent open(MainActivity main, String pushType, String button, JSONObject data) throws Exception {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = data == null ? null : data.put("push_type", pushType);
        result.action = new OSNotificationAction();
        result.action.type = button == null ? OSNotificationAction.ActionType.Opened : OSNotificationAction.ActionType.ActionTaken;
        result.action.actionID = button;
        new AppNotificationOpenHandler(main).notificationOpened(result);
        return data == null ? shadowOf(main).getNextStartedActivity() : nextStarted(main);
    }

    @Test
    public void openingANotificationShowsItsItem() throws Exception {
        loginPatient();
        // Sets the static doctor id to 101, the same id the chat push below sends as userId.
        AppConfigClass.doctorId = 101;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent chat = open(main, "user_chat", null, new JSONObject().put("chatId", "1").put("userId", "101"));
        assertEquals("1", chat.getStringExtra("ChatId"));
        ChatViewActivity chatScreen = Robolectric.buildActivity(ChatViewActivity.class, chat).setup().get();
        waitFor(() -> ((ListView) chatScreen.findViewById(R.id.chatRoomList)).getAdapter().getCount() == 2);
        // A user_push with no extra fields starts the splash screen.
        assertEquals(SplashScreenActivity.class.getName(), open(main, "user_push", null, new JSONObject()).getComponent().getClassName());
        // user_library opens the article named by contentId 1, whose title is then awaited.
        Intent article = open(main, "user_library", null, new JSONObject().put("contentId", 1));
        LibraryViewActivity articleScreen = Robolectric.buildActivity(LibraryViewActivity.class, article).setup().get();
        waitFor(() -> text(articleScreen.getWindow().getDecorView(), R.id.libraryViewTitle).equals("Living with hypertension"));
        Intent orders = open(main, "order_placed", null, new JSONObject());
        MedicineOrderActivity orderScreen = Robolectric.buildActivity(MedicineOrderActivity.class, orders).setup().get();
        waitFor(() -> ((ListView) orderScreen.findViewById(R.id.appointList)).getAdapter().getCount() == 1);

        // With an action id the button picks the target while push_type is empty. library_capture
        // opens the article by contentId, join_capture the video call for apptId, view_capture the
        // shared records of user_id, chat_capture the chat, and order_capture the order list.
        assertEquals(1, open(main, "", "library_capture", new JSONObject().put("contentId", 1)).getIntExtra("article_id", 0));
        Intent video = open(main, "", "join_capture", new JSONObject().put("apptId", "7"));
        VideoActivity call = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        assertEquals("Appointment 7", text(call.getWindow().getDecorView(), R.id.videoAppointmentId));
        Intent records = open(main, "", "view_capture", new JSONObject().put("user_id", 101));
        // The user_id from the push reaches the records screen as the int extra DocID.
        assertEquals(101, records.getIntExtra("DocID", 0));
        RecordsActivity shared = Robolectric.buildActivity(RecordsActivity.class, records).setup().get();
        final ListView sharedList = shared.findViewById(R.id.recordSharedList);
        // The shared-records list may have no adapter at first, so the adapter is checked for null
        // before its count of three is compared.
        waitFor(() -> sharedList.getAdapter() != null && sharedList.getAdapter().getCount() == 3);
        assertEquals("1", open(main, "", "chat_capture", new JSONObject().put("chatId", "1")).getStringExtra("ChatId"));
        assertEquals(MedicineOrderActivity.class.getName(), open(main, "", "order_capture", new JSONObject()).getComponent().getClassName());
        // With null additional data, order_capture starts no activity.
        assertNull(open(main, "", "order_capture", null));
    }

    /**
     * Creates a subscription state through its declared (boolean, boolean) constructor, then sets
     * userId and pushToken by field name. accepted and userSubscriptionSetting become true exactly
     * when a player id is given, so state(null, null) gives an unsubscribed side.
     */
    private static OSSubscriptionState state(String playerId, String pushToken) throws Exception {
        Constructor<OSSubscriptionState> constructor = OSSubscriptionState.class.getDeclaredConstructor(boolean.class, boolean.class);
        constructor.setAccessible(true);
        OSSubscriptionState state = constructor.newInstance(true, false);
        for (String[] field : new String[][]{{"userId", playerId}, {"pushToken", pushToken}}) {
            Field f = OSSubscriptionState.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(state, field[1]);
        }
        for (String flag : new String[]{"accepted", "userSubscriptionSetting"}) {
            Field f = OSSubscriptionState.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(state, playerId != null);
        }
        return state;
    }

    @Test
    public void aNewSubscriptionIsStoredSentAndLinkedAtLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges();
        // Sets the change to go from an empty state to player-7 with token-7, as on a first
        // subscription.
        for (String[] side : new String[][]{{"from", null}, {"to", "player-7"}}) {
            Field f = OSSubscriptionStateChanges.class.getDeclaredField(side[0]);
            f.setAccessible(true);
            f.set(changes, state(side[1], side[1] == null ? null : "token-7"));
        }
        main.onOSSubscriptionChanged(changes);
        // The new player id must be saved in the app's shared preferences under playerId.
        assertEquals("player-7", main.getSharedPreferences(new AppConfigClass().appSharedPref, Context.MODE_PRIVATE)
                .getString("playerId", ""));
        // The app must also send the subscription, which appears as the first entry of players
        // with its push token.
        waitFor(() -> backend.data.has("players"));
        JSONObject player = backend.data.getJSONArray("players").getJSONObject(0);
        assertEquals("token-7", player.getString("pushToken"));

        // Logging in from the home screen with the test credentials must link the stored player to
        // user 1. The wait reads the player object fetched above.
        Intent loginIntent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("CallingActivity", "MainActivity");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.loginUsernameEt)).setText("9876543210");
        ((EditText) login.findViewById(R.id.loginPasswordEt)).setText("secret123");
        login.findViewById(R.id.loginBtn).performClick();
        waitFor(() -> player.getInt("userId") == 1);
    }

    @Test
    public void aReceivedNotificationIsLogged() throws Exception {
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.title = "Reminder";
        notification.payload.body = "Your appointment is at 10:00";
        // The received handler is built with null and must log the body under the tag Notification
        // Received. The loop accepts any entry on that tag whose message contains the body.
        new AppNotificationReceivedHandler(null).notificationReceived(notification);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Notification Received")) {
            logged |= item.msg.contains("Your appointment is at 10:00");
        }
        assertTrue(logged);
    }
}
