/*
 * Draws an animated indicator over the view's image, all centred: a translucent disk with a
 * stroked ring, a ripple ring, a growing accent fill, the image as an icon, and two lines of text.
 * setSuccess chooses which animators run. Turning success on plays overshoot, circle and check one
 * after another. Turning it off plays a reset chosen from flags that those animators' listeners
 * keep. Each animator's update method writes shared radius, size and alpha fields and calls
 * invalidate; onDraw reads them, and draw flags set by the listeners decide which layers appear.
 * onSizeChanged must run before drawing, because it derives every radius and size from the view
 * size.
 */
package com.galveto.visualqiblah;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.galveto.visualqiblah.utils.AngleFormatter;

public class SuccessIndicatorView extends android.support.v7.widget.AppCompatImageView {
    /**
     * getScaleType reports this value whatever the base view holds, and setScaleType accepts no
     * other value.
     */
    private static final ScaleType DEFAULT_SCALE_TYPE = ImageView.ScaleType.CENTER_CROP;
    /**
     * Each paint takes one color from these constants, and the animations change only alpha after
     * that.
     */
    private static final int ACCENT_COLOR = Color.parseColor("#36B4DD");
    private static final int CIRCLE_COLOR = Color.parseColor("#FFFFFF");
    private static final int DESCRIPTION_COLOR = Color.parseColor("#FFFFFF");
    private static final int STROKE_COLOR = Color.parseColor("#FFFFFF");
    private static final int SUCCESS_COLOR = Color.parseColor("#11FF11");
    private static final int TITLE_COLOR = Color.parseColor("#FFFFFF");

    private Paint accentPaint;
    /**
     * This is not a time but the upper end of each animator's value range, so value /
     * animationDuration gives the stage fraction; a value of 500 gives 0.5.
     */
    private int animationDuration;
    /**
     * Every update method writes these two fields as shared scratch, and the overshoot stage can
     * push the fraction above 1.
     */
    private int animatedValue;
    private float animatedFraction;

    /**
     * Plays overshoot, circle and check in sequence, and is rebuilt on each switch to success.
     */
    private AnimatorSet successAnimatorSet;
    /**
     * Holds whichever reset setSuccess chose last; until then it is an empty set.
     */
    private AnimatorSet resetAnimatorSet;

    private ValueAnimator overshootAnimator;
    /**
     * setSuccess reads this flag to choose collapse as the reset while the first stage plays.
     */
    private boolean overshootRunning = false;
    private boolean overshootDone = false;
    private ValueAnimator collapseAnimator;
    private boolean collapseRunning = false;
    private boolean collapseDone = true;

    private ValueAnimator circleAnimator;
    /**
     * While this is true, turning success off resets with collapse and ripple together.
     */
    private boolean circleRunning = false;
    private boolean circleDone = false;
    private ValueAnimator rippleAnimator;
    private boolean rippleRunning = false;
    private boolean rippleDone = true;

    private ValueAnimator fadeAnimator;
    private boolean fadeRunning = false;
    private boolean fadeDone = true;
    private ValueAnimator checkAnimator;
    private boolean checkRunning = false;
    private boolean checkDone = true;
    private boolean iconRunning = false;
    private boolean iconDone = true;
    private boolean textRunning = false;
    private boolean textDone = true;

    /**
     * The check animator's listener sets this true while that stage plays, and setSuccess then
     * resets with fade.
     */
    private boolean resetRunning = false;
    private boolean resetDone = true;
    private boolean shrinkRunning = false;
    private boolean shrinkDone = true;
    /**
     * Set when check ends and cleared when overshoot starts or check is cancelled, so fade is
     * still chosen after the whole success sequence has finished.
     */
    private boolean resetPending = false;

    /**
     * Paint.setAlpha takes values from 0 to 255, so this is full opacity.
     */
    private int maxAlpha;

    /**
     * The resting alpha of the disk fill is 60 of 255; circleCurrentAlpha animates between 0 and
     * this value.
     */
    private int circleAlpha;
    private int circleCurrentAlpha;
    private int strokeAlpha;
    private int rippleAlpha;

