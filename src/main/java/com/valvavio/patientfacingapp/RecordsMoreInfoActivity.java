package com.valvavio.patientfacingapp;

import android.support.v7.app.AppCompatActivity;

public class RecordsMoreInfoActivity extends AppCompatActivity {
}
