package com.valvavio.patientfacingapp;

import android.support.v7.app.AppCompatActivity;

public class MedicineOrderActivity extends AppCompatActivity {

    public void cancelOrder(String orderId) {
    }

    public void getOrderDetail(String orderId) {
    }
}
