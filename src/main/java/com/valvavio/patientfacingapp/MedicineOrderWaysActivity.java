/*
 * Shows the first step of medicine ordering as four tiles. Upload, Existing and Repeat each open
 * MedicineOrderSelectedWayActivity, differing only in the "Mode" extra they pass ("Upload",
 * "Existing" or "Repeat"). The fourth tile has a click handler that does nothing. This screen
 * stays on the back stack under the next step, and both the up arrow and Back simply finish it.
 */
package com.valvavio.patientfacingapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

public class MedicineOrderWaysActivity extends AppCompatActivity {
    private RelativeLayout upload, existing, repeat, hiw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_order_ways);
        getSupportActionBar().setTitle("Step 1: Prescription");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
        upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        upload = findViewById(R.id.medOrderWayUploadLayout);
        existing = findViewById(R.id.medOrderWayExistingLayout);
        repeat = findViewById(R.id.medOrderWayRepeatLayout);
        hiw = findViewById(R.id.medOrderWayHiwLayout);

        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MedicineOrderWaysActivity.this, MedicineOrderSelectedWayActivity.class);
                // The receiving activity reads this exact "Mode" string, so these three values
                // must match what it checks for.
                intent.putExtra("Mode", "Upload");
                startActivity(intent);
            }
        });

        existing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MedicineOrderWaysActivity.this, MedicineOrderSelectedWayActivity.class);
                intent.putExtra("Mode", "Existing");
                startActivity(intent);
            }
        });

        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MedicineOrderWaysActivity.this, MedicineOrderSelectedWayActivity.class);
                intent.putExtra("Mode", "Repeat");
                startActivity(intent);
            }
        });

        // This tile's click handler is empty, so tapping it has no effect.
        hiw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * The home or up item closes the screen, and every other menu item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
