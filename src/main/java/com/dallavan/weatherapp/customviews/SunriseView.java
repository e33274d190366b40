/*
 * Draws a half-circle sun path on which a hand, a filled wedge and a sun icon sweep from the left
 * end toward the current time, placed between a start and an end time. setTimes converts the three
 * times with WeatherUtils.to24HourFormat, splits them at ':' into milliseconds of the day, maps
 * the current time to an angle and starts the animation. Each onDraw then draws the scene, and
 * advanceAnimation steps currentAngle by speed and invalidates until targetAngle is reached. The
 * arc geometry is computed once, from the width at the first draw. The icon bitmaps are recycled
 * on detach and decoded again on attach.
 */
package com.dallavan.weatherapp.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dallavan.weatherapp.util.WeatherUtils;
import com.weatherteam.rainforecast.R;

public class SunriseView extends ImageView {
    /**
     * Degrees added to currentAngle per drawn frame: 1 by default, 2 after a touch, and otherwise
     * 1000 divided by the value given to setSpeed or to the duration attribute.
     */
    private float speed = 1.0F;

    private Paint dashedPaint, fillPaint, linePaint;
    private Paint textPaint;
    private PointF center = null;
    private float radius = 0.0f;
    /**
     * Angles run from 180 at the left end of the arc to 360 at the right end. A targetAngle of -1
     * means no times are set yet, and until then onDraw draws nothing beyond the ImageView
     * content.
     */
    private float currentAngle = -1.0f;
    private float targetAngle = -1.0f;
    private Bitmap sunBitmap = null;
    private Bitmap sunriseBitmap = null;
    private Bitmap sunsetBitmap = null;
    /**
     * Empty until setTimes; drawLabels skips both labels while either one is empty.
     */
    private String startTime = "";
    private String endTime = "";
    private Rect textBounds = null;
    /**
     * Gap of radius / 3 between each arc end and the outer end of the horizon, where the sunrise
     * and sunset icons begin.
     */
    private float labelOffset = 0f;
    /**
     * Set when the hand reaches targetAngle. While true, the per-frame invalidate stops, so
     * setAnimationEnabled(false) freezes the drawing.
     */
    private boolean animationFinished = false;
    private int textColor = Color.BLACK, lineColor = Color.BLACK, gradientStartColor = Color.BLACK, gradientEndColor = Color.WHITE;
    private float textSize = 16f;
    /**
     * True when the current time lies outside start..end; the wedge, the hand and the sun are then
     * left out.
     */
    private boolean outOfRange = false;

    public SunriseView(Context context) {
        super(context);
        init();
    }

