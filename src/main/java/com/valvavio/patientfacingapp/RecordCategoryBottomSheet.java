package com.valvavio.patientfacingapp;

import android.support.design.widget.BottomSheetDialogFragment;

public class RecordCategoryBottomSheet extends BottomSheetDialogFragment {
}
