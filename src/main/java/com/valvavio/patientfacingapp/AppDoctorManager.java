/*
 * Holds one doctor row from AppDatabaseManager and cannot be changed once built. The constructor's
 * parameter order matches the column order of the doctor SELECT, and addDoctor writes each field
 * back through its getter. docId and docGender go into INTEGER columns; the other fields are text.
 */
package com.valvavio.patientfacingapp;

/**
 * The app's doctor as stored in the local database.
 */
public class AppDoctorManager {

    private int docId;
    private String docName;
    private String docPhone;
    private int docGender;
    private String docEmail;
    private String docExp;
    private String docLanguages;

    public AppDoctorManager(int docId, String docName, String docPhone, int docGender, String docEmail,
                            String docExp, String docLanguages) {
        this.docId = docId;
        this.docName = docName;
        this.docPhone = docPhone;
        this.docGender = docGender;
        this.docEmail = docEmail;
        this.docExp = docExp;
        this.docLanguages = docLanguages;
    }

    public int getDocId() { return docId; }
    public String getDocName() { return docName; }
    public String getDocPhone() { return docPhone; }
    public int getDocGender() { return docGender; }
    public String getDocEmail() { return docEmail; }
    public String getDocExp() { return docExp; }
    public String getDocLanguages() { return docLanguages; }
}