    public SunriseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init so that the paints created there pick up the styled
        // colors and text size; the one-argument constructor keeps the field defaults.
        readAttributes(context, attrs);
        init();
    }

    public SunriseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        init();
    }

    private void init() {

        initPaints();
        loadBitmaps();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SunriseViewStyle);

            textColor = typedArray.getColor(R.styleable.SunriseViewStyle_sunriseTextColor, Color.BLACK);
            lineColor = typedArray.getColor(R.styleable.SunriseViewStyle_sunriseLineColor, Color.BLACK);
            gradientStartColor = typedArray.getColor(R.styleable.SunriseViewStyle_sunriseGradientStart, Color.BLACK);
            gradientEndColor = typedArray.getColor(R.styleable.SunriseViewStyle_sunriseGradientEnd, Color.WHITE);
            // 1000 is divided by the duration attribute, so the default of 1000 gives a step of 1
            // degree per frame and a longer duration a smaller step.
            speed = 1000f / typedArray.getInteger(R.styleable.SunriseViewStyle_sunriseDuration, 1000);
            textSize = typedArray.getDimension(R.styleable.SunriseViewStyle_sunriseTextSize, 16);
            Log.d("textSize",""+textSize);
            typedArray.recycle();

        }
    }

    private void loadBitmaps() {
        // Phones shrink the sun icon to a third of its decoded size and the sunrise and sunset
        // icons to half; for example, a 90 px sun becomes 30 px. Tablets keep the decoded sizes.
        float iconScaleFactor = 1f, iconRiseScale = 1f;
        boolean tablet = WeatherUtils.isTablet(getContext());
        if (!tablet) {
            iconScaleFactor = 3f;
            iconRiseScale = 2f;
        }

        // Any bitmap held from an earlier load is recycled before decoding again, which happens
        // when onAttachedToWindow reloads.
        sunBitmap = recycleBitmap(sunBitmap);
        sunBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sun);
        if (sunBitmap != null) {
            int scaleWidth = (int) (sunBitmap.getWidth() / iconScaleFactor);
            int scaleHeight = (int) (sunBitmap.getHeight() / iconScaleFactor);
            sunBitmap = scaleBitmap(sunBitmap, scaleWidth, scaleHeight);
        }

        sunriseBitmap = recycleBitmap(sunriseBitmap);
        sunriseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sunrise);
        if (sunriseBitmap != null) {
            int scaleWidth = (int) (sunriseBitmap.getWidth() / iconRiseScale);
            int scaleHeight = (int) (sunriseBitmap.getHeight() / iconRiseScale);
            sunriseBitmap = scaleBitmap(sunriseBitmap, scaleWidth, scaleHeight);
        }

        sunsetBitmap = recycleBitmap(sunsetBitmap);
        sunsetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sunset);
        if (sunsetBitmap != null) {
            int scaleWidth = (int) (sunsetBitmap.getWidth() / iconRiseScale);
            int scaleHeight = (int) (sunsetBitmap.getHeight() / iconRiseScale);
            sunsetBitmap = scaleBitmap(sunsetBitmap, scaleWidth, scaleHeight);
        }
    }


    private Bitmap scaleBitmap(Bitmap bitmap, int scaleWidth, int scaleHeight) {
        // The filter flag is false, so the scaling skips bilinear filtering.
        return Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false);
    }


    private void initPaints() {

        dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        dashedPaint.setColor(lineColor);
        dashedPaint.setStrokeWidth(5);
        dashedPaint.setStyle(Paint.Style.STROKE);
        // Dashes are 20 px drawn and 10 px skipped, on a 5 px stroke.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(5);
        linePaint.setStyle(Paint.Style.STROKE);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setColor(textColor);
        // textSize is in pixels because getDimension converts the attribute; the plain default of
        // 16 is also taken as pixels.
        textPaint.setTextSize(textSize);
    }


    private float dpToPx(float dp) {
        return (int) ((dp * getResources().getDisplayMetrics().density) + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (targetAngle != -1) // only draw once the times are set
        {
            drawFrame(canvas);
        }

    }

    private void initCenter() {
        // center stays non-null after the first draw, so a later change of width does not move the
        // arc.
        if (center == null) {
            // the arc is centred horizontally; the space below its base holds the time labels
            float width = getWidth();
            float arcHeight = width / 2, arcWidth = width / 2;
            float halfArcHeight = arcHeight / 2;
            // For a width of 800 this gives an arc 400 wide and 400 high, center (400, 280),
            // radius 200 and labelOffset of about 66.7. In general center.x comes to width / 2 and
            // center.y to 0.35 × width.
            center = new PointF((width - arcWidth) / 2 + arcWidth / 2, (arcHeight - halfArcHeight) / 2 + halfArcHeight * .9f);
            radius = arcWidth / 2;
            labelOffset = radius / 3f;
        }
    }

    private void drawFrame(Canvas canvas) {

        // The geometry must exist before drawScene, which reads center, radius and labelOffset.
        // The step comes after drawing, so each frame shows the angle reached by the previous one.
        initCenter();
        canvas.save();
        drawScene(canvas);
        canvas.restore();

        advanceAnimation();
    }

    private void advanceAnimation() {
        if (!animationFinished) {
            // draw again on the next frame
            invalidate();
            Log.d("bbb", "run2");
            // With speed 1 and a target of 270, the hand reaches the target after 90 frames.
            currentAngle += speed;

            // the hand has reached the end of the arc
            // stop the animation
            if (currentAngle >= targetAngle) {
                // The last step may overshoot, so the angle is clamped; after this frame,
                // invalidate is no longer called.
                currentAngle = targetAngle;
                invalidate();
                animationFinished = true;
            }
        }
    }

    private void drawScene(Canvas canvas) {
        // Drawn back to front: the wedge and hand sit under the dashed arc and the horizon, the
        // sun goes on top, and the labels and icons come last.
        float sweepAngle= 180f;
        if (!outOfRange) {
            drawGradientArc(canvas, 180);
            drawHand(canvas);
        }
        drawDashedArc(canvas, 180,sweepAngle);
        drawHorizon(canvas);
        if (!outOfRange) {
            drawSun(canvas);
        }
        drawLabels(canvas);
        drawSunriseSunset(canvas);
    }

    private void drawSunriseSunset(Canvas canvas) {
        // The sunset icon is drawn only inside this check, so it also depends on the sunrise
        // bitmap being usable. Both icons sit outside the horizon ends, centred vertically halfway
        // between the arc top and the horizon.
        if (!isRecycledOrNull(sunriseBitmap)) {
            float xRise = center.x - radius - labelOffset - sunriseBitmap.getWidth();
            float yRise = ((center.y - radius + center.y) / 2) - (sunriseBitmap.getHeight() / 2);
            canvas.drawBitmap(sunriseBitmap, xRise, yRise, linePaint);
            if (!isRecycledOrNull(sunsetBitmap)) {
                float xSet = center.x + radius + labelOffset;
                float ySet = ((center.y - radius + center.y) / 2) - (sunsetBitmap.getHeight() / 2);
                canvas.drawBitmap(sunsetBitmap, xSet, ySet, linePaint);
            }
        }
    }

    private boolean isRecycledOrNull(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    private void drawLabels(Canvas canvas) {
        if (!startTime.isEmpty() && !endTime.isEmpty() && textBounds != null) {
            //draw start time label
            float leftX = center.x - radius - (textBounds.width() / 2f);
            // Both labels are centred under the arc ends using the width of the start time text,
            // and sit halfway between the horizon and the view bottom. With a height of 400 and
            // center.y of 280, the baseline is at 340 plus half the text height.
            float leftY = (getHeight() + center.y) / 2 + textBounds.height() / 2f;
            canvas.drawText(startTime, leftX, leftY, textPaint);
            //draw end time label
            float rightX = center.x + radius - (textBounds.width() / 2f);
            float rightY = (getHeight() + center.y) / 2 + textBounds.height() / 2f;
            canvas.drawText(endTime, rightX, rightY, textPaint);
        }
    }

    private void drawHorizon(Canvas canvas) {
        //draw horizon line
        float startX = center.x - radius - labelOffset;
        float startY = center.y;
        // The line extends labelOffset beyond each arc end, up to where the icons begin.
        float endX = center.x + radius + labelOffset;
        float endY = center.y;
        canvas.drawLine(startX, startY, endX, endY, linePaint);
    }

    private void drawSun(Canvas canvas) {
        //draw sun icon
        if (!isRecycledOrNull(sunBitmap)) {
            // The sun is centred on the point that pointOnCircle returns for currentAngle, the
            // same point the hand ends at.
            PointF point = GeometryUtils.pointOnCircle(center, radius, currentAngle);
            float left = point.x - sunBitmap.getWidth() / 2f;
            float top = point.y - sunBitmap.getHeight() / 2f;
            canvas.drawBitmap(sunBitmap, left, top, linePaint);
        }
    }

    private void drawGradientArc(Canvas canvas, float startAngle) {

        // The sweep is currentAngle - 180, so the wedge grows from the left end, and closing
        // through center makes a pie slice. A new vertical gradient over the full height is built
        // on every frame.
        Path p = GeometryUtils.arcPath(center, radius, startAngle, (currentAngle - startAngle), 8, false, null);
        p.lineTo(center.x, center.y);
        p.close();
        fillPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), gradientStartColor, gradientEndColor, Shader.TileMode.MIRROR));
        canvas.drawPath(p, fillPaint);
    }

    private void drawHand(Canvas canvas) {
        PointF point = GeometryUtils.pointOnCircle(center, radius, currentAngle);
        canvas.drawLine(center.x, center.y, point.x, point.y, linePaint);
    }

    private void drawDashedArc(Canvas canvas, float startAngle, float sweepAngle) {
        GeometryUtils.drawDashedArc(canvas, center, this.radius, startAngle, sweepAngle, dashedPaint);

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is fixed at half the measured width, which matches the semicircle.
        setMeasuredDimension(resolveSize(getMeasuredWidth(), widthMeasureSpec), resolveSize(getMeasuredWidth() / 2, heightMeasureSpec));
    }

    /**
     * The parameter is the 0..180 offset from animateToTime. Adding 180 places the target between
     * 180 and 360, and every call restarts the sweep from 180.
     */
    private void startAnimation(float currentAngle) {

        targetAngle = currentAngle + 180;
        this.currentAngle = 180;
        invalidate();
    }

    public void animateToTime(int start, int end, int current) {
        // Start 06:00, end 18:00 and current 12:00 give (43200000 - 21600000) × 180 / 43200000 =
        // 90, so the target becomes 270. A time outside the range gives an angle below 0 or above
        // 180.
        float currentAngle = (current - start) * 180f / (end - start);
        Log.d("currentAngle", "currentAngle=" + currentAngle);
        startAnimation(currentAngle);
    }

    public void setTimes(String startTime, String endTime, String currentTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        measureText(startTime);
        int start = parseTimeToMillis(WeatherUtils.to24HourFormat(startTime));
        int end = parseTimeToMillis(WeatherUtils.to24HourFormat(endTime));
        // A string that fails to parse counts as 0, which is midnight.
        int current = parseTimeToMillis(WeatherUtils.to24HourFormat(currentTime));
        // Both ends count as in range.
        if (current >= start && current <= end) {
            outOfRange = false;
        } else {
            outOfRange = true;
        }
        animateToTime(start, end, current);
    }

    private void measureText(String startTime) {
        // Only the start time is measured; drawLabels uses these bounds for both labels.
        if (textPaint != null) {
            textBounds = new Rect();
            textPaint.getTextBounds(startTime, 0, startTime.length(), textBounds);
        }
    }

    /**
     * Accepts exactly one ':' separator; for example, "07:30" gives 7 × 3600000 + 30 × 60000 =
     * 27000000. A wrong part count or an unparsable part gives 0.
     */
    private int parseTimeToMillis(String time) {
        String parts[] = time.split(":");
        if (parts.length == 2) {
            int hours = parseIntSafe(parts[0]);
            int minutes = parseIntSafe(parts[1]);
            if (hours != -1 && minutes != -1)
                return (hours * 60 * 60 * 1000) + minutes * 60 * 1000;
        }
        return 0;
    }

    private int parseIntSafe(String number) {
        // -1 marks failure, so a part of "-1" is treated the same as an unparsable one.
        int result = -1;
        try {
            result = Integer.parseInt(number);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view detached before (in a list, pager or back stack) gets its recycled icons back.
        if (isRecycledOrNull(sunBitmap)) {
            loadBitmaps();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The bitmaps are recycled here and reloaded when the view is attached again.
        releaseResources();
        super.onDetachedFromWindow();
    }

    /**
     * Recycles the bitmaps before the view is detached.
     */
    private void releaseResources() {

        // recycleAll leaves the fields pointing at recycled bitmaps. isRecycledOrNull then keeps
        // the draw methods from using them until onAttachedToWindow reloads.
        recycleAll(sunBitmap, sunriseBitmap, sunsetBitmap);
        clearReferences(dashedPaint, fillPaint, linePaint, center, textBounds);
    }


    private void recycleAll(Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            recycleBitmap(bitmap);
        }
    }

    /**
     * Always returns null, so callers write sunBitmap = recycleBitmap(sunBitmap) to drop the
     * field's reference.
     */
    private Bitmap recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            bitmap = null;
        }
        return null;
    }

    private void clearReferences(Object... close) {
        for (Object obj : close) {
            obj = null;
        }
    }

    public void setAnimationEnabled(boolean enabled) {
        // false marks the animation finished, so advanceAnimation stops stepping. true lets
        // stepping resume from the current angle on the next draw, but this method does not call
        // invalidate itself.
        animationFinished = !enabled;
    }

    /**
     * Returns the bitmap already held by a BitmapDrawable, renders a VectorDrawable through
     * drawableToBitmap, and gives null for any other drawable type.
     */
    private Bitmap extractBitmap(Drawable pic) {
        Bitmap bitmap = null;
        if (pic instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) pic).getBitmap();
        } else if (pic instanceof VectorDrawable) {
            bitmap = drawableToBitmap(pic);
        }
        return bitmap;
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        try {
            // The bitmap takes the drawable's intrinsic size in ARGB_8888; running out of memory
            // yields null instead of an error.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }

        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch replays the sweep from the left end at 2 degrees per frame. speed stays
                // at 2 for later runs until setSpeed changes it.
                setAnimationEnabled(true);
                speed = 2;
                currentAngle = 180;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_MOVE:
                break;
        }

        return super.onTouchEvent(event);
    }

    public void setSpeed(float transitionLength) {
        // For example, a transitionLength of 2000 gives 0.5 degrees per frame. This replaces the
        // value read from the duration attribute.
        speed = 1000f / transitionLength;
    }
}
