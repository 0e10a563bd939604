/*
 * Asks for fine and coarse location at launch and again on each tap of the allow button. When the
 * result comes back, it checks the actual permission state rather than the result arrays. Once
 * both are held, it opens MainActivity and finishes itself. If either is denied, the screen simply
 * stays up.
 */
package com.cyvevia.speedometertm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsActivity extends AppCompatActivity {
    /**
     * Request code that ties the permission result back to this request.
     */
    private static final int REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        findViewById(R.id.btnAllow).setOnClickListener(view -> requestLocation());
        requestLocation();
    }

    private void requestLocation() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the live permission state instead of grantResults, so a grant made in any earlier
        // request also counts.
        if (requestCode == REQUEST_LOCATION
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes this screen from the back stack, so Back from MainActivity does
            // not return here.
            finish();
        }
    }
}
