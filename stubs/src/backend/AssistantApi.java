/*
 * Stand-in for the language service behind the app's assistant (see Backend): it picks the
 * patient's intent from words of the text (book a doctor, my records, my orders, running late) and
 * builds its answer rows from its own data; anything else gets a row saying what it can do.
 */
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class AssistantApi {

    static void register(final Backend backend) {
        backend.on("getAiResponse", call -> {
            JSONObject patient = call.patient();
            JSONArray rows = new JSONArray();
            JSONObject parameters = call.body.has("result") ? call.body.getJSONObject("result").getJSONObject("parameters") : null;
            String text = call.body.optString("query").toLowerCase(Locale.US);
            if (parameters != null && parameters.getString("type").equals("doctor_detail")) {
                offers(backend, backend.find("doctors", "id", parameters.getString("doctor_id")), rows);
            } else if (parameters != null && parameters.getString("type").equals("delay_intimation")) {
                JSONObject duration = parameters.getJSONObject("duration");
                String delay = duration.get("amount") + " " + duration.get("unit");
                for (JSONObject appointment : nextAppointments(backend, patient)) {
                    appointment.put("delay", delay);
                }
                rows.put(text("We have told the doctor that you will be " + delay + " late."));
            } else if (text.matches(".*\\b(late|delay\\w*)\\b.*")) {
                delay(backend, patient, text, rows);
            } else if (text.matches(".*\\b(book\\w*|doctors?|appointment)\\b.*")) {
                rows.put(text("These doctors can see you. Choose one to book."));
                JSONArray ids = call.iface().getJSONArray("doctors");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject doctor = backend.find("doctors", "id", ids.get(i));
                    rows.put(new JSONObject().put("Type", "BookAptDocList").put("BookAptDocName", doctor.getString("fname"))
                            .put("BookAptDocId", String.valueOf(doctor.getInt("id")))
                            .put("BookAptDocSpec", HomeApi.specializations(backend, doctor).getJSONObject(0).getString("specialization")));
                }
            } else if (text.matches(".*\\brecords?\\b.*")) {
                records(backend, patient, rows);
            } else if (text.matches(".*\\b(orders?|medicines?)\\b.*")) {
                lastOrder(backend, patient, rows);
            } else {
                rows.put(text("I can book a doctor for you, show your records, show your last medicine order, "
                        + "or tell your doctor that you are running late."));
            }
            return HomeApi.reply(rows);
        });
    }

    private static JSONObject text(String message) throws Exception {
        return new JSONObject().put("Type", "Error").put("ChatMessage", message)
                .put("ChatTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
    }

    /** One BookApt row per offer of the doctor, with its earliest free slot. */
    private static void offers(Backend backend, JSONObject doctor, JSONArray rows) throws Exception {
        for (JSONObject offer : BookingApi.offers(doctor)) {
            String kind = offer.getString("kind");
            String slot = kind.equals("chat") ? offer.getString("desc") : "Available now";
            if (offer.has("schedule")) {
                slot = "No free slot in the next 30 days";
                LocalDateTime now = LocalDateTime.now();
                for (LocalDate day = now.toLocalDate(); day.isBefore(now.toLocalDate().plusDays(30)); day = day.plusDays(1)) {
                    List<LocalTime> free = BookingApi.freeSlots(backend, offer.getJSONObject("schedule"), day, now);
                    if (!free.isEmpty()) {
                        slot = day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + " " + free.get(0);
                        break;
                    }
                }
            }
            String name = kind.equals("video") ? "Video" : kind.equals("chat") ? "Chat" : kind.equals("instant") ? "Instant Video"
                    : offer.getString("name");
            rows.put(new JSONObject().put("Type", "BookApt").put("BookAptChatSubType", "2").put("BookAptChatMessage", name)
                    .put("BookAptId", offer.getString("id")).put("BookAptServiceId", offer.optString("dr_service_id", offer.getString("id")))
                    .put("BookApptTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")))
                    .put("BookAptMinPerUse", offer.optString("mins_per_use")).put("BookAptChatPrice", "INR. " + offer.getString("price"))
                    .put("BookAptChatSlot", slot));
        }
    }

    /** The patient's upcoming appointments of the coming day, soonest first. */
    private static List<JSONObject> nextAppointments(Backend backend, JSONObject patient) throws Exception {
        List<JSONObject> next = new ArrayList<>();
        JSONArray appointments = backend.data.getJSONArray("appointments");
        LocalDateTime now = LocalDateTime.now();
        for (int i = 0; i < appointments.length(); i++) {
            JSONObject appointment = appointments.getJSONObject(i);
            LocalDateTime at = LocalDateTime.parse(appointment.getString("date") + "T" + appointment.getString("time"));
            if (appointment.getInt("patient_id") == patient.getInt("id") && appointment.getString("status").equals("active")
                    && at.isAfter(now) && at.isBefore(now.plusDays(1))) {
                next.add(appointment);
            }
        }
        next.sort((a, b) -> (a.optString("date") + a.optString("time")).compareTo(b.optString("date") + b.optString("time")));
        return next;
    }

    private static void delay(Backend backend, JSONObject patient, String text, JSONArray rows) throws Exception {
        List<JSONObject> next = nextAppointments(backend, patient);
        if (next.isEmpty()) {
            rows.put(text("You have no appointment in the coming day."));
            return;
        }
        Matcher amount = Pattern.compile("(\\d+)\\s*(min\\w*|hours?)?").matcher(text);
        boolean found = amount.find();
        String ids = "";
        for (JSONObject appointment : next) {
            ids += (ids.isEmpty() ? "" : ",") + appointment.getInt("id");
        }
        JSONObject first = next.get(0);
        rows.put(new JSONObject().put("Type", "DelayIntimate").put("ChatStatus", "0")
                .put("ChatMessage", "shall I tell " + backend.find("doctors", "id", first.getString("doctor_id")).getString("fname")
                        + " that you will be late for your " + first.getString("time") + " appointment?")
                .put("DelayAmt", found ? amount.group(1) : "15")
                .put("DelayUnit", found && amount.group(2) != null && amount.group(2).startsWith("hour") ? "hour" : "min")
                .put("DelayApptIds", ids));
    }

    /** The patient's three newest records, with their first three fields. */
    private static void records(Backend backend, JSONObject patient, JSONArray rows) throws Exception {
        JSONArray records = backend.data.getJSONArray("records");
        rows.put(text("Here are your latest records."));
        for (int i = records.length() - 1, shown = 0; i >= 0 && shown < 3; i--) {
            JSONObject record = records.getJSONObject(i);
            if (record.getInt("patient_id") != patient.getInt("id") || record.getInt("doctor_id") != 0) {
                continue;
            }
            JSONArray fields = backend.find("recordCategories", "id", record.getInt("category")).getJSONArray("fields");
            JSONObject row = new JSONObject().put("Type", "ShowRecord");
            String[] levels = {"Primary", "Secondary", "Ternary"};
            for (int j = 0; j < Math.min(levels.length, fields.length()); j++) {
                JSONObject field = fields.getJSONObject(j);
                row.put("Record" + levels[j] + "Field", field.getString("field"))
                        .put("Record" + levels[j], record.getJSONObject("values").optString(String.valueOf(field.getInt("id"))));
            }
            rows.put(row);
            shown++;
        }
    }

    private static void lastOrder(Backend backend, JSONObject patient, JSONArray rows) throws Exception {
        JSONArray orders = backend.data.getJSONArray("orders");
        for (int i = orders.length() - 1; i >= 0; i--) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getInt("patient_id") == patient.getInt("id")) {
                JSONObject address = backend.find("addresses", "id", order.getString("address_id"));
                JSONObject record = backend.find("records", "id", order.getString("record_id"));
                rows.put(new JSONObject().put("Type", "OrderMed").put("OrderType", "Last").put("OrderTopText", "Your last order")
                        .put("PrimaryVal", order.getString("order_id")).put("SecondaryVal", order.getString("created_at"))
                        .put("TernaryVal", order.getString("status")).put("OrderRecordId", order.getString("record_id"))
                        .put("OrderAddId", order.getString("address_id")).put("OrderAdd", address.getString("address"))
                        .put("OrderContactPerson", address.getString("name")).put("OrderContactNumber", address.getString("phone"))
                        .put("OrderRecordImg", record == null ? "" : record.getString("url")));
                return;
            }
        }
        rows.put(text("You have not ordered medicines yet."));
    }
}
