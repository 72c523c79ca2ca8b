/*
 * Ties a camera's preview to this view's surface, whichever is ready last: setCamera starts the
 * preview at once if the surface is already valid, otherwise surfaceCreated starts it later.
 * Destroying the surface stops the preview, and a later surfaceCreated starts it again for the
 * same camera.
 */
package com.galveto.visualqiblah.render;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** Shows a camera's preview: setCamera(camera) starts it (now or once the surface exists), setCamera(null) stops it. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        // Stops the old camera's preview first, so passing null stops it without starting another.
        if (this.camera != null) this.camera.stopPreview();
        this.camera = camera;
        if (camera != null && getHolder().getSurface().isValid()) startPreview();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            // A failure is only logged; the preview stays blank.
            Log.e("CameraPreview", "Cannot start the camera preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) camera.stopPreview();
    }
}
