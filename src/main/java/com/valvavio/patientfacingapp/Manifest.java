package com.valvavio.patientfacingapp;

public final class Manifest {
    /**
     * Referenced as Manifest.permission.C2D_MESSAGE; holds the literal permission name string.
     */
    public static final class permission {
        /**
         * Permission Permission to send/recieve push notifications from Google
         */
        public static final String C2D_MESSAGE="com.example.patientapp.permission.C2D_MESSAGE";
    }
}
