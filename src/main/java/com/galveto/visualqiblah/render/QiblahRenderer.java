package com.galveto.visualqiblah.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The sky view's renderer for the 3D qiblah, moon and viewing-card screens. It keeps the state the
 * screens give it (set on the UI thread, read on the GL thread: each value is an array swapped in
 * whole) and clears each frame in a day or night colour, translucent over a camera preview; it
 * draws no scene. Angles are degrees, azimuths from true north.
 */
public class QiblahRenderer implements GLSurfaceView.Renderer {
    public enum ViewMode {VIEW3D, VIEW3D_WITH_CAMERA, PHOTOSPEHERIC, MOON, SUN_MOON_CAMERA}

    private final Map<String, float[]> state = new ConcurrentHashMap<>();
    private volatile ViewMode viewMode;
    private volatile boolean night, moonHidden;
    private float touchX;

    public QiblahRenderer(Context context, ViewMode viewMode) {
        this.viewMode = viewMode;
        put("headingOffset", 0);
    }

    private void put(String key, float... values) {
        state.put(key, values);
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    /** On: the photosphere mode; off leaves it for the plain 3D view. */
    public void setPhotosphereEnabled(boolean enabled) {
        if (enabled) viewMode = ViewMode.PHOTOSPEHERIC;
        else if (viewMode == ViewMode.PHOTOSPEHERIC) viewMode = ViewMode.VIEW3D;
    }

    public void setNight(boolean night) {
        this.night = night;
    }

    public void setMoonHidden(boolean hidden) {
        moonHidden = hidden;
    }

    public void setOrientation(float yaw, float pitch, float roll) {
        put("orientation", yaw, pitch, roll);
    }

    public void setRotationVector(float[] rotationVector) {
        put("rotationVector", rotationVector.clone());
    }

    /** Distance in the user's unit; declination of the compass from true north. */
    public void setQiblah(float bearing, float distance, float declination) {
        put("qiblah", bearing, distance, declination);
    }

    public void setSunPath(float declination, float latitude) {
        put("sunPath", declination, latitude);
    }

    public void setSun(float azimuth, float altitude, float riseAzimuth, float setAzimuth) {
        put("sun", azimuth, altitude, riseAzimuth, setAzimuth);
    }

    /** The viewing card's sun: its position and its apparent (refracted) position. */
    public void setSunPosition(float azimuth, float altitude, float apparentAzimuth, float apparentAltitude) {
        put("sunApparent", azimuth, altitude, apparentAzimuth, apparentAltitude);
    }

    public void setSunSkyPosition(float position) {
        put("sunSky", position);
    }

    public void setMoonPosition(float azimuth, float altitude, float illumination, float phase, float angle) {
        put("moon", azimuth, altitude, illumination, phase, angle);
    }

    /** The Moon tab's moon: topocentric altitude, distance (km), position angle and its turn on screen. */
    public void setMoon(float azimuth, float altitude, float distance, float positionAngle, float rotation) {
        put("moonTopo", azimuth, altitude, distance, positionAngle, rotation);
    }

    /** The observer's height in metres. */
    public void setAltitude(float altitude) {
        put("altitude", altitude);
    }

    public void setViewDirection(float azimuth, float altitude) {
        put("viewDirection", azimuth, altitude);
    }

    public void setHeadingOffset(float degrees) {
        put("headingOffset", degrees);
    }

    public void setScale(float scale) {
        put("scale", scale);
    }

    public void setImsakPosition(float azimuth, float altitude) { put("imsak", azimuth, altitude); }
    public void setFajrPosition(float azimuth, float altitude) { put("fajr", azimuth, altitude); }
    public void setSunrisePosition(float azimuth, float altitude) { put("sunrise", azimuth, altitude); }
    public void setZuhrPosition(float azimuth, float altitude) { put("zuhr", azimuth, altitude); }
    public void setAsrPosition(float azimuth, float altitude) { put("asr", azimuth, altitude); }
    public void setSunsetPosition(float azimuth, float altitude) { put("sunset", azimuth, altitude); }
    public void setMaghribPosition(float azimuth, float altitude) { put("maghrib", azimuth, altitude); }
    public void setIshaPosition(float azimuth, float altitude) { put("isha", azimuth, altitude); }

    public void setKaabaScale(float scale) { put("kaabaScale", scale); }
    public void setSunScale(float scale) { put("sunScale", scale); }
    public void setMoonScale(float scale) { put("moonScale", scale); }
    public void setImsakScale(float scale) { put("imsakScale", scale); }
    public void setFajrScale(float scale) { put("fajrScale", scale); }
    public void setSunriseScale(float scale) { put("sunriseScale", scale); }
    public void setZuhrScale(float scale) { put("zuhrScale", scale); }
    public void setAsrScale(float scale) { put("asrScale", scale); }
    public void setMaghribScale(float scale) { put("maghribScale", scale); }
    public void setIshaScale(float scale) { put("ishaScale", scale); }

    public void setFajrAlpha(float alpha) { put("fajrAlpha", alpha); }
    public void setSunriseAlpha(float alpha) { put("sunriseAlpha", alpha); }
    public void setZuhrAlpha(float alpha) { put("zuhrAlpha", alpha); }
    public void setAsrAlpha(float alpha) { put("asrAlpha", alpha); }
    public void setSunsetAlpha(float alpha) { put("sunsetAlpha", alpha); }
    public void setMaghribAlpha(float alpha) { put("maghribAlpha", alpha); }
    public void setIshaAlpha(float alpha) { put("ishaAlpha", alpha); }

    /** A horizontal drag turns the view: 0.2° per pixel, kept as the heading offset. */
    public boolean handleTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
            put("headingOffset", (state.get("headingOffset")[0] + (touchX - event.getX()) * 0.2f + 360) % 360);
        touchX = event.getX();
        return true;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        float alpha = viewMode == ViewMode.VIEW3D_WITH_CAMERA ? 0.3f : 1f;
        if (night) GLES20.glClearColor(0.02f * alpha, 0.03f * alpha, 0.1f * alpha, alpha);
        else GLES20.glClearColor(0.53f * alpha, 0.81f * alpha, 0.92f * alpha, alpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }
}
