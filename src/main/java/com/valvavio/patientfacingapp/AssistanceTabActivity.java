/*
 * Runs the assistant chat tab, where messages go to the assistant and its reply rows are appended
 * to one list that ChatRoomListAdapter draws. The send button trims the text, echoes it as a
 * "Self" row and posts it as {"query": text} through getAiRequest. The public methods cancelAppt
 * and getDocDetail add rows and requests to the same list. Every request goes through post, whose
 * error path appends an apology row. onCreateView must run first, because it creates the list, the
 * adapter and the config that every other method uses.
 */
package com.valvavio.patientfacingapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The Assistant tab: a chat with the assistant, which answers each message with rows that
 * ChatRoomListAdapter draws by their "Type".
 */
public class AssistanceTabActivity extends Fragment {

    /**
     * Backing list held by chatRoomListAdapter; each row is a string map keyed by "Type" plus that
     * type's fields, and every change is followed by notifyDataSetChanged so the list redraws.
     */
    private ArrayList<HashMap<String, String>> messages;
    private ChatRoomListAdapter chatRoomListAdapter;
    private ListView messageList;
    private AppConfigClass appConfigClass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_chat_room, container, false);
        appConfigClass = new AppConfigClass();
        messages = new ArrayList<>();
        // The fragment itself is handed to the adapter, so rows can reach this fragment's public
        // methods.
        chatRoomListAdapter = new ChatRoomListAdapter(getActivity(), messages, this);
        messageList = view.findViewById(R.id.chatRoomList);
        messageList.setAdapter(chatRoomListAdapter);
        final EditText messageText = view.findViewById(R.id.chatRoomMessageEt);
        view.findViewById(R.id.chatRoomSendBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty; the early return sends
                // nothing and leaves the field as typed.
                String text = messageText.getText().toString().trim();
                if (text.isEmpty()) {
                    return;
                }
                messageText.setText("");
                // The patient's row is appended before the request, so it shows above the reply
                // that arrives later.
                addMessage("Self", text);
                try {
                    // JSONObject.put declares a checked JSONException, hence the catch.
                    getAiRequest(new JSONObject().put("query", text));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    /**
     * Appends a text row: "Self" for the patient's own words, "Error" for the assistant's.
     */
    private void addMessage(String type, String text) {
        HashMap<String, String> row = new HashMap<>();
        row.put("Type", type);
        row.put("ChatMessage", text);
        // Stamped with the device's local time at append, e.g. "14:05", not with any server time.
        row.put("ChatTime", new SimpleDateFormat("HH:mm").format(new Date()));
        messages.add(row);
        chatRoomListAdapter.notifyDataSetChanged();
        // Scrolls to the newest row; the list has just grown, so the index is at least 0.
        messageList.setSelection(messages.size() - 1);
    }

    /**
     * Shared POST helper: success goes to the caller's listener, and when the error listener fires
     * it logs the error and shows an apology row in the chat.
     */
    private void post(String url, JSONObject body, Response.Listener<JSONObject> listener) {
        AppRequest.send(getActivity(), Request.Method.POST, url, body, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Assistant Error.Response", error.toString());
                addMessage("Error", "Sorry, I could not reach the assistant. Please try again.");
            }
        });
    }

    /**
     * Sends a message or an AI result to the assistant and appends every row of its reply.
     */
    public void getAiRequest(JSONObject aiResult) {
        post(appConfigClass.getAiResponse, aiResult, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The reply is {"response": [row, ...]}; each key of a row is copied with
                    // getString, so a number such as 5 becomes "5". A missing "response" throws,
                    // is caught, and adds nothing.
                    JSONArray rows = response.getJSONArray("response");
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        HashMap<String, String> message = new HashMap<>();
                        Iterator<String> keys = row.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            message.put(key, row.getString(key));
                        }
                        messages.add(message);
                    }
                    chatRoomListAdapter.notifyDataSetChanged();
                    messageList.setSelection(messages.size() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cancels the appointments whose ids are listed, comma-separated, as the patient.
     */
    public void cancelAppt(String apptIds) {
        // Ids are split on commas and trimmed, so "12, 15" sends two requests, for 12 and 15. A
        // piece that does not parse throws NumberFormatException, which is caught; only that id is
        // skipped.
        for (String apptId : apptIds.split(",")) {
            try {
                JSONObject cancel = new JSONObject().put("appId", Integer.parseInt(apptId.trim())).put("cancel", "5");
                post(appConfigClass.cancelAppointment, cancel, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Each successful cancel appends its own confirmation row, so two ids give
                        // two rows.
                        addMessage("Error", "Your appointment has been cancelled.");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the assistant for a doctor's booking options.
     */
    public void getDocDetail(String docId, String docName) {
        // Echoes the chosen doctor's name as if the patient had typed it.
        addMessage("Self", docName);
        // The booking screens read the chosen doctor from these preferences, as after its page.
        getActivity().getSharedPreferences(appConfigClass.appSharedPref, Context.MODE_PRIVATE).edit()
                .putString(appConfigClass.docId, docId).putString(appConfigClass.docName, docName).commit();
        try {
            // Uses the same endpoint as free text, but with the body {"result": {"parameters":
            // {"type": "doctor_detail", "doctor_id": id}}} in place of a "query".
            getAiRequest(new JSONObject().put("result", new JSONObject().put("parameters",
                    new JSONObject().put("type", "doctor_detail").put("doctor_id", docId))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
