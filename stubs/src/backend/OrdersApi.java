/*
 * Stand-in for the app's backend (see Backend): delivery addresses, cities and pincodes, and
 * medicine orders with their status codes (0 placed ... 11 cancelled by the patient).
 */
package backend;

import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

class OrdersApi {

    /** Status codes of orders not yet finished. */
    private static final String CURRENT = ",0,1,2,5,6,";

    static void register(final Backend backend) {
        backend.on("getCities", call -> {
            call.patient();
            return HomeApi.reply(backend.data.getJSONArray("cities"));
        });
        backend.on("getPinCode", call -> {
            call.patient();
            JSONArray pins = new JSONArray();
            JSONArray pincodes = backend.data.getJSONArray("pincodes");
            for (int i = 0; i < pincodes.length(); i++) {
                pins.put(new JSONObject().put("pincode", pincodes.getString(i)));
            }
            return HomeApi.reply(pins);
        });
        backend.on("getSavedAddress", call -> {
            int patientId = call.patient().getInt("id");
            JSONArray list = new JSONArray();
            JSONArray addresses = backend.data.getJSONArray("addresses");
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject address = addresses.getJSONObject(i);
                if (address.getInt("patient_id") == patientId) {
                    list.put(new JSONObject().put("user_address", new JSONObject().put("id", String.valueOf(address.getInt("id")))
                            .put("contact_person", address.getString("name")).put("contact_phone", address.getString("phone"))
                            .put("address", address.getString("address")).put("default", address.getString("default"))));
                }
            }
            return HomeApi.reply(list);
        });
        backend.on("addUserAddress", call -> {
            int patientId = call.patient().getInt("id");
            JSONObject body = call.body;
            if (body.getInt("default") == 1) {
                JSONArray addresses = backend.data.getJSONArray("addresses");
                for (int i = 0; i < addresses.length(); i++) {
                    if (addresses.getJSONObject(i).getInt("patient_id") == patientId) {
                        addresses.getJSONObject(i).put("default", "0");
                    }
                }
            }
            int id = Backend.add(backend.data, "addresses", new JSONObject().put("patient_id", patientId)
                    .put("name", body.getString("name")).put("phone", body.getString("phone")).put("address", body.getString("address"))
                    .put("landmark", body.getString("landmark")).put("pincode", body.getString("pincode"))
                    .put("city", body.optInt("city")).put("default", String.valueOf(body.getInt("default"))));
            return HomeApi.reply(new JSONObject().put("id", id));
        });
        backend.on("placeMedOrder", call -> {
            int patientId = call.patient().getInt("id");
            JSONArray orders = backend.data.getJSONArray("orders");
            int id = Backend.add(backend.data, "orders", new JSONObject().put("patient_id", patientId)
                    .put("record_id", call.body.getString("record_id")).put("address_id", call.body.getString("address_id"))
                    .put("comments", call.body.optString("comments")).put("status", "0")
                    .put("created_at", LocalDateTime.now().withNano(0).format(BookingApi.DATE_TIME)));
            orders.getJSONObject(orders.length() - 1).put("order_id", "ORD-" + (1000 + id));
            return HomeApi.reply(new JSONObject().put("id", id));
        });
        backend.on("getMedOrderList", call -> {
            int patientId = call.patient().getInt("id");
            boolean current = "current".equals(call.query.get("status"));
            JSONArray list = new JSONArray();
            JSONArray orders = backend.data.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                if (order.getInt("patient_id") == patientId && CURRENT.contains("," + order.getString("status") + ",") == current) {
                    list.put(new JSONObject(order.toString()).put("id", String.valueOf(order.getInt("id"))));
                }
            }
            return HomeApi.reply(new JSONObject().put("data", list));
        });
        backend.on("cancelMedOrder", call -> {
            order(backend, call.patient(), call.body.getString("order_id")).put("status", "11");
            return HomeApi.reply("1");
        });
        backend.on("getMedOrderDetail", call -> {
            JSONObject order = new JSONObject(order(backend, call.patient(), call.query.get("id")).toString());
            JSONObject address = backend.find("addresses", "id", order.getString("address_id"));
            JSONObject record = backend.find("records", "id", order.getString("record_id"));
            return HomeApi.reply(order.put("url", record == null ? "" : record.getString("url"))
                    .put("address", new JSONObject().put("contact_person", address.getString("name"))
                            .put("contact_phone", address.getString("phone")).put("address", address.getString("address"))));
        });
    }

    /** The patient's order with this id; 404 when the patient has none such. */
    private static JSONObject order(Backend backend, JSONObject patient, String id) throws Exception {
        JSONObject order = backend.find("orders", "id", id);
        if (order == null || order.getInt("patient_id") != patient.getInt("id")) {
            throw new Backend.Status(404, "no such order");
        }
        return order;
    }
}
