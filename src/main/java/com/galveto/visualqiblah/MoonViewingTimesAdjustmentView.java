/*
 * Card that lets the user scrub to a moment between sunset and moonset and see the moon visibility
 * figures for it. A seek bar counts seconds from whichever of the two set times comes first. Every
 * progress change rebuilds currentTime, asks AstroResult to calculate for that instant, and pushes
 * the results into the text views and an OpenGL sky renderer. Callers must supply the AstroResult
 * through setYallop and the set times through setSunMoonTimes before calling setBestTime, because
 * setBestTime sizes the bar from those times and triggers a calculation. The best-time checkbox
 * pins the bar to the best-time offset and disables it.
 */
package com.galveto.visualqiblah;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galveto.visualqiblah.render.QiblahRenderer;
import com.galveto.visualqiblah.utils.AngleFormatter;

import java.util.GregorianCalendar;

public class MoonViewingTimesAdjustmentView extends CardView {
    private TextView widthView, ageView, azimuthView, altitudeView, resultView, elongationView;
    private TextView lagView;
    private TextView moonViewingDateView;
    private TextView firstBodySetTitleView;
    private TextView firstBodySetTimeView;
    private TextView secondBodySetTitleView;
    private TextView secondBodySetTimeView;
    private TextView moonViewingTimeView;
    private ImageView resultImageView;
    private AppCompatSeekBar timeSeekBar;
    private CheckBox useBestTimeCheckBox;
    private Context context;
    private AstroResult astroResult;
    /**
     * The view owns these calendars; the setters copy milliseconds into them, so later changes to
     * a caller's calendar do not leak in.
     */
    private GregorianCalendar newMoonTime = new GregorianCalendar();
    private GregorianCalendar sunSetTime = new GregorianCalendar();
    private GregorianCalendar moonSetTime = new GregorianCalendar();
    private GregorianCalendar bestTime = new GregorianCalendar();
    private GregorianCalendar currentTime = new GregorianCalendar();
    private FrameLayout container;
    private View contentView;
    private QiblahRenderer skyRenderer;
    /**
     * Seconds from the earlier set time to bestTime, computed in applyBestTime and used as the
     * position the bar is reset to.
     */
    private int bestTimeOffset;

