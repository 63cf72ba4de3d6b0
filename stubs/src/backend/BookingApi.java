/*
 * Stand-in for the app's backend (see Backend): doctor lists, free slots computed from each
 * schedule's working hours, slot length and notice less the booked slots, rules, and bookings.
 */
package backend;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class BookingApi {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(final Backend backend) {
        backend.on("getDocList", call -> {
            JSONArray users = new JSONArray();
            JSONArray services = new JSONArray();
            JSONArray ids = call.iface().getJSONArray("doctors");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject doctor = backend.find("doctors", "id", ids.get(i));
                if (!doctor.getJSONArray("specialties").toString().matches(".*\\b" + call.query.get("id") + "\\b.*")) {
                    continue;
                }
                JSONArray serv = new JSONArray();
                JSONObject flags = new JSONObject();
                String[][] modes = {{"Video", "video"}, {"Chat", "chat"}, {"Clinic", "clinics"}};
                for (String[] mode : modes) {
                    Object offer = doctor.opt(mode[1]);
                    JSONObject product = offer instanceof JSONArray ? ((JSONArray) offer).getJSONObject(0) : (JSONObject) offer;
                    flags.put(mode[0], product == null ? "0" : "1");
                    if (product != null) {
                        serv.put(new JSONObject().put("mode", mode[0]).put("interfaceDocPrice", product.getString("price")));
                    }
                }
                users.put(new JSONObject().put("id", String.valueOf(doctor.getInt("id"))).put("fname", doctor.getString("fname"))
                        .put("image_v2", call.base + "/images/" + doctor.getString("image")).put("serv", serv)
                        .put("specializations", HomeApi.specializations(backend, doctor)));
                services.put(flags);
            }
            return HomeApi.reply(new JSONObject().put("user", users).put("services", services));
        });
        backend.on("getFreeSlots", call -> {
            JSONObject schedule = schedule(backend, call.query.get("id"));
            LocalDateTime from = LocalDateTime.parse(call.query.get("from"), DATE_TIME);
            JSONArray day = new JSONArray();
            for (LocalDate date = from.toLocalDate(); day.length() == 0 && date.isBefore(from.toLocalDate().plusDays(30)); date = date.plusDays(1)) {
                for (LocalTime time : freeSlots(backend, schedule, date, from)) {
                    day.put(new JSONObject().put("start", date.atTime(time).format(DATE_TIME)).put("sdate", date.toString()));
                }
            }
            return HomeApi.reply(new JSONObject().put("slots", new JSONArray().put(day)));
        });
        backend.on("getRules", call -> {
            int type = Integer.parseInt(call.query.get("rule_type"));
            String mode = call.query.get("mode");
            JSONObject rules = backend.data.getJSONObject("rules");
            return HomeApi.reply(new JSONObject()
                    .put("0", new JSONObject().put("rule_description", rules.getJSONArray(mode).getString(type - 1)))
                    .put("canclePolicy", backend.data.getJSONObject("deductions").getJSONArray(mode)));
        });
        backend.on("bookAppointment", call -> {
            JSONObject patient = call.patient();
            JSONObject doctor = null;
            String kind = null;
            JSONObject product = null;
            JSONArray doctors = backend.data.getJSONArray("doctors");
            for (int i = 0; i < doctors.length() && product == null; i++) {
                for (JSONObject offer : offers(doctors.getJSONObject(i))) {
                    if (offer.getString("id").equals(call.body.getString("prod_id"))) {
                        doctor = doctors.getJSONObject(i);
                        product = offer;
                        kind = offer.optString("kind");
                    }
                }
            }
            if (product == null) {
                throw new Backend.Status(404, "no such product");
            }
            JSONObject appointment = new JSONObject().put("patient_id", patient.getInt("id"))
                    .put("doctor_id", String.valueOf(doctor.getInt("id"))).put("product_id", product.getString("id"))
                    .put("saas_id", "").put("address", product.optString("address")).put("approval", "0")
                    .put("cancel_reason", "0").put("cancel_by", "0").put("status", "active").put("info", "1");
            LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
            if (product.has("schedule")) {
                LocalDate date = new SimpleDateFormat("MMM dd, yyyy", Locale.US).parse(call.body.getString("date"))
                        .toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                LocalTime time = LocalTime.parse(call.body.getString("time_slot"));
                JSONObject schedule = product.getJSONObject("schedule");
                if (!freeSlots(backend, schedule, date, now).contains(time)) {
                    throw new Backend.Status(409, "slot not free");
                }
                appointment.put("saas_id", schedule.getString("id")).put("date", date.toString()).put("time", time.toString())
                        .put("type", kind.equals("video") ? "Video Consult" : product.getString("name"));
            } else {
                appointment.put("date", now.toLocalDate().toString()).put("time", now.toLocalTime().toString())
                        .put("type", kind.equals("chat") ? "Chat Consult" : "Instant Video Consult");
            }
            JSONObject reply = new JSONObject().put("id", Backend.add(backend.data, "appointments", appointment));
            if (kind.equals("chat")) {
                int chatId = Backend.add(backend.data, "chats", new JSONObject().put("patient_id", patient.getInt("id"))
                        .put("doctor_id", doctor.getInt("id")).put("messages", new JSONArray()));
                appointment.put("chat_id", chatId);
                reply.put("chat_id", chatId);
            }
            return HomeApi.reply(reply);
        });
    }

    static void registerAppointments(final Backend backend) {
        backend.on("getAppointments", call -> {
            int patientId = call.patient().getInt("id");
            boolean past = "past".equals(call.query.get("status"));
            JSONArray list = new JSONArray();
            JSONArray appointments = backend.data.getJSONArray("appointments");
            for (int i = 0; i < appointments.length(); i++) {
                JSONObject appointment = appointments.getJSONObject(i);
                boolean over = !appointment.getString("status").equals("active") || LocalDateTime.parse(
                        appointment.getString("date") + "T" + appointment.getString("time")).isBefore(LocalDateTime.now());
                if (appointment.getInt("patient_id") == patientId && over == past) {
                    list.put(new JSONObject(appointment.toString()).put("doctor_name",
                            backend.find("doctors", "id", appointment.getString("doctor_id")).getString("fname")));
                }
            }
            return HomeApi.reply(list);
        });
        backend.on("rescheduleAppointment", call -> {
            JSONObject appointment = appointment(backend, call.patient(), call.body.get("appId"));
            LocalDate date = LocalDate.parse(call.body.getString("date"));
            LocalTime time = LocalTime.parse(call.body.getString("time"));
            if (!freeSlots(backend, schedule(backend, appointment.getString("saas_id")), date, LocalDateTime.now()).contains(time)) {
                throw new Backend.Status(409, "slot not free");
            }
            appointment.put("date", date.toString()).put("time", time.toString());
            return HomeApi.reply("1");
        });
        backend.on("cancelAppointment", call -> {
            JSONObject patient = call.patient();
            appointment(backend, patient, call.body.get("appId")).put("status", "cancelled")
                    .put("cancel_reason", call.body.getString("cancel")).put("cancel_by", String.valueOf(patient.getInt("id")));
            return HomeApi.reply("1");
        });
    }

    /** The patient's appointment with this id; 404 when the patient has none such. */
    static JSONObject appointment(Backend backend, JSONObject patient, Object id) throws Exception {
        JSONObject appointment = backend.find("appointments", "id", id);
        if (appointment == null || appointment.getInt("patient_id") != patient.getInt("id")) {
            throw new Backend.Status(404, "no such appointment");
        }
        return appointment;
    }

    /** A doctor's bookable offers, each marked with its kind: video, chat, instant or clinic. */
    static List<JSONObject> offers(JSONObject doctor) throws Exception {
        List<JSONObject> offers = new ArrayList<>();
        for (String kind : new String[]{"video", "chat", "instant"}) {
            if (doctor.has(kind)) {
                offers.add(doctor.getJSONObject(kind).put("kind", kind));
            }
        }
        JSONArray clinics = doctor.optJSONArray("clinics");
        for (int i = 0; clinics != null && i < clinics.length(); i++) {
            offers.add(clinics.getJSONObject(i).put("kind", "clinic"));
        }
        return offers;
    }

    /** The schedule with this id, of any doctor's video or clinic offer; 404 when there is none. */
    static JSONObject schedule(Backend backend, String id) throws Exception {
        JSONArray doctors = backend.data.getJSONArray("doctors");
        for (int i = 0; i < doctors.length(); i++) {
            for (JSONObject offer : offers(doctors.getJSONObject(i))) {
                if (offer.has("schedule") && offer.getJSONObject("schedule").getString("id").equals(id)) {
                    return offer.getJSONObject("schedule");
                }
            }
        }
        throw new Backend.Status(404, "no such schedule");
    }

    /** The slots of one day of a schedule at or after from plus its notice, less the booked ones. */
    static List<LocalTime> freeSlots(Backend backend, JSONObject schedule, LocalDate date, LocalDateTime from) throws Exception {
        LocalDateTime earliest = from.plusMinutes(schedule.getInt("notice"));
        LocalDateTime now = LocalDateTime.now().plusMinutes(schedule.getInt("notice"));
        List<LocalTime> slots = new ArrayList<>();
        LocalTime end = LocalTime.parse(schedule.getString("to"));
        for (LocalTime time = LocalTime.parse(schedule.getString("from")); time.isBefore(end); time = time.plusMinutes(schedule.getInt("length"))) {
            LocalDateTime start = date.atTime(time);
            if (!start.isBefore(earliest) && !start.isBefore(now) && !booked(backend, schedule.getString("id"), date, time)) {
                slots.add(time);
            }
        }
        return slots;
    }

    private static boolean booked(Backend backend, String saasId, LocalDate date, LocalTime time) throws Exception {
        JSONArray appointments = backend.data.optJSONArray("appointments");
        for (int i = 0; appointments != null && i < appointments.length(); i++) {
            JSONObject appointment = appointments.getJSONObject(i);
            if (appointment.getString("saas_id").equals(saasId) && appointment.getString("date").equals(date.toString())
                    && appointment.getString("time").equals(time.toString()) && appointment.getString("status").equals("active")) {
                return true;
            }
        }
        return false;
    }
}