    /**
     * Starts at 0, so icon, fill and text stay invisible until check fades them in.
     */
    private int iconAlpha;
    private int bitmapAlpha;
    /**
     * Alpha the fill disk is set back to when check or fade starts.
     */
    private int rippleMaxAlpha;
    private int fillAlpha;

    /**
     * onDraw reads these layer switches and only the animator listeners toggle them; at rest only
     * the disk and ring are drawn.
     */
    private boolean drawCircles;
    private boolean drawRipple;
    private boolean drawFill;
    private boolean drawText;
    private boolean drawBitmap;

    private Drawable drawable;
    private Paint bitmapPaint;
    private Bitmap iconBitmap;
    private Rect bitmapDstRect;
    private Rect bitmapSrcRect;

    private Paint titlePaint;
    private Paint descriptionPaint;
    private String title;
    private String description;

    private Paint circlePaint;
    private Paint strokePaint;
    private float strokeWidth;
    private Paint ripplePaint;
    private Paint fillPaint;

    private float progress;
    /**
     * One twentieth of the view width in pixels; every radius and icon size is a multiple of it.
     */
    private int unit;
    private PointF center;
    private int width;

    /**
     * Disk and ring radius at rest. Overshoot adds radiusStep, collapse and fade remove it, and
     * outerRadius is the sum.
     */
    private int baseRadius;
    private int radiusStep;
    private int currentRadius;
    private int outerRadius;

    /**
     * The ripple ring grows from rippleBaseRadius to rippleEndRadius during circle and shrinks
     * back during ripple.
     */
    private int rippleRadius;
    private int rippleBaseRadius;
    private int rippleStep;
    private int rippleEndRadius;

    /**
     * These are half side lengths of the icon square, not full sizes. Check grows the square by
     * iconGrowth to iconMaxSize, and fade shrinks it back.
     */
    private int iconBaseSize;
    private int iconHalfSize;
    private int iconGrowth;
    private int iconMaxSize;

    private boolean success;

    /**
     * Half the view diagonal, so the fill disk, centred in the view, reaches the corners when
     * check ends.
     */
    private int maxRadius;
    private int rippleStartRadius;
    private int fillRadius;

    public SuccessIndicatorView(Context context) {
        this(context, null);
    }

    public SuccessIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets the defaults before init, which copies circleAlpha into the disk paint; radii stay 0
     * until onSizeChanged.
     */
    public SuccessIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.progress = 0.0f;
        this.success = false;

        this.drawCircles = true;
        this.drawRipple = false;
        this.drawFill = false;
        this.drawText = false;
        this.drawBitmap = false;

        this.circlePaint = new Paint();
        this.bitmapPaint = new Paint();
        this.strokePaint = new Paint();
        this.ripplePaint = new Paint();
        this.fillPaint = new Paint();
        this.titlePaint = new Paint();
        this.descriptionPaint = new Paint();
        this.accentPaint = new Paint();

        this.animationDuration = 1000;
        this.animatedValue = 0;
        this.animatedFraction = 0;

        this.overshootRunning = false;
        this.overshootDone = false;
        this.collapseRunning = false;
        this.collapseDone = true;

        this.circleRunning = false;
        this.circleDone = false;
        this.rippleRunning = false;
        this.rippleDone = true;

        this.fadeRunning = false;
        this.fadeDone = true;
        this.checkRunning = false;
        this.checkDone = true;

        this.iconRunning = false;
        this.iconDone = true;
        this.textRunning = false;
        this.textDone = true;

        this.resetRunning = false;
        this.resetDone = true;
        this.shrinkRunning = false;
        this.shrinkDone = true;

        this.resetPending = false;

        this.maxAlpha = 255;

        this.circleAlpha = 60;
        this.circleCurrentAlpha = this.circleAlpha;
        this.strokeAlpha = 255;
        this.rippleAlpha = 255;

        this.iconAlpha = 0;
        this.bitmapAlpha = this.iconAlpha;
        this.rippleMaxAlpha = 255;
        this.fillAlpha = this.iconAlpha;

