/*
 * Stand-in for the app's backend (see Backend): the interface record, its menu and carousel, the app
 * version check, push player ids, and doctors' public profiles and offers.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class HomeApi {

    static void register(final Backend backend) {
        backend.on("getInterfaceData", call -> {
            JSONObject iface = backend.find("interfaces", "id", call.query.get("interface_id"));
            return reply(new JSONArray().put(new JSONObject().put("id", iface.getJSONArray("doctors").getString(0))
                    .put("name", iface.getString("name"))));
        });
        backend.on("getMenuData", call -> {
            JSONArray menu = new JSONArray();
            JSONArray names = call.iface().getJSONArray("menu");
            for (int i = 0; i < names.length(); i++) {
                menu.put(new JSONObject().put("interface_menu", new JSONObject().put("menu", names.getString(i))));
            }
            return new JSONObject().put("menuItem", menu);
        });
        backend.on("checkNewAppVersion", call -> {
            JSONObject latest = backend.data.getJSONObject("app").getJSONObject(call.body.getString("os"));
            boolean newer = latest.getInt("version") > Integer.parseInt(call.body.getString("version"));
            return reply(newer ? latest.getString("url") : JSONObject.NULL);
        });
        backend.on("insertNotiPlayerId", call -> {
            Backend.add(backend.data, "players", new JSONObject().put("playerId", call.body.optString("playerId"))
                    .put("pushToken", call.body.optString("pushToken")).put("userId", call.body.optInt("userId")));
            return reply("1");
        });
        backend.on("checkDoc", call -> {
            JSONArray spec = new JSONArray();
            JSONArray doctors = new JSONArray();
            JSONArray ids = call.iface().getJSONArray("doctors");
            JSONArray specialties = backend.data.getJSONArray("specialties");
            for (int i = 0; i < specialties.length(); i++) {
                for (int j = 0; j < ids.length(); j++) {
                    if (backend.find("doctors", "id", ids.get(j)).getJSONArray("specialties").toString()
                            .matches(".*\\b" + specialties.getJSONObject(i).getInt("category_id") + "\\b.*")) {
                        spec.put(specialties.getJSONObject(i));
                        break;
                    }
                }
            }
            for (int j = 0; j < ids.length(); j++) {
                doctors.put(new JSONObject().put("user_id", ids.getString(j)));
            }
            return reply(new JSONObject().put("spec", spec).put("doctors", doctors));
        });
        backend.on("imageSlider", call -> {
            JSONArray images = new JSONArray();
            JSONArray names = call.iface().getJSONArray("images");
            for (int i = 0; i < names.length(); i++) {
                images.put(new JSONObject().put("image_url", call.base + "/images/" + names.getString(i)));
            }
            return reply(images);
        });
        backend.on("getDocDetail", call -> {
            JSONObject doctor = backend.find("doctors", "id", call.query.get("id"));
            if (doctor == null) {
                throw new Backend.Status(404, "no such doctor");
            }
            return reply(docDetail(backend, doctor, call.base));
        });
    }

    static JSONObject reply(Object response) throws Exception {
        return new JSONObject().put("response", response);
    }

    /** The names of a doctor's specialties, as [{"specialization": name}]. */
    static JSONArray specializations(Backend backend, JSONObject doctor) throws Exception {
        JSONArray names = new JSONArray();
        JSONArray ids = doctor.getJSONArray("specialties");
        for (int i = 0; i < ids.length(); i++) {
            names.put(new JSONObject().put("specialization",
                    backend.find("specialties", "category_id", ids.get(i)).getString("specialization")));
        }
        return names;
    }

    private static JSONArray wrap(JSONArray values, String key) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < values.length(); i++) {
            list.put(new JSONObject().put(key, values.getString(i)));
        }
        return list;
    }

    static JSONObject docDetail(Backend backend, JSONObject doctor, String base) throws Exception {
        JSONObject user = new JSONObject().put("id", doctor.getInt("id")).put("fname", doctor.getString("fname"))
                .put("phone", doctor.getString("phone")).put("gender", doctor.getInt("gender"))
                .put("email", doctor.getString("email")).put("exp", doctor.getString("exp"))
                .put("image_v2", base + "/images/" + doctor.getString("image"))
                .put("specializations", specializations(backend, doctor))
                .put("languages", wrap(doctor.getJSONArray("languages"), "language"))
                .put("qualifications", wrap(doctor.getJSONArray("qualifications"), "qualification"))
                .put("focuses", wrap(doctor.getJSONArray("focuses"), "focus"));
        JSONObject detail = new JSONObject().put("user", new JSONArray().put(user));
        JSONArray service = new JSONArray();
        JSONArray videoSch = new JSONArray();
        JSONArray clinicSch = new JSONArray();
        JSONArray clinicProducts = new JSONArray();
        JSONObject video = doctor.optJSONObject("video");
        if (video != null) {
            service.put(1);
            detail.put("video_product", product(video));
            JSONObject schedule = video.getJSONObject("schedule");
            videoSch.put(new JSONObject().put("advance_notice_in_mins", schedule.getInt("notice"))
                    .put("internal_supersaas_id", schedule.getString("id")));
        }
        JSONObject chat = doctor.optJSONObject("chat");
        if (chat != null) {
            service.put(2);
            detail.put("chat_product", product(chat).put("desc", chat.getString("desc")));
        }
        JSONObject instant = doctor.optJSONObject("instant");
        detail.put("inst_video", instant == null ? "" : new JSONObject().put("interfacePrice", instant.getString("price"))
                .put("id", instant.getString("id")).put("mins_per_use", instant.getString("mins_per_use")));
        JSONArray clinics = doctor.optJSONArray("clinics");
        if (clinics != null) {
            service.put(3);
            for (int i = 0; i < clinics.length(); i++) {
                JSONObject clinic = clinics.getJSONObject(i);
                clinicSch.put(new JSONObject().put("internal_supersaas_id", clinic.getJSONObject("schedule").getString("id")));
                clinicProducts.put(product(clinic).put("name", clinic.getString("name"))
                        .put("prod_service", new JSONObject().put("address", clinic.getString("address"))));
            }
        }
        return detail.put("service", service).put("videoSch", videoSch).put("clinicSch", clinicSch)
                .put("clinic_products", clinicProducts);
    }

    private static JSONObject product(JSONObject offer) throws Exception {
        return new JSONObject().put("interfacePrice", offer.getString("price"))
                .put("dr_service_id", offer.getString("dr_service_id")).put("id", offer.getString("id"));
    }
}