    public MoonViewingTimesAdjustmentView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Only this constructor builds the child views and listeners; inflation from XML goes through
     * it.
     */
    public MoonViewingTimesAdjustmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }
    private void initViews(final Context context) {
        contentView = inflate(context, R.layout.view_moon_viewing_times_adjustment, this);
        // Looked up before addRendererView, which adds the GL surface only when container is
        // non-null.
        container = (FrameLayout) findViewById(R.id.container);
        skyRenderer = new QiblahRenderer(context, QiblahRenderer.ViewMode.SUN_MOON_CAMERA);
        skyRenderer.setScale(1);
        // addRendererView() always called after declaring a QiblahRenderer
        addRendererView();
        moonViewingDateView = (TextView) findViewById(R.id.tvMoonViewingDate);
        useBestTimeCheckBox = (CheckBox) findViewById(R.id.chkUseBestTime);
        useBestTimeCheckBox.setOnClickListener(view1 -> onBestTimeClicked(view1));
        firstBodySetTitleView = (TextView) findViewById(R.id.tvFirstBodySetTitle);
        firstBodySetTimeView = (TextView) findViewById(R.id.tvFirstBodySetTime);
        secondBodySetTitleView = (TextView) findViewById(R.id.tvSecondBodySetTitle);
        secondBodySetTimeView = (TextView) findViewById(R.id.tvSecondBodySetTime);
        moonViewingTimeView = (TextView) findViewById(R.id.tvAMoonViewingTime);
        timeSeekBar = (AppCompatSeekBar) findViewById(R.id.seekBarMoonViewingTime);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for programmatic setProgress alike, since fromUser is
                // not checked. Example: sunset 18:00:00, moonset 18:40:00 and progress 600 give
                // currentTime 18:10:00; if the moon sets first, moonset is the base instead.
                lastProgress = progress;
                if (moonSetTime.after(sunSetTime)) {
                    currentTime.setTimeInMillis(sunSetTime.getTimeInMillis() + (lastProgress * 1000));
                } else {
                    currentTime.setTimeInMillis(moonSetTime.getTimeInMillis() + (lastProgress * 1000));
                }
                moonViewingTimeView.setText(DateFormatter.formatDateTime(context, currentTime, true, true, false, false, false));
                updateAstroValues();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });
        resultImageView = (ImageView) findViewById(R.id.imgResult);
        lagView = (TextView) findViewById(R.id.tvLag);
        elongationView = (TextView) findViewById(R.id.tvElongation);
        ageView = (TextView) findViewById(R.id.tvAge);
        widthView = (TextView) findViewById(R.id.tvWidth);
        altitudeView = (TextView) findViewById(R.id.tvAltitude);
        azimuthView = (TextView) findViewById(R.id.tvAzimuth);
        resultView = (TextView) findViewById(R.id.tvResult);
        // Made focusable so that requestChildFocus in requestContentFocus has a focusable target.
        contentView.setFocusable(true);
    }
    private void onBestTimeClicked(View view) {
        // Checking snaps the bar back to the best-time offset and locks it; unchecking only
        // unlocks it and leaves the current time where it is.
        boolean checked = ((CheckBox) view).isChecked();
        if (checked) {
            resetSeekBarProgress();
            timeSeekBar.setEnabled(false);
        } else {
            timeSeekBar.setEnabled(true);
        }
    }
    private void applyBestTime() {
        // setChecked does not fire the click listener, so the bar is reset and disabled explicitly
        // below.
        useBestTimeCheckBox.setChecked(true);
        int seekBarMax;
        // The seek bar counts seconds from the earlier of sunset and moonset
        if (moonSetTime.after(sunSetTime)) {
            // Example: sunset 18:00, moonset 18:40 and best time 18:16 give seekBarMax 2400 and
            // bestTimeOffset 960; dividing by 1000 and casting to int drops any leftover
            // milliseconds.
            seekBarMax = (int) ((double) (moonSetTime.getTimeInMillis() - sunSetTime.getTimeInMillis()) / 1000);
            bestTimeOffset = (int) ((double) (bestTime.getTimeInMillis() - sunSetTime.getTimeInMillis()) / 1000);
        } else {
            seekBarMax = (int) ((double) (sunSetTime.getTimeInMillis() - moonSetTime.getTimeInMillis()) / 1000);
            bestTimeOffset = (int) ((double) (bestTime.getTimeInMillis() - moonSetTime.getTimeInMillis()) / 1000);
        }
        // The max is set before the progress because ProgressBar clamps progress to its current
        // max, so a smaller old max would cut the offset.
        timeSeekBar.setMax(seekBarMax);
        resetSeekBarProgress();
        timeSeekBar.setEnabled(false);
    }
    private void resetSeekBarProgress() {
        // The listener fires when the value changes, which updates currentTime and the astro
        // values. An unchanged value fires nothing, so the values are updated here.
        if (timeSeekBar.getProgress() == bestTimeOffset) updateAstroValues();
        timeSeekBar.setProgress(bestTimeOffset);
    }
    private void updateAstroValues() {
        // Recomputes everything for currentTime: the text fields first, then the renderer's view
        // direction, sun and moon positions and sky position, each narrowed from double to float.
        astroResult.calculate(context, currentTime);
        setElongation(astroResult.elongation);
        setAge(astroResult.age);
        setWidth(astroResult.width);
        setAltitude(astroResult.altitude);
        setAzimuth(astroResult.azimuth);
        setResult(astroResult.description);
        skyRenderer.setViewDirection((float) astroResult.sun.viewAzimuth, (float) astroResult.sun.viewAltitude);
        skyRenderer.setSunPosition((float) astroResult.sun.azimuth, (float) astroResult.sun.altitude, (float) astroResult.sun.apparentAzimuth, (float) astroResult.sun.apparentAltitude);
        skyRenderer.setMoonPosition((float) astroResult.moon.azimuth, (float) astroResult.moon.altitude, (float) astroResult.moon.illumination, (float) astroResult.moon.phaseAngle, (float) astroResult.moon.positionAngle);
        skyRenderer.setSunSkyPosition((float) astroResult.sun.skyPosition);
        // The moon is hidden unless currentTime lies strictly between the sun's visibilityStart
        // and visibilityEnd; a time equal to either bound counts as not visible.
        boolean todayMoonNotVisible = !currentTime.after(astroResult.sun.visibilityStart) || !currentTime.before(astroResult.sun.visibilityEnd);
        skyRenderer.setMoonHidden(todayMoonNotVisible);
    }
    private void addRendererView() {
        // OpenGL ES 2.0 surface with an 8-bit alpha channel, a 16-bit depth buffer and a
        // translucent holder, so transparent pixels let whatever is behind the surface show
        // through.
        GLSurfaceView glView = new GLSurfaceView(context);
        glView.setEGLContextClientVersion(2);
        glView.setZOrderMediaOverlay(true);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glView.setRenderer(skyRenderer);
        glView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        if (container != null){
            container.addView(glView);
        }
    }
    public void requestContentFocus() {
        contentView.getParent().requestChildFocus(contentView, contentView);
    }
    /** Brings the card into view in the scrolling parent. */
    public void highlight() {
        requestContentFocus();
    }
    public void setSunMoonTimes(GregorianCalendar sunSetTime, GregorianCalendar moonSetTime) {
        // Copies both instants, then labels them in the order they occur; equal times take the
        // else branch and show sunset first. Example: moonset 17:50 and sunset 18:05 put moonset
        // in the first row.
        this.sunSetTime.setTimeInMillis(sunSetTime.getTimeInMillis());
        this.moonSetTime.setTimeInMillis(moonSetTime.getTimeInMillis());
        if (this.moonSetTime.before(this.sunSetTime)) {
            firstBodySetTitleView.setText(context.getString(R.string.moon_set));
            firstBodySetTimeView.setText(DateFormatter.formatDateTime(context, moonSetTime, true, false, true, false, false));

            secondBodySetTitleView.setText(context.getString(R.string.sun_set));
            secondBodySetTimeView.setText(DateFormatter.formatDateTime(context, sunSetTime, true, false, true, false, false));
        } else {
            firstBodySetTitleView.setText(context.getString(R.string.sun_set));
            firstBodySetTimeView.setText(DateFormatter.formatDateTime(context, sunSetTime, true, false, true, false, false));

            secondBodySetTitleView.setText(context.getString(R.string.moon_set));
            secondBodySetTimeView.setText(DateFormatter.formatDateTime(context, moonSetTime, true, false, true, false, false));
        }
    }
    public void setAge(double age) {
        ageView.setText(String.format(context.getString(R.string.age_in_hours), AngleFormatter.formatDecimal(age)));
    }
    public void setAltitude(double altitude) {
        altitudeView.setText(String.format(context.getString(R.string.altitude), AngleFormatter.formatAngle(context, altitude)));
    }
    public void setAzimuth(double azimuth) {
        azimuthView.setText(String.format(context.getString(R.string.azimuth), AngleFormatter.formatAngle(context, azimuth)));
    }
    public void setBestTime(GregorianCalendar bestTime) {
        // Needs astroResult and both set times already in place, since applyBestTime sizes the bar
        // from those times and its progress reset runs a calculation.
        this.bestTime.setTimeInMillis(bestTime.getTimeInMillis());
        currentTime.setTimeInMillis(bestTime.getTimeInMillis());
        moonViewingTimeView.setText(DateFormatter.formatTime(context, currentTime, true, false));
        applyBestTime();
    }
    public void setElongation(double elongation) {
        elongationView.setText(String.format("%s%s%s", context.getString(R.string.elongation), " ", AngleFormatter.formatAngle(context, elongation)));
    }
    public void setImage(int resource) {
        resultImageView.setImageDrawable(ContextCompat.getDrawable(context, resource));
    }
    public void setLag(double lag) {
        // A negative lag means the moon sets before the sun, so the other message is used with the
        // absolute value; zero counts as remaining after sunset. Example: lag -12 puts 12 into the
        // before-sunset message.
        if (lag >= 0) {
            lagView.setText(String.format(context.getString(R.string.moon_remains_x_minutes_after_sunset), AngleFormatter.formatDecimal(lag)));
        } else {
            lagView.setText(String.format(context.getString(R.string.moon_sets_x_minutes_before_sunset), AngleFormatter.formatDecimal(Math.abs(lag))));
        }
    }
    public void setMoonViewingDate(GregorianCalendar moonViewingDate) {
        moonViewingDateView.setText(DateFormatter.formatDateTime(context, moonViewingDate, false, false, true, true, true));
    }
    public void setNewMoon(GregorianCalendar newMoon) {
        newMoonTime.setTimeInMillis(newMoon.getTimeInMillis());
    }
    public void setResult(String result) {
        resultView.setText(result);
    }
    public void setWidth(double width) {
        widthView.setText(String.format("%s%s%s", context.getString(R.string.width), " ", AngleFormatter.formatSmallAngle(width)));
    }
    public void setYallop(AstroResult yallopResult) {
        // Kept by reference; updateAstroValues calls calculate on it and then reads its fields, so
        // it must be set before any time change.
        this.astroResult = yallopResult;
    }
}