        init(context, attrs, defStyleAttr);
    }

    /**
     * Returns a BitmapDrawable's own bitmap; any other drawable is rendered at its intrinsic size
     * into a new ARGB_8888 bitmap. Null input, a non-positive intrinsic width or height, or
     * running out of memory each give null, and onDraw then skips the icon.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            return null;
        }

        try {
            Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The drawable draws into its current bounds, so they are set to cover exactly the new
            // bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.e(getClass().toString(), "Encountered OutOfMemoryError while generating bitmap!");
            return null;
        }
    }

    /**
     * Measures the text at size 100. Only if it is wider than 80% of maxWidth is the size lowered,
     * to wantedWidth * height / width. Example: maxWidth 1080 gives 864, and a measured 1200 by 70
     * box sets size 864 * 70 / 1200 = 50.4. Before layout maxWidth is 0, so any non-empty text
     * gets size 0 until onSizeChanged fits it again. text must not be null, since its length is
     * read.
     */
    private void fitTextSize(String text, int maxWidth, Paint textPaint) {
        textPaint.setTextSize(100.0f);
        // Clears any horizontal scale so the text is measured at plain width.
        textPaint.setTextScaleX(1.0f);

        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        float height = (float) (rect.bottom - rect.top);
        float width = (float) (rect.right - rect.left);
        float wantedWidth = ((float) maxWidth) * 0.8f;

        if (width > wantedWidth) {
            textPaint.setTextSize(wantedWidth * height / width);
        }
    }

    /**
     * Loads the default strings, sets up the paints and builds one animator per stage; setSuccess
     * fills the animator sets later.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.title = context.getString(R.string.you_are_facing_qibla);
        this.description = context.getString(R.string.kabah_is_x_in_this_direction);

        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setColor(CIRCLE_COLOR);
        this.circlePaint.setAlpha(this.circleAlpha);

        this.bitmapPaint.setAntiAlias(true);

        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setColor(STROKE_COLOR);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        // 3 dp in pixels, so density 2 gives 6 px; the ripple below uses 6 dp.
        this.strokeWidth = 3f * this.getContext().getResources().getDisplayMetrics().density;
        this.strokePaint.setStrokeWidth(strokeWidth);

        this.ripplePaint.setAntiAlias(true);
        this.ripplePaint.setColor(SUCCESS_COLOR);
        this.ripplePaint.setStyle(Paint.Style.STROKE);
        float rippleStrokeWidth = 6f * this.getContext().getResources().getDisplayMetrics().density;
        this.ripplePaint.setStrokeWidth(rippleStrokeWidth);

        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(ACCENT_COLOR);

        this.accentPaint.setAntiAlias(true);
        this.accentPaint.setColor(ACCENT_COLOR);

        this.titlePaint.setAntiAlias(true);
        this.titlePaint.setColor(TITLE_COLOR);
        this.titlePaint.setTextAlign(Paint.Align.CENTER);

        this.descriptionPaint.setAntiAlias(true);
        this.descriptionPaint.setColor(DESCRIPTION_COLOR);
        this.descriptionPaint.setTextAlign(Paint.Align.CENTER);

        this.successAnimatorSet = new AnimatorSet();
        this.resetAnimatorSet = new AnimatorSet();

        initOvershootAnimator();
        initCollapseAnimator();
        initCircleAnimator();
        initRippleAnimator();
        initCheckAnimator();
        initFadeAnimator();
    }

    /**
     * First success stage: the ring grows from baseRadius toward outerRadius. Tension 5 carries
     * the value past 1000 before it settles, so the radius passes outerRadius and comes back. No
     * duration is set, so the ValueAnimator default applies.
     */
    private void initOvershootAnimator() {
        this.overshootAnimator = ValueAnimator.ofInt(0, this.animationDuration);
        this.overshootAnimator.setInterpolator(new OvershootInterpolator(5f));

        this.overshootAnimator.addUpdateListener(animation -> updateOvershoot(animation));
        this.overshootAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {
                overshootRunning = false;
            }

            public void onAnimationEnd(Animator animation) {
                overshootRunning = false;
                overshootDone = true;
            }

            public void onAnimationRepeat(Animator animation) {

            }

            // Restores the disk and stroke alpha that an earlier check or fade may have changed,
            // and clears the resetPending flag left by the last check.
            public void onAnimationStart(Animator animation) {
                circleCurrentAlpha = circleAlpha;
                strokeAlpha = maxAlpha;

                overshootRunning = true;
                resetPending = false;
            }
        });
    }

    /**
     * Reset stage in which the ring shrinks from outerRadius to baseRadius, always starting at
     * outerRadius whatever radius the cancelled overshoot had reached.
     */
    private void initCollapseAnimator() {
        this.collapseAnimator = ValueAnimator.ofInt(0, this.animationDuration);
        this.collapseAnimator.setInterpolator(new DecelerateInterpolator());

        this.collapseAnimator.addUpdateListener(animation -> updateCollapse(animation));
        this.collapseAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {
                collapseRunning = false;
            }

            public void onAnimationEnd(Animator animation) {
                collapseRunning = false;
                collapseDone = true;
            }

            public void onAnimationRepeat(Animator animation) {

            }

            public void onAnimationStart(Animator animation) {
                collapseRunning = true;
            }
        });
    }

    /**
     * Second success stage, and the only animator given an explicit 1000 ms duration; the ripple
     * ring widens and fades in.
     */
    private void initCircleAnimator() {
        this.circleAnimator = ValueAnimator.ofInt(0, this.animationDuration);
        this.circleAnimator.setDuration(1000);
        this.circleAnimator.setInterpolator(new DecelerateInterpolator());

        this.circleAnimator.addUpdateListener(animation -> updateCircle(animation));
        this.circleAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {
                circleRunning = false;
            }

            public void onAnimationEnd(Animator animation) {
                circleRunning = false;
                circleDone = true;
            }

            public void onAnimationRepeat(Animator animation) {

            }

            public void onAnimationStart(Animator animation) {
                circleRunning = true;
                // The ripple is switched on here, and the ripple animator's end or cancel switches
                // it off.
                drawRipple = true;
            }
        });
    }

    /**
     * Reset stage run together with collapse when circle is cut short: the ripple shrinks from
     * rippleEndRadius by rippleStep, fades out, and is then hidden.
     */
    private void initRippleAnimator() {
        this.rippleAnimator = ValueAnimator.ofInt(0, this.animationDuration);
        this.rippleAnimator.setInterpolator(new DecelerateInterpolator());

        this.rippleAnimator.addUpdateListener(animation -> updateRipple(animation));
        this.rippleAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {
                drawRipple = false;
            }

            public void onAnimationEnd(Animator animation) {
                rippleRunning = false;
                rippleDone = true;
                drawRipple = false;
            }

            public void onAnimationRepeat(Animator animation) {

            }

            public void onAnimationStart(Animator animation) {
                rippleRunning = true;
                rippleAlpha = maxAlpha;
            }
        });
    }

    /**
     * Last success stage: the accent fill grows from the centre to maxRadius while icon and text
     * fade in, and the disk, ring and ripple fade out.
     */
    private void initCheckAnimator() {
        this.checkAnimator = ValueAnimator.ofInt(0, this.animationDuration);
        this.checkAnimator.setInterpolator(new DecelerateInterpolator());

        this.checkAnimator.addUpdateListener(animation -> updateCheck(animation));
        this.checkAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {
                resetRunning = false;
                resetPending = false;
            }

            // Hiding the circles keeps the faded ring off the filled view, and resetPending tells
            // setSuccess that fade is the reset to use.
            public void onAnimationEnd(Animator animation) {
                resetRunning = false;
                resetDone = true;
                resetPending = true;

                drawCircles = false;
            }

            public void onAnimationRepeat(Animator animation) {

            }

            public void onAnimationStart(Animator animation) {
                resetRunning = true;

                // The fill stays fully opaque for the whole stage, because updateCheck never
                // changes fillAlpha.
                fillAlpha = rippleMaxAlpha;
                drawFill = true;
                drawText = true;
                drawBitmap = true;
            }
        });
    }

    /**
     * Reset stage after check: the circles return at outerRadius and shrink to baseRadius while
     * fading in, and fill, icon and text fade out and are hidden at the end or on cancel.
     */
    private void initFadeAnimator() {
        this.fadeAnimator = ValueAnimator.ofInt(0, this.animationDuration);
        this.fadeAnimator.setInterpolator(new DecelerateInterpolator());

        this.fadeAnimator.addUpdateListener(animation -> updateFade(animation));
        this.fadeAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {
                // On cancel the circles are switched back on, so the disk and ring still draw
                // while the other layers are hidden.
                drawCircles = true;

                shrinkRunning = false;
                drawFill = false;

                drawText = false;
                drawBitmap = false;
            }

            public void onAnimationEnd(Animator animation) {
                shrinkRunning = false;
                shrinkDone = true;

                drawFill = false;
                drawText = false;
                drawBitmap = false;
            }

            public void onAnimationRepeat(Animator animation) {

            }

            public void onAnimationStart(Animator animation) {
                drawCircles = true;
                drawRipple = false;

                shrinkRunning = true;
                fillAlpha = rippleMaxAlpha;
            }
        });
    }

    /**
     * Converts again only when getDrawable returns a different object than last time, so a normal
     * frame costs one comparison. If the conversion gives null, bitmapSrcRect keeps its old value
     * and onDraw skips the icon.
     */
    private void updateBitmap() {
        if (this.drawable == this.getDrawable()) {
            return;
        }
        this.drawable = this.getDrawable();
        this.iconBitmap = toBitmap(this.drawable);

        if (this.iconBitmap != null) {
            int width = this.iconBitmap.getWidth();
            int height = this.iconBitmap.getHeight();

            this.bitmapSrcRect = new Rect(0, 0, width, height);
        }
    }

    //region UPDATES
    private void updateOvershoot(ValueAnimator valueAnimator) {
        // Radius = baseRadius + radiusStep * fraction. With unit 54, a fraction of 1.2 near the
        // overshoot peak gives 108 + 108 * 1.2 = 237, which is above outerRadius 216.
        this.animatedValue = (Integer) valueAnimator.getAnimatedValue();
        this.animatedFraction = ((float) this.animatedValue) / ((float) this.animationDuration);

        this.currentRadius = (int) (((float) this.baseRadius) + (((float) this.radiusStep) * this.animatedFraction));
        this.invalidate();
    }

    /**
     * The ring radius goes from outerRadius down by radiusStep to baseRadius, following a
     * decelerating curve without overshoot.
     */
    private void updateCollapse(ValueAnimator valueAnimator) {
        this.animatedValue = (Integer) valueAnimator.getAnimatedValue();
        this.animatedFraction = ((float) this.animatedValue) / ((float) this.animationDuration);
        this.currentRadius = (int) (((float) this.outerRadius) - (((float) this.radiusStep) * this.animatedFraction));
        this.invalidate();
    }

    /**
     * Ripple radius and alpha rise together. With unit 54, halfway gives 216 + 27 * 0.5 = 229.5,
     * truncated to 229, at alpha 127.
     */
    private void updateCircle(ValueAnimator valueAnimator) {
        this.animatedValue = (Integer) valueAnimator.getAnimatedValue();
        this.animatedFraction = ((float) this.animatedValue) / ((float) this.animationDuration);

        this.rippleRadius = (int) (((float) this.rippleBaseRadius) + (((float) this.rippleStep) * this.animatedFraction));
        this.rippleAlpha = (int) (((float) this.maxAlpha) * this.animatedFraction);
        this.invalidate();
    }

    /**
     * Reverse of updateCircle: the radius goes from rippleEndRadius down to rippleBaseRadius while
     * alpha falls from 255 to 0.
     */
    private void updateRipple(ValueAnimator valueAnimator) {
        this.animatedValue = (Integer) valueAnimator.getAnimatedValue();
        this.animatedFraction = ((float) this.animatedValue) / ((float) this.animationDuration);

        this.rippleRadius = (int) (((float) this.rippleEndRadius) - (((float) this.rippleStep) * this.animatedFraction));
        this.rippleAlpha = (int) (((float) this.maxAlpha) * (1.0f - this.animatedFraction));
        this.invalidate();
    }

    /**
     * Fill radius goes from rippleStartRadius (0) to maxRadius and icon half size from
     * iconBaseSize to iconMaxSize. Icon alpha rises from 0 to 255 while ripple and stroke fall
     * from 255 to 0 and the disk from 60 to 0. For a 1080 by 1920 view at fraction 0.5: fill 550,
     * half size 148, icon alpha 127, disk alpha 30.
     */
    private void updateCheck(ValueAnimator valueAnimator) {
        this.animatedValue = (Integer) valueAnimator.getAnimatedValue();
        this.animatedFraction = ((float) this.animatedValue) / ((float) this.animationDuration);

        this.fillRadius = (int) (((float) this.rippleStartRadius) + (((float) this.maxRadius) * this.animatedFraction));

        this.iconHalfSize = (int) (((float) this.iconBaseSize) + (((float) this.iconGrowth) * this.animatedFraction));

        this.iconAlpha = (int) (((float) this.maxAlpha) * this.animatedFraction);
        this.bitmapAlpha = this.iconAlpha;

        this.rippleAlpha = (int) (((float) this.maxAlpha) * (1.0f - this.animatedFraction));
        this.strokeAlpha = this.rippleAlpha;

        this.circleCurrentAlpha = (int) (((float) this.circleAlpha) * (1.0f - this.animatedFraction));

        this.invalidate();
    }

    /**
     * Undoes the look of check except the fill radius, which stays at maxRadius while the fill
     * fades. Icon half size shrinks to iconBaseSize, the ring goes from outerRadius to baseRadius,
     * disk alpha rises from 0 to 60 and stroke from 0 to 255, and icon, bitmap and fill alpha fall
     * from 255 to 0.
     */
    private void updateFade(ValueAnimator valueAnimator) {
        this.animatedValue = (Integer) valueAnimator.getAnimatedValue();
        this.animatedFraction = ((float) this.animatedValue) / ((float) this.animationDuration);

        this.iconHalfSize = (int) (((float) this.iconMaxSize) - (((float) this.iconGrowth) * this.animatedFraction));

        this.currentRadius = (int) (((float) this.outerRadius) - (((float) this.radiusStep) * this.animatedFraction));
        this.circleCurrentAlpha = (int) (((float) this.circleAlpha) * this.animatedFraction);

        this.strokeAlpha = (int) (((float) this.maxAlpha) * this.animatedFraction);

        this.iconAlpha = (int) (((float) this.maxAlpha) * (1.0f - this.animatedFraction));
        this.bitmapAlpha = this.iconAlpha;
        this.fillAlpha = this.iconAlpha;

        this.invalidate();
    }
    //endregion

    //region Direction Helper
    public void setDirection(float direction, String shortDirection) {
        // Fills the description template with the formatted angle and the short direction, then
        // refits the text to the view width.
        String directionText = AngleFormatter.format(direction) + " " + shortDirection;
        this.description = String.format(this.getContext().getString(R.string.kabah_is_x_in_this_direction), directionText);
        fitTextSize(this.description, this.width, this.descriptionPaint);
        this.invalidate();
    }

    /** The description with the distance, e.g. "Kaaba is 4321 km in this direction" (km in the user's unit). */
    public void setDistance(float km, float declination) {
        // Only the unit label follows the units preference; the number shown is the km value as
        // passed, rounded.
        String distanceText = AngleFormatter.formatNumber(Math.round(km)) + " " + this.getContext().getString(
                "imperial".equals(PrayerPrefs.getUnits(this.getContext())) ? R.string.unit_mi : R.string.unit_km);
        this.description = String.format(this.getContext().getString(R.string.kabah_is_x_in_this_direction), distanceText);
        fitTextSize(this.description, this.width, this.descriptionPaint);
        this.invalidate();
    }
    //endregion

    public ScaleType getScaleType() {
        return DEFAULT_SCALE_TYPE;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawn in layer order: circles, ripple, fill, icon, text, each on top of the previous
        // one. center must already have been set by onSizeChanged.
        // A drawable set after the first layout is picked up here.
        updateBitmap();
        // The icon square follows iconHalfSize, which the check and fade stages animate.
        this.bitmapDstRect.set(((int) center.x) - this.iconHalfSize, ((int) center.y) - this.iconHalfSize, ((int) center.x) + this.iconHalfSize, ((int) center.y) + this.iconHalfSize);

        if (this.drawCircles) {
            this.circlePaint.setAlpha(this.circleCurrentAlpha);
            canvas.drawCircle(center.x, center.y, this.currentRadius, this.circlePaint);

            this.strokePaint.setAlpha(this.strokeAlpha);
            canvas.drawCircle(center.x, center.y, this.currentRadius, this.strokePaint);
        }

        if (this.drawRipple) {
            this.ripplePaint.setAlpha(this.rippleAlpha);
            canvas.drawCircle(center.x, center.y, this.rippleRadius, this.ripplePaint);
        }

        if (this.drawFill) {
            this.fillPaint.setAlpha(this.fillAlpha);
            canvas.drawCircle(center.x, center.y, this.fillRadius, this.fillPaint);
        }

        if (this.drawBitmap && this.iconBitmap != null) {
            this.bitmapPaint.setAlpha(this.bitmapAlpha);
            canvas.drawBitmap(this.iconBitmap, this.bitmapSrcRect, this.bitmapDstRect, this.bitmapPaint);
        }

        // The text sits above the icon: the title 2.5 units above its top, the description 1 unit
        // above. Example: unit 54, center y 960, half size 108 gives top 852, title at 717,
        // description at 798. bitmapDstRect is built with or without an icon bitmap.
        if (this.drawText) {
            this.bitmapPaint.setAlpha(this.iconAlpha);
            this.titlePaint.setAlpha(this.iconAlpha);
            this.descriptionPaint.setAlpha(this.iconAlpha);
            int titleY = (int) (((float) this.bitmapDstRect.top) - (2.5f * ((float) this.unit)));
            int descY = this.bitmapDstRect.top - this.unit;
            canvas.drawText(this.title, this.center.x, (float) titleY, this.titlePaint);
            canvas.drawText(this.description, this.center.x, (float) descY, this.descriptionPaint);
        }
    }

    /**
     * Derives every geometry field from the new size. With w 1080 and h 1920: unit 54, centre
     * (540, 960), base radius 108, outer 216, ripple from 216 to 243, icon half size from 108 to
     * 189, and maxRadius (int) sqrt(1080^2 + 1920^2) / 2 = 2202 / 2 = 1101. Any animator update
     * that runs afterwards overwrites the resting values set here.
     */
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        this.width = w;

        this.unit = (int) (((float) w) / 20f);
        this.center = new PointF(((float) w) / 2.0f, ((float) h) / 2.0f);

        this.baseRadius = (int) (((float) this.unit) * 2.0f);
        this.currentRadius = this.baseRadius;
        this.radiusStep = (int) (((float) this.unit) * 2.0f);
        this.outerRadius = this.baseRadius + this.radiusStep;

        this.rippleBaseRadius = this.outerRadius;
        this.rippleRadius = this.outerRadius;
        this.rippleStep = (int) (((float) this.unit) * 0.5f);
        this.rippleEndRadius = this.rippleBaseRadius + this.rippleStep;

        this.iconBaseSize = (int) (((float) this.unit) * 2.0f);
        this.iconHalfSize = this.iconBaseSize;
        this.iconGrowth = (int) (((float) this.unit) * 1.5f);
        this.iconMaxSize = this.iconBaseSize + this.iconGrowth;

        // The ripple starts at radius 0; circle's first update sets it from rippleBaseRadius.
        this.rippleRadius = 0;
        this.maxRadius = (int) Math.sqrt(Math.pow(w, 2.0d) + Math.pow(h, 2.0d)) / 2;
        this.rippleStartRadius = 0;

        // Fits both texts again now that width is known, because text set before layout was sized
        // against width 0.
        fitTextSize(this.title, this.width, this.titlePaint);
        fitTextSize(this.description, this.width, this.descriptionPaint);

        // The drawable and its source rect are refreshed with the size.
        updateBitmap();

        // A square of side 2 * iconHalfSize centred in the view. The text is placed from it, so it
        // exists with or without an icon; onDraw resizes it as iconHalfSize changes.
        this.bitmapDstRect = new Rect(((int) center.x) - this.iconHalfSize, ((int) center.y) - this.iconHalfSize, ((int) center.x) + this.iconHalfSize, ((int) center.y) + this.iconHalfSize);
    }

    /**
     * Replaces the whole description, including text written by setDirection or setDistance.
     */
    public void setDescription(String description) {
        this.description = description;
        fitTextSize(this.description, this.width, this.descriptionPaint);
        this.invalidate();
    }

    /**
     * Changes only the ring color; onDraw still sets the ring's alpha from strokeAlpha on every
     * frame.
     */
    public void setIndicatorStrokeColor(int color) {
        if (this.strokePaint != null) {
            this.strokePaint.setColor(color);
        }
        this.invalidate();
    }

    /**
     * width is in dp and is turned into pixels with the display density, so 2 at density 3 gives 6
     * px.
     */
    public void setIndicatorStrokeWidth(float width) {
        this.strokeWidth = width * this.getContext().getResources().getDisplayMetrics().density;
        this.strokePaint.setStrokeWidth(this.strokeWidth);
        this.invalidate();
    }

    /**
     * Sets the color of the accent fill disk drawn during check and fade; onDraw sets its alpha
     * from fillAlpha on every frame.
     */
    public void setRippleColor(int color) {
        if (this.strokePaint != null) {
            this.fillPaint.setColor(color);
        }
        this.invalidate();
    }

    /**
     * Any other scale type throws, so the view always scales as CENTER_CROP.
     */
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != DEFAULT_SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported. ScaleType.CENTER_CROP is used by default. So you don't need to use ScaleType.", scaleType));
        }
    }

    /**
     * Does nothing unless the value changes. On success, if the success set is not running, any
     * reset is cancelled and overshoot, circle and check play in order. On failure, if no reset is
     * running, the success set is cancelled and the reset is chosen by stage: collapse during
     * overshoot, collapse with ripple during circle, fade during or after check. If no stage flag
     * matches, the previous reset set is started as it is. Success while the success set runs, or
     * failure while a reset runs, only stores the flag.
     */
    public void setSuccess(boolean success) {
        if (this.success != success) {
            this.success = success;
            AnimatorSet animatorSet;

            if ((!success) || (this.successAnimatorSet.isRunning())) {
                if ((success) || (this.resetAnimatorSet.isRunning())) {
                    return;
                } else if (this.overshootRunning) {
                    this.successAnimatorSet.cancel();
                    this.resetAnimatorSet = new AnimatorSet();

                    this.resetAnimatorSet.playTogether(this.collapseAnimator);
                } else if (this.circleRunning) {
                    this.successAnimatorSet.cancel();
                    this.resetAnimatorSet = new AnimatorSet();

                    this.resetAnimatorSet.playTogether(this.collapseAnimator, this.rippleAnimator);
                } else if (this.resetRunning || this.resetPending) {
                    this.successAnimatorSet.cancel();
                    this.resetAnimatorSet = new AnimatorSet();

                    this.resetAnimatorSet.play(this.fadeAnimator);
                }

                animatorSet = this.resetAnimatorSet;
            } else {
                // Stops any reset in progress so the two sets never update the shared fields at
                // the same time.
                this.resetAnimatorSet.cancel();
                this.successAnimatorSet = new AnimatorSet();
                this.successAnimatorSet.playSequentially(this.overshootAnimator, this.circleAnimator, this.checkAnimator);
                animatorSet = this.successAnimatorSet;
            }

            animatorSet.start();
        }
    }

    /**
     * Fits the title to the view width, which is 0 before the first layout.
     */
    public void setTitle(String title) {
        this.title = title;
        fitTextSize(this.title, this.width, this.titlePaint);
        this.invalidate();
    }
}
