/*
 * Shows one doctor chat, named by the "ChatId" extra, and lets the patient send messages and
 * attach a record. getMessages runs on every onResume and replaces the whole list, so the list
 * always matches the server. A send posts chat_id and text, then refetches on success rather than
 * adding the row locally. The attach button opens RecordsActivity, which returns here, and the
 * refetch on resume then picks up any record linked meanwhile.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The chat with the doctor: the messages, sending a message, and attaching a new record.
 */
public class ChatViewActivity extends AppCompatActivity {

    private AppConfigClass appConfigClass;
    private ArrayList<HashMap<String, String>> messages;
    private ChatRoomListAdapter chatRoomListAdapter;
    /**
     * Taken from the intent, and used both in sends and in the GET query string.
     */
    private String chatId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);
        appConfigClass = new AppConfigClass();
        chatId = getIntent().getStringExtra("ChatId");
        // A record created from this screen is linked to this chat.
        AppConfigClass.chatId = chatId;
        getSupportActionBar().setTitle(getIntent().getStringExtra("ChatName"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        messages = new ArrayList<>();
        // No fragment is passed, unlike the assistant tab, so the adapter has nothing to call
        // back.
        chatRoomListAdapter = new ChatRoomListAdapter(this, messages, null);
        ((ListView) findViewById(R.id.chatRoomList)).setAdapter(chatRoomListAdapter);

        final EditText messageText = findViewById(R.id.chatRoomMessageEt);
        findViewById(R.id.chatRoomSendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageText.getText().toString().trim();
                if (text.isEmpty()) {
                    return;
                }
                messageText.setText("");
                JSONObject message = new JSONObject();
                try {
                    message.put("chat_id", chatId);
                    message.put("message", text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The message appears only after the refetch in onResponse. No error listener is
                // given, so a failed send shows nothing, and the input is already cleared.
                AppRequest.send(ChatViewActivity.this, Request.Method.POST, appConfigClass.sendChatMessage, message,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                getMessages();
                            }
                        }, null);
            }
        });

        View attach = findViewById(R.id.chatRoomAttachBtn);
        // The shared chat layout is reused here; this screen sets the attach button visible, and
        // the assistant tab never does.
        attach.setVisibility(View.VISIBLE);
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent records = new Intent(ChatViewActivity.this, RecordsActivity.class);
                // Tells RecordsActivity which screen opened it.
                records.putExtra("ActivityName", "ChatViewActivity");
                startActivity(records);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on return, so a record linked meanwhile shows.
        getMessages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the chat's messages: the patient's own as "Self" rows with their read state, the
     * doctor's as incoming rows.
     */
    private void getMessages() {
        AppRequest.send(this, Request.Method.GET, appConfigClass.getChatMessages + "?chat_id=" + chatId, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The list is cleared first, so each load replaces rather than appends. An
                    // exception partway leaves only the rows read so far, and the adapter is not
                    // notified.
                    messages.clear();
                    JSONArray list = response.getJSONArray("response");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject message = list.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<>();
                        // A sender of "patient" maps to "Self"; any other sender maps to "Error",
                        // the type this adapter draws as the other side.
                        row.put("Type", message.getString("sender").equals("patient") ? "Self" : "Error");
                        row.put("ChatMessage", message.getString("message"));
                        // Server times in "yyyy-MM-dd HH:mm:ss" are re-shown as day, short month
                        // and time. A value that fails to parse throws and stops the load at that
                        // row.
                        row.put("ChatTime", new SimpleDateFormat("dd MMM HH:mm").format(
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(message.getString("sent_at"))));
                        // The read flag is passed as text, so the adapter can mark the patient's
                        // own messages.
                        row.put("ChatRead", message.getString("read"));
                        messages.add(row);
                    }
                    chatRoomListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }
}
