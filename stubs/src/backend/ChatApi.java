/*
 * Stand-in for the app's backend (see Backend): chats between the patient and a doctor, records
 * linked into a chat, and the library's articles.
 */
package backend;

import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

class ChatApi {

    static void register(final Backend backend) {
        backend.on("getChatMessages", call -> {
            JSONArray messages = chat(backend, call.patient(), call.query.get("chat_id")).getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                if (messages.getJSONObject(i).getString("sender").equals("doctor")) {
                    messages.getJSONObject(i).put("read", "1");
                }
            }
            return HomeApi.reply(messages);
        });
        backend.on("sendChatMessage", call ->
                HomeApi.reply(new JSONObject().put("id", send(chat(backend, call.patient(), call.body.getString("chat_id")),
                        call.body.getString("message")))));
        backend.on("saveChatRecords", call -> {
            JSONObject record = backend.find("records", "id", call.body.getInt("record_id"));
            if (record == null || record.getInt("patient_id") != call.patient().getInt("id")) {
                throw new Backend.Status(404, "no such record");
            }
            JSONObject category = backend.find("recordCategories", "id", record.getInt("category"));
            String first = String.valueOf(category.getJSONArray("fields").getJSONObject(0).getInt("id"));
            send(chat(backend, call.patient(), call.body.getString("chat_id")),
                    "Shared a record: " + category.getString("name") + ", " + record.getJSONObject("values").optString(first));
            return HomeApi.reply("yes");
        });
        backend.on("getLibraryList", call -> {
            call.patient();
            JSONArray list = new JSONArray();
            JSONArray articles = backend.data.getJSONArray("articles");
            for (int i = 0; i < articles.length(); i++) {
                JSONObject article = articles.getJSONObject(i);
                if (article.getString("interface").equals(call.origin)) {
                    list.put(new JSONObject().put("id", article.getInt("id")).put("title", article.getString("title"))
                            .put("summary", article.getString("summary")).put("date", article.getString("date")));
                }
            }
            return HomeApi.reply(list);
        });
        backend.on("getLibraryArticle", call -> {
            call.patient();
            JSONObject article = backend.find("articles", "id", call.query.get("id"));
            if (article == null || !article.getString("interface").equals(call.origin)) {
                throw new Backend.Status(404, "no such article");
            }
            return HomeApi.reply(new JSONObject().put("id", article.getInt("id")).put("title", article.getString("title"))
                    .put("date", article.getString("date")).put("content", article.getString("content")));
        });
    }

    /** The patient's chat with this id; 404 when the patient has none such. */
    private static JSONObject chat(Backend backend, JSONObject patient, String id) throws Exception {
        JSONObject chat = backend.find("chats", "id", id);
        if (chat == null || chat.getInt("patient_id") != patient.getInt("id")) {
            throw new Backend.Status(404, "no such chat");
        }
        return chat;
    }

    /** Stores a message of the patient in the chat, and returns its id. */
    private static int send(JSONObject chat, String message) throws Exception {
        JSONArray messages = chat.getJSONArray("messages");
        int id = messages.length() + 1;
        messages.put(new JSONObject().put("id", id).put("sender", "patient").put("message", message)
                .put("sent_at", LocalDateTime.now().withNano(0).format(BookingApi.DATE_TIME)).put("read", "0"));
        return id;
    }
}
