/*
 * Keeps local copies in the SQLite file patientApp.db, managed by SQLiteOpenHelper, in four
 * tables: patient, menu, doctor and service. onCreate creates the tables, and onUpgrade drops all
 * four and calls onCreate again. AppUserManager, AppDoctorManager and AppDocServiceManager are the
 * row types: add methods read them through getters, and read methods build them from cursor
 * columns by position. No table has a primary key or a unique constraint, so each insert adds a
 * row. Only addService removes an earlier duplicate, deleting the same name and doctor before it
 * inserts.
 */
package com.valvavio.patientfacingapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite store: the logged-in patient, the cached home menu, the app's doctor and the
 * doctor's services for offline use.
 */
public class AppDatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "patientApp.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade, which deletes every stored row,
     * the logged-in patient included.
     */
    private static final int DATABASE_VERSION = 1;

    public AppDatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With no key, calling addPatient twice leaves two patient rows, and getUserData returns
        // both.
        db.execSQL("CREATE TABLE patient (id INTEGER, name TEXT, phone TEXT, gender INTEGER, email TEXT, "
                + "blood_type TEXT, bday TEXT, token TEXT)");
        db.execSQL("CREATE TABLE menu (app_origin TEXT, menu_item TEXT)");
        db.execSQL("CREATE TABLE doctor (id INTEGER, name TEXT, phone TEXT, gender INTEGER, email TEXT, "
                + "exp TEXT, languages TEXT)");
        db.execSQL("CREATE TABLE service (product_id TEXT, service_id TEXT, saas_id TEXT, name TEXT, "
                + "address TEXT, price TEXT, doctor_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The tables have no foreign keys, so the drop order does not matter before onCreate
        // rebuilds them.
        db.execSQL("DROP TABLE IF EXISTS patient");
        db.execSQL("DROP TABLE IF EXISTS menu");
        db.execSQL("DROP TABLE IF EXISTS doctor");
        db.execSQL("DROP TABLE IF EXISTS service");
        onCreate(db);
    }

    /**
     * Shared by addPatient and updatePatient, so both write the same eight columns with the same
     * names.
     */
    private ContentValues patientValues(AppUserManager user) {
        ContentValues values = new ContentValues();
        values.put("id", user.getUserId());
        values.put("name", user.getUserName());
        values.put("phone", user.getUserPHno());
        values.put("gender", user.getUserGender());
        values.put("email", user.getUserEmail());
        values.put("blood_type", user.getBloodType());
        values.put("bday", user.getUserBday());
        values.put("token", user.getToken());
        return values;
    }

    public void addPatient(AppUserManager user) {
        getWritableDatabase().insert("patient", null, patientValues(user));
    }

    public List<AppUserManager> getUserData() {
        List<AppUserManager> users = new ArrayList<>();
        // The column order here has to match the getInt and getString indexes and the
        // AppUserManager constructor order; change all three together.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, name, phone, gender, email, blood_type, bday, token FROM patient", null);
        while (cursor.moveToNext()) {
            users.add(new AppUserManager(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7)));
        }
        cursor.close();
        return users;
    }

    /**
     * The table holds the one logged-in patient, so the row is replaced whole, id included.
     */
    public int updatePatient(AppUserManager user) {
        // With no where clause, every row is overwritten; it returns how many changed, which is 0
        // on an empty table, where nothing is inserted.
        return getWritableDatabase().update("patient", patientValues(user), null, null);
    }

    public int deletePatient(AppUserManager user) {
        return getWritableDatabase().delete("patient", "id = ?", new String[]{"" + user.getUserId()});
    }

    /**
     * Nothing is deduplicated, so each call adds another row for the same app origin.
     */
    public void addMenu(AppDocServiceManager menu) {
        ContentValues values = new ContentValues();
        values.put("app_origin", menu.getAppOrigin());
        values.put("menu_item", menu.getMenuItem());
        getWritableDatabase().insert("menu", null, values);
    }

    public List<AppDocServiceManager> getMenuItem(String appOrigin) {
        List<AppDocServiceManager> menus = new ArrayList<>();
        // Only rows saved under the given app origin come back; rows saved for other interface ids
        // are skipped.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT app_origin, menu_item FROM menu WHERE app_origin = ?", new String[]{appOrigin});
        while (cursor.moveToNext()) {
            menus.add(new AppDocServiceManager(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return menus;
    }

    public void addDoctor(AppDoctorManager doctor) {
        ContentValues values = new ContentValues();
        values.put("id", doctor.getDocId());
        values.put("name", doctor.getDocName());
        values.put("phone", doctor.getDocPhone());
        values.put("gender", doctor.getDocGender());
        values.put("email", doctor.getDocEmail());
        values.put("exp", doctor.getDocExp());
        values.put("languages", doctor.getDocLanguages());
        getWritableDatabase().insert("doctor", null, values);
    }

    /**
     * The list is raw, but each element is an AppDoctorManager built in column order.
     */
    public List getDoctorData() {
        List<AppDoctorManager> doctors = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, name, phone, gender, email, exp, languages FROM doctor", null);
        while (cursor.moveToNext()) {
            doctors.add(new AppDoctorManager(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6)));
        }
        cursor.close();
        return doctors;
    }

    /**
     * where is pasted into the SQL text, so callers pass fixed clauses with ? placeholders and
     * give one value in args for each placeholder.
     */
    private List<AppDocServiceManager> getServices(String where, String[] args) {
        List<AppDocServiceManager> services = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT product_id, service_id, saas_id, name, address, price, doctor_id "
                + "FROM service WHERE " + where, args);
        while (cursor.moveToNext()) {
            services.add(new AppDocServiceManager(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
        }
        cursor.close();
        return services;
    }

    public List<AppDocServiceManager> getServiceDetail(String serviceName, String doctorId) {
        return getServices("name = ? AND doctor_id = ?", new String[]{serviceName, doctorId});
    }

    public List<AppDocServiceManager> getDocService(String doctorId) {
        return getServices("doctor_id = ?", new String[]{doctorId});
    }

    /**
     * Replaces the row of the same service name and doctor, so a changed price is stored.
     */
    public void addService(AppDocServiceManager service) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first keeps at most one row per name and doctor: adding "Consult" for doctor
        // "5" at "300" and then at "400" leaves one row priced "400".
        db.delete("service", "name = ? AND doctor_id = ?", new String[]{service.getServiceName(), service.getDoctorId()});
        ContentValues values = new ContentValues();
        values.put("product_id", service.getProductId());
        values.put("service_id", service.getServiceId());
        values.put("saas_id", service.getInternalSaasId());
        values.put("name", service.getServiceName());
        values.put("address", service.getServiceAddress());
        values.put("price", service.getServicePrice());
        values.put("doctor_id", service.getDoctorId());
        db.insert("service", null, values);
    }

    /**
     * Matches on name alone, so it removes that service for every doctor.
     */
    public void deleteService(String serviceName) {
        getWritableDatabase().delete("service", "name = ?", new String[]{serviceName});
    }
}
