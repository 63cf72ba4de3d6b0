/*
 * Stand-in for the app's backend (see Backend): record categories with their fields, the patient's
 * own records, the documents and consultation notes a doctor shared with the patient, attachments,
 * and deleting and sharing records.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class RecordsApi {

    static void register(final Backend backend) {
        backend.on("getRecordCategoryTypes", call -> {
            call.patient();
            JSONArray list = new JSONArray();
            JSONArray categories = backend.data.getJSONArray("recordCategories");
            for (int i = 0; i < categories.length(); i++) {
                list.put(new JSONObject().put("category", String.valueOf(categories.getJSONObject(i).getInt("id")))
                        .put("name", categories.getJSONObject(i).getString("name")));
            }
            return HomeApi.reply(list);
        });
        backend.on("getRecordOverview", call -> {
            JSONArray counts = new JSONArray();
            JSONArray categories = backend.data.getJSONArray("recordCategories");
            for (int i = 0; i < categories.length(); i++) {
                int count = records(backend, call.patient(), categories.getJSONObject(i).getInt("id"), 0).length();
                if (count > 0) {
                    counts.put(new JSONObject().put("category", categories.getJSONObject(i).getString("name"))
                            .put("count", String.valueOf(count)).put("id", String.valueOf(categories.getJSONObject(i).getInt("id"))));
                }
            }
            return HomeApi.reply(new JSONObject().put("recordCount", counts));
        });
        backend.on("getSharedRecordOverview", call -> {
            JSONArray sharers = new JSONArray();
            JSONArray doctors = backend.data.getJSONArray("doctors");
            for (int i = 0; i < doctors.length(); i++) {
                int count = 0;
                JSONArray lists = sharedLists(backend, call.patient(), doctors.getJSONObject(i).getInt("id"));
                for (int j = 0; j < lists.length(); j++) {
                    count += lists.getJSONObject(j).getInt("count");
                }
                if (count > 0) {
                    sharers.put(new JSONObject().put("fname", doctors.getJSONObject(i).getString("fname"))
                            .put("id", String.valueOf(doctors.getJSONObject(i).getInt("id"))).put("record_count", String.valueOf(count)));
                }
            }
            return HomeApi.reply(sharers);
        });
        backend.on("getSharedDocRecordList", call ->
                HomeApi.reply(sharedLists(backend, call.patient(), Integer.parseInt(call.query.get("doctorId")))));
        backend.on("getSingleRecordData", call -> {
            JSONObject category = backend.find("recordCategories", "id", call.query.get("catid"));
            int doctorId = "0".equals(call.query.get("sharedOrCreated")) ? Integer.parseInt(call.query.get("doctorId")) : 0;
            JSONArray all = records(backend, call.patient(), category.getInt("id"), doctorId);
            int perPage = Integer.parseInt(call.query.get("per_page"));
            int first = (Integer.parseInt(call.query.get("page")) - 1) * perPage;
            JSONArray page = new JSONArray();
            for (int i = first; i < Math.min(all.length(), first + perPage); i++) {
                JSONObject record = all.getJSONObject(i);
                JSONObject row = new JSONObject(record.getJSONObject("values").toString())
                        .put("record_id", String.valueOf(record.getInt("id"))).put("url", record.getString("url"));
                page.put(row);
            }
            JSONObject dictionary = new JSONObject();
            JSONObject pref = new JSONObject();
            JSONArray fields = category.getJSONArray("fields");
            String[] levels = {"primary", "secondary", "tertiary"};
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                dictionary.put(String.valueOf(field.get("id")), field.getString("field"));
                if (i < levels.length) {
                    pref.put(levels[i] + "_field", field.getString("field")).put(levels[i] + "_key", String.valueOf(field.get("id")));
                }
            }
            return HomeApi.reply(new JSONObject().put("records", page).put("field-dictionary", dictionary)
                    .put("patient_view_pref", pref));
        });
        backend.on("getConsultantData", call -> {
            JSONArray notes = notes(backend, call.patient(), Integer.parseInt(call.query.get("doctor_id")));
            JSONArray data = new JSONArray();
            for (int i = 0; i < Math.min(notes.length(), Integer.parseInt(call.query.get("per_page"))); i++) {
                JSONObject note = notes.getJSONObject(i);
                data.put(new JSONObject().put("id", String.valueOf(note.getInt("id"))).put("title", note.getString("title"))
                        .put("date", note.getString("date")));
            }
            return HomeApi.reply(new JSONObject().put("existing_notes", new JSONObject().put("data", data)));
        });
        backend.on("getAttachment", call -> {
            call.patient();
            return HomeApi.reply(call.base + "/files/" + call.body.getString("url"));
        });
        backend.on("getRecordFormStructure", call -> {
            call.patient();
            JSONObject category = backend.find("recordCategories", "id", call.query.get("record_category_id"));
            JSONArray fields = category.getJSONArray("fields");
            JSONArray form = new JSONArray();
            JSONArray repeatTypes = new JSONArray();
            JSONArray repeatValues = new JSONArray().put("");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                JSONObject type = new JSONObject().put("type", field.getInt("type")).put("is_mandatory", field.getInt("mandatory"));
                if (field.optBoolean("repeat")) {
                    repeatTypes.put(type.put("id", field.getInt("id")));
                    if (field.getInt("type") == 4) {
                        repeatValues.put(field.getString("values"));
                    }
                } else if (field.optBoolean("create", true)) {
                    form.put(new JSONObject().put("id", field.getInt("id")).put("field", field.getString("field"))
                            .put("field_type", new JSONArray().put(type)).put("field_values", new JSONArray().put(field.getString("values")))
                            .put("default_value", field.getString("default")));
                }
            }
            if (!category.has("repeat")) {
                return HomeApi.reply(form);
            }
            // The Task form is an object keyed by position, its repeat entry last.
            form.put(new JSONObject().put("id", "repeat").put("field", category.getString("repeat"))
                    .put("field_type", repeatTypes).put("field_values", repeatValues));
            JSONObject keyed = new JSONObject();
            for (int i = 0; i < form.length(); i++) {
                keyed.put(String.valueOf(i), form.get(i));
            }
            return HomeApi.reply(keyed);
        });
        backend.on("uploadRecordImage", call -> {
            call.patient();
            Multipart upload = new Multipart(call.contentType, call.raw);
            String path = upload.text("path") + java.util.UUID.randomUUID() + ".png";
            backend.files.put(path, upload.file("file"));
            return HomeApi.reply(new JSONObject().put("url", path));
        });
        backend.on("addNewRecord", call -> {
            JSONObject patient = call.patient();
            JSONObject category = backend.find("recordCategories", "id", call.body.getJSONObject("record_data").getString("catid"));
            JSONObject values = call.body.getJSONObject("metadata");
            String url = "";
            JSONArray fields = category.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                String id = String.valueOf(fields.getJSONObject(i).getInt("id"));
                if (fields.getJSONObject(i).getInt("type") == 5 && values.has(id)) {
                    url = (String) values.remove(id);
                }
            }
            int id = Backend.add(backend.data, "records", new JSONObject().put("patient_id", patient.getInt("id"))
                    .put("category", category.getInt("id")).put("doctor_id", 0).put("shared_with", new JSONArray())
                    .put("url", url).put("values", values));
            return HomeApi.reply(new JSONObject().put("id", id));
        });
        backend.on("deleteRecordCategory", call -> HomeApi.reply(change(backend, call, "category", null)));
        backend.on("deleteRecord", call -> HomeApi.reply(change(backend, call, "id", null)));
        backend.on("shareRecordCategory", call -> HomeApi.reply(change(backend, call, "category", call.body.getString("docId"))));
        backend.on("shareRecord", call -> HomeApi.reply(change(backend, call, "id", call.body.getString("docId"))));
    }

    /** The patient's records in a category: their own (doctorId 0) or those that doctor shared. */
    static JSONArray records(Backend backend, JSONObject patient, int category, int doctorId) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray records = backend.data.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (record.getInt("patient_id") == patient.getInt("id") && record.getInt("category") == category
                    && record.getInt("doctor_id") == doctorId) {
                list.put(record);
            }
        }
        return list;
    }

    private static JSONArray notes(Backend backend, JSONObject patient, int doctorId) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray notes = backend.data.getJSONArray("consultNotes");
        for (int i = 0; i < notes.length(); i++) {
            if (notes.getJSONObject(i).getInt("patient_id") == patient.getInt("id") && notes.getJSONObject(i).getInt("doctor_id") == doctorId) {
                list.put(notes.getJSONObject(i));
            }
        }
        return list;
    }

    /** Per category, the records a doctor shared with the patient, and their consultation notes. */
    private static JSONArray sharedLists(Backend backend, JSONObject patient, int doctorId) throws Exception {
        JSONArray lists = new JSONArray();
        JSONArray categories = backend.data.getJSONArray("recordCategories");
        for (int i = 0; i < categories.length(); i++) {
            int count = records(backend, patient, categories.getJSONObject(i).getInt("id"), doctorId).length();
            if (count > 0) {
                lists.put(new JSONObject().put("name", categories.getJSONObject(i).getString("name"))
                        .put("category", String.valueOf(categories.getJSONObject(i).getInt("id"))).put("count", String.valueOf(count)));
            }
        }
        int notes = notes(backend, patient, doctorId).length();
        if (notes > 0) {
            lists.put(new JSONObject().put("name", "Consultation Notes").put("category", "cn").put("count", String.valueOf(notes)));
        }
        return lists;
    }

    /**
     * Deletes the patient's own records whose key (id or category) is among the body's ids, or,
     * given a doctor, shares them with that doctor.
     */
    private static String change(Backend backend, Backend.Call call, String key, String doctorId) throws Exception {
        JSONObject patient = call.patient();
        String ids = "," + call.body.getJSONArray("ids").join(",").replace("\"", "") + ",";
        JSONArray records = backend.data.getJSONArray("records");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            boolean chosen = record.getInt("patient_id") == patient.getInt("id") && record.getInt("doctor_id") == 0
                    && ids.contains("," + record.getInt(key) + ",");
            if (chosen && doctorId != null) {
                record.getJSONArray("shared_with").put(doctorId);
            }
            if (!chosen || doctorId != null) {
                kept.put(record);
            }
        }
        backend.data.put("records", kept);
        return doctorId == null ? "1" : "success";
    }
}
