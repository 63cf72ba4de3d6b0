/*
 * Stand-in for the app's backend (see Backend): accounts, one-time codes, tokens, profiles,
 * passwords, logout and policy links.
 */
package backend;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountApi {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(final Backend backend) {
        backend.on("loginUrl", call -> {
            JSONObject patient = byEmailOrPhone(backend, call.body.getString("user"));
            if (patient == null || !passwordMatches(patient, call.body.getString("password"))) {
                throw new Backend.Status(401, "wrong user or password");
            }
            return new JSONObject().put("token", backend.login(patient.getInt("id")));
        });
        backend.on("signUpCheckUser", call -> HomeApi.reply(new JSONObject()
                .put("email", byEmailOrPhone(backend, call.body.getString("email")) == null)
                .put("phone", byEmailOrPhone(backend, call.body.getString("phone")) == null)));
        backend.on("signUpOTP", call -> new JSONObject().put("otpcode", issueOtp(backend, call.body.getString("phone"))));
        backend.on("signUp", call -> {
            String phone = call.body.getString("phone");
            if (!call.body.optString("otp").equals(backend.otps.remove(phone))) {
                throw new Backend.Status(403, "not the code sent to this phone");
            }
            if (byEmailOrPhone(backend, call.body.getString("email")) != null || byEmailOrPhone(backend, phone) != null) {
                throw new Backend.Status(409, "email or phone already in use");
            }
            int id = Backend.add(backend.data, "patients", new JSONObject().put("fname", call.body.getString("name"))
                    .put("email", call.body.getString("email")).put("phone", phone)
                    .put("password_hash", hash(call.body.getString("password")))
                    .put("dob", "").put("gender", 0).put("blood_group", ""));
            return new JSONObject().put("token", backend.login(id));
        });
        backend.on("forgotPassOTP", call -> {
            String phone = call.body.getString("phone");
            if (backend.find("patients", "phone", phone) == null) {
                throw new Backend.Status(404, "no such number registered");
            }
            return HomeApi.reply(new JSONObject().put("otpcode", issueOtp(backend, phone)));
        });
        backend.on("forgotPassUpdate", call -> {
            String phone = call.body.getString("phone");
            String password = call.body.getString("password");
            if (!password.equals(call.body.getString("cpassword")) || !call.body.optString("otp").equals(backend.otps.remove(phone))) {
                throw new Backend.Status(400, "not the code sent, or the passwords differ");
            }
            setPassword(backend.find("patients", "phone", phone), password);
            return HomeApi.reply("Password updated successfully");
        });
        backend.on("getPatientDetail", call -> {
            JSONObject patient = call.patient();
            JSONObject user = new JSONObject();
            for (String key : new String[]{"id", "fname", "email", "phone", "dob", "gender", "blood_group"}) {
                user.put(key, patient.get(key));
            }
            return new JSONObject().put("user", user);
        });
        backend.on("updatePatientDetials", call -> {
            JSONObject patient = call.patient();
            if (!String.valueOf(patient.getInt("id")).equals(call.pathId)) {
                throw new Backend.Status(403, "not this patient");
            }
            for (String key : new String[]{"fname", "email", "phone", "blood_group"}) {
                patient.put(key, call.body.getString(key));
            }
            patient.put("gender", call.body.getInt("gender"));
            patient.put("dob", isoDate(call.body.getString("dob")));
            return HomeApi.reply("1");
        });
        backend.on("changePassword", call -> {
            JSONObject patient = call.patient();
            String password = call.body.getString("password");
            if (!passwordMatches(patient, call.body.getString("oldpassword"))
                    || !password.equals(call.body.getString("cpassword")) || password.length() < 8) {
                throw new Backend.Status(400, "old password does not match");
            }
            setPassword(patient, password);
            return HomeApi.reply("Password changed successfully");
        });
        backend.on("logout", call -> {
            JSONObject patient = call.patient();
            JSONArray players = backend.data.optJSONArray("players");
            for (int i = 0; players != null && i < players.length(); i++) {
                JSONObject player = players.getJSONObject(i);
                if (player.getString("playerId").equals(call.query.get("player_id"))) {
                    player.put("userId", call.query.get("action").equals("login") ? patient.getInt("id") : 0);
                }
            }
            if (call.query.get("action").equals("logout")) {
                backend.tokens.remove(call.token);
            }
            return HomeApi.reply(true);
        });
        backend.on("getPolicy", call -> HomeApi.reply(backend.data.getJSONObject("policy")));
    }

    private static JSONObject byEmailOrPhone(Backend backend, String user) throws Exception {
        JSONObject patient = backend.find("patients", "email", user);
        return patient != null ? patient : backend.find("patients", "phone", user);
    }

    private static String issueOtp(Backend backend, String phone) {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        backend.otps.put(phone, code);
        return code;
    }

    private static String hash(String password) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A patient's password is kept plain ("password") or as its SHA-256 ("password_hash"). */
    private static boolean passwordMatches(JSONObject patient, String password) throws Exception {
        return patient.has("password_hash") ? patient.getString("password_hash").equals(hash(password))
                : patient.getString("password").equals(password);
    }

    private static void setPassword(JSONObject patient, String password) throws Exception {
        patient.remove("password");
        patient.put("password_hash", hash(password));
    }

    /** A birthday as the server keeps it: yyyy-MM-dd, or "" for none; any other form is refused. */
    private static String isoDate(String text) {
        if (!text.isEmpty() && !text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new Backend.Status(400, "dob is not in the yyyy-MM-dd form");
        }
        return text;
    }
}
