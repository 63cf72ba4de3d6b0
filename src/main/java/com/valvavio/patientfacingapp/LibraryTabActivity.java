package com.valvavio.patientfacingapp;

import android.support.v4.app.Fragment;

public class LibraryTabActivity extends Fragment {
}
