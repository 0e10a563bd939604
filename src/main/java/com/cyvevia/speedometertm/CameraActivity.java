/*
 * Shows a full-screen live camera preview with a back button. The camera is opened in onResume and
 * released in onPause, while the drawing surface arrives separately through the SurfaceHolder
 * callbacks. Both paths call startPreview, so the preview begins once both the camera and the
 * surface exist, whichever comes second.
 */
package com.cyvevia.speedometertm;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /**
     * Held only between onResume and onPause; it is null at other times.
     */
    private Camera camera;
    /**
     * Set while the preview surface exists and cleared when it is destroyed, so startPreview never
     * binds a surface that is gone.
     */
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        SurfaceView preview = findViewById(R.id.cameraPreview);
        // Registers this activity for surface events; the holder is only known once surfaceCreated
        // fires, which may be before or after onResume.
        preview.getHolder().addCallback(this);
        findViewById(R.id.btnBack).setOnClickListener(view -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            // Releasing in onPause frees the camera for other apps; the null assignment lets
            // startPreview and a later onPause skip it.
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        // Runs only once both halves are ready; the other caller starts the preview when the
        // missing one appears.
        if (camera == null || holder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        // Covers the case where the camera was opened before the surface existed.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }
}
