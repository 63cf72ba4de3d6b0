/*
 * Holds one patient row from AppDatabaseManager and cannot be changed once built. The
 * constructor's parameter order matches the column order in getUserData's SELECT. patientValues
 * writes all eight fields back through the getters, token included. userId and userGender go into
 * INTEGER columns; the other fields are text.
 */
package com.valvavio.patientfacingapp;

/**
 * The logged-in patient as stored in the local database.
 */
public class AppUserManager {

    private int userId;
    private String userName;
    private String userPHno;
    private int userGender;
    private String userEmail;
    private String bloodType;
    private String userBday;
    private String token;

    public AppUserManager(int userId, String userName, String userPHno, int userGender, String userEmail,
                          String bloodType, String userBday, String token) {
        this.userId = userId;
        this.userName = userName;
        this.userPHno = userPHno;
        this.userGender = userGender;
        this.userEmail = userEmail;
        this.bloodType = bloodType;
        this.userBday = userBday;
        this.token = token;
    }

    public int getUserId() { return userId; }
    public String getUserName() { return userName; }
    public String getUserPHno() { return userPHno; }
    public int getUserGender() { return userGender; }
    public String getUserEmail() { return userEmail; }
    public String getBloodType() { return bloodType; }
    public String getUserBday() { return userBday; }
    public String getToken() { return token; }
}
