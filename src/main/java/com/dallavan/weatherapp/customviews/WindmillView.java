/*
 * Draws a windmill whose blades spin about a hub above a fixed tower, redrawing itself every frame
 * while not paused. On the first draw, initGeometry derives all sizes from the view height and
 * builds the blade wedges, blade shapes, tower shape and gradient shaders. onDraw then rotates the
 * canvas by rotationDegree, draws the blades, restores the canvas and draws the fixed tower,
 * crossbar and hub. Clearing startShadowColor, as setNumOfParts and the detach release both do,
 * makes the next draw rebuild the geometry.
 */
package com.dallavan.weatherapp.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Random;

public class WindmillView extends ImageView {
    /**
     * Number of blades; it must be positive, since initBlades divides 360 by it.
     */
    private int partCount = 3;
    /**
     * Degrees the blades turn per frame.
     */
    private float speed = 2.5f;

    private Paint shadowPaint = null;
    private Paint gradientPaint = null;
    private Paint outlinePaint = null;
    private Paint fillPaint = null;
    private PointF center = null;
    private Path tipPath = null;
    private Shader[] shaders = null;
    private Path[] paths = null;
    private Path[] highlightPaths = null;
    private int[] startShadowColor = null;
    private int[] endShadowColor = null;
    private boolean paused = false;
    /**
     * Angle where the first blade's slice starts; it is read only when the geometry is built.
     */
    private float startDegree = 0f;
    private float windmillHeight = 0f;
    private float bladeLength = 0f;
    private float hubRadius = 0f;
    private float windmillWidth = 0f;
    private float canvasSpacingFrame = 0f;
    /**
     * Scales the hub radius and the blade widths.
     */
    private float ratio = .5f;
    private float rotationDegree = 0;


    public WindmillView(Context context) {
        super(context);
        init();
    }

    public WindmillView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WindmillView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        initPaints();
    }

    private void initPaints() {
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        shadowPaint.setColor(Color.BLACK);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(5);
        outlinePaint.setStyle(Paint.Style.STROKE);

        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        gradientPaint.setStyle(Paint.Style.FILL);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);


    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawWindmill(canvas);
    }


    private void drawWindmill(Canvas canvas) {
        initGeometry();


        // Drawing first and then invalidating keeps the redraw loop running one frame at a time.
        drawFrame(canvas);
        invalidateIfRunning();
    }

    private void drawFrame(Canvas canvas) {
        canvas.save();

        // Only the blades are drawn on the rotated canvas; restoring before the tip, crossbar and
        // hub keeps those fixed.
        rotateCanvas(canvas);

        drawBlades(canvas);
        canvas.restore();
        drawTip(canvas);

        drawCrossbar(canvas);

        drawHub(canvas);
    }

    private void rotateCanvas(Canvas canvas) {
        // reset the rotation after a full circle
        if (rotationDegree > 360) {
            rotationDegree = 0;
        }
        canvas.rotate(rotationDegree, center.x, center.y);
        // The angle is used before it is advanced, so the first frame draws at 0; with speed 2.5,
        // a full turn takes about 145 frames.
        rotationDegree += speed;
    }

    private void drawHub(Canvas canvas) {
        canvas.drawCircle(center.x, center.y, hubRadius, outlinePaint);
    }


    private void drawCrossbar(Canvas canvas) {
        float halfWidth = windmillWidth * .5f;
        // The crossbar lies windmillHeight below the hub, across the bottom of the tower, and is
        // windmillWidth long.
        canvas.drawLine(center.x - halfWidth, center.y + windmillHeight, center.x + halfWidth, center.y + windmillHeight, outlinePaint);
    }

    private void drawBlades(Canvas canvas) {
        for (int i = 0; i < partCount; i++) {
            // Each slice gets its own shader, and the white blade shape is drawn over it.
            gradientPaint.setShader(shaders[i]);
            canvas.drawPath(paths[i], gradientPaint);

            // draw the solid blade on top of its shaded slice
            canvas.drawPath(highlightPaths[i], fillPaint);


        }

    }

    private void drawTip(Canvas canvas) {
        canvas.drawPath(tipPath, fillPaint);
    }


    private float clampMin(float a) {
        // Keeps blade widths at 1 px or more on very small views.
        return Math.max(1, a);
    }

    /**
     * The base corners sit baseWidth / 2 to either side of origin, at right angles to angle, and
     * the tip corners sit tipWidth / 2 to either side of tipPoint. The path visits both base
     * corners, then the tip corner on the same side as the last one, so the four edges form a
     * tapered outline that does not cross itself.
     */
    private Path createBladePath(PointF origin, float tipWidth, float baseWidth, float bladeLength, float angle) {
        PointF tipPoint = GeometryUtils.pointOnCircle(origin, bladeLength, angle);

        // rightBase and leftBase are the right and left points around the base of the blade
        PointF rightBase = GeometryUtils.pointOnCircle(origin, baseWidth / 2, angle + 90);
        PointF leftBase = GeometryUtils.pointOnCircle(origin, baseWidth / 2, angle + 90 + 180);

        // rightTip and leftTip are the right and left points around the tip of the blade
        PointF rightTip = GeometryUtils.pointOnCircle(tipPoint, tipWidth / 2, angle + 180 + 90);
        PointF leftTip = GeometryUtils.pointOnCircle(tipPoint, tipWidth / 2, angle + 180 + 90 + 180);

        Path bladePath = new Path();
        bladePath.moveTo(rightBase.x, rightBase.y);
        bladePath.lineTo(leftBase.x, leftBase.y);
        bladePath.lineTo(rightTip.x, rightTip.y);
        bladePath.lineTo(leftTip.x, leftTip.y);
        bladePath.close();
        return bladePath;
    }

    /**
     * Returns the distance between the two {@code PointF}'s {@code a} and {@code b}
     */
    private double distance(PointF a, PointF b) {
        // Euclidean distance; the catch returns 0 if anything is thrown.
        try {
            return Math.sqrt(Math.pow(b.x - a.x, 2.0D) + Math.pow(b.y - a.y, 2.0D));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private void initGeometry() {

        // startShadowColor doubles as the "geometry ready" flag, so the layout is built once, from
        // the size at the first draw; setNumOfParts and a detach clear it to have it rebuilt.
        if (startShadowColor == null) {
            // 5% of the height is kept as spacing at the top and bottom
            canvasSpacingFrame = getHeight() * 5 / 100;
            // Integer arithmetic truncates the spacing before it becomes a float. A height of 1000
            // gives 50, leaving 900, so bladeLength ≈ 257.1, windmillHeight ≈ 642.9, windmillWidth
            // ≈ 107.1 and hubRadius ≈ 17.9.
            float totalHeight = getHeight() - canvasSpacingFrame * 2;

            // the blades take 40/140 of the remaining height
            bladeLength = totalHeight * 40 / 140;
            // the rest is the height of the tower below the hub
            windmillHeight = totalHeight - bladeLength;

            windmillWidth = windmillHeight / 6;

            hubRadius = windmillWidth * ratio / 3;

            // The hub sits bladeLength below the top spacing so the upper blade fits; for a height
            // of 1000 that is y ≈ 307.1.
            center = new PointF(getWidth() / 2f, canvasSpacingFrame + bladeLength);
            // the shaders span the spacing and blade length set above
            initColors();
            initTip();
            initBlades();
        }
    }

    private void initBlades() {
        paths = new Path[partCount];
        highlightPaths = new Path[partCount];

        // Integer division: 3 blades get 120 degrees each, while 7 get 51, leaving 3 degrees of
        // the circle uncovered.
        int bladeSliceDegree = 360 / partCount;
        float currentAngle = startDegree;
        for (int i = 0; i < partCount; i++) {
            float actualAngle = currentAngle + (bladeSliceDegree * i);
            // Each shaded slice is an arc of radius bladeLength, closed through the hub centre
            // into a pie wedge.
            Path path = GeometryUtils.arcPath(center,
                    bladeLength, (currentAngle + (bladeSliceDegree * i)), bladeSliceDegree, 8, false, null);
            path.lineTo(center.x, center.y);
            path.close();
            paths[i] = path;


            // The white blade starts on the hub rim along the slice's first edge and reaches
            // bladeLength from the centre. With windmillWidth ≈ 107.1, its base is ≈ 17.9 wide and
            // its tip ≈ 8.9 wide.
            PointF bladeBase = GeometryUtils.pointOnCircle(center, hubRadius, actualAngle);
            float bladeHeight = bladeLength - hubRadius;
            float bladeWidth = clampMin(windmillWidth / 3 * ratio);
            highlightPaths[i] = createBladePath(bladeBase, clampMin(bladeWidth * ratio), bladeWidth, bladeHeight, actualAngle);
        }
    }


    private void initTip() {
        // The tower shape starts at the crossbar centre, points at 270 degrees and has length
        // windmillHeight - hubRadius, the distance from the crossbar to the hub rim. Its base is
        // windmillWidth / 3 wide.
        PointF tipBase = new PointF(center.x, center.y + windmillHeight);
        float bladeWidth = windmillWidth / 3;
        tipPath = createBladePath(tipBase, clampMin(bladeWidth * ratio), bladeWidth, windmillHeight - hubRadius, 270);
    }

    private void initColors() {
        // The three fixed start colors match the default partCount of 3; the end colors of 0 are
        // fully transparent.
        startShadowColor = new int[]{
                Color.parseColor("#1A" + "FFFFFF"),
                Color.parseColor("#33" + "FFFFFF"),
                Color.parseColor("#66" + "FFFFFF")
        };

        endShadowColor = new int[]{0, 0, 0};

        // Any other blade count replaces both arrays with random opaque colors, chosen anew on
        // every rebuild.
        if (startShadowColor.length != partCount) {
            startShadowColor = new int[partCount];
            fillRandomColors(startShadowColor);

            endShadowColor = new int[partCount];
            fillRandomColors(endShadowColor);
        }
        initShaders();
    }

    private void initShaders() {
        shaders = new Shader[partCount];
        for (int i = 0; i < partCount; i++) {

            // The gradient runs vertically from y 0 to canvasSpacingFrame + 2 × bladeLength, the
            // bottom of the blade circle (564 for a height of 1000), and mirrors beyond it. It is
            // applied on the rotated canvas, so it turns with the blades.
            this.shaders[i] = new LinearGradient(0, 0, 0, canvasSpacingFrame + bladeLength * 2, startShadowColor[i], endShadowColor[i], Shader.TileMode.MIRROR);
        }
    }

    private void fillRandomColors(int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            colors[i] = randomColor();
        }
    }


    private void invalidateIfRunning() {
        if (!paused) {
            // call onDraw again.
            invalidate();
        }
    }

    /**
     * Builds the same white blade shape that initBlades stores in highlightPaths, for any angle,
     * and fills it.
     */
    private void drawBladeHighlight(Canvas canvas, float angle) {

        PointF bladeBase = GeometryUtils.pointOnCircle(center, hubRadius, angle);
        float bladeHeight = bladeLength - hubRadius;
        float bladeWidth = clampMin(windmillWidth / 3 * ratio);
        Path bladePath = createBladePath(bladeBase, clampMin(bladeWidth * ratio), bladeWidth, bladeHeight, angle);
        canvas.drawPath(bladePath, fillPaint);

    }

    /**
     * Builds the same wedge that initBlades stores in paths, anew on each call, and fills it with
     * shader i.
     */
    private void drawBladeShaded(Canvas canvas, float radius, float startAngle, float bladeSliceDegree, int i) {
        Path p = GeometryUtils.arcPath(center, radius, startAngle, bladeSliceDegree, 8, false, null);
        p.lineTo(center.x, center.y);
        p.close();
        gradientPaint.setShader(shaders[i]);
        canvas.drawPath(p, gradientPaint);
    }


    private int randomColor() {
        // Creates a new Random on each call; alpha is fixed at 255.
        Random rnd = new Random();
        return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getHeight holds the size from the previous layout pass, so the first measure keeps the
        // ImageView result. Later passes ask for a width of twice the spacing plus bladeLength,
        // e.g. 614 for a height of 1000, which fits the blade circle with spacing on each side.
        int height = getHeight();
        if (height > 0) {
            // 5% of the height is kept as spacing at the top and bottom
            float canvasSpacing = height * 5 / 100;
            float totalHeight = getHeight() - canvasSpacing * 2f;

            // the blades take 40/140 of the remaining height
            float bladeLength = totalHeight * 40 / 140;

            setMeasuredDimension(resolveSize((int) ((canvasSpacing + bladeLength) * 2f), widthMeasureSpec),
                    resolveSize(height, heightMeasureSpec));
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        releaseResources();
        super.onDetachedFromWindow();
    }

    /**
     * Called before the view is detached to release its drawing resources.
     */
    private void releaseResources() {

        // The paints stay for a later attach; the geometry is rebuilt on the next draw.
        center = null;
        startShadowColor = endShadowColor = null;
        tipPath = null;
        shaders = null;
        paths = highlightPaths = null;
    }


    private void recycleAll(Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            recycleBitmap(bitmap);
        }
    }

    /**
     * Always returns null, so a caller can clear its own field by assigning the result.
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
        // Pausing stops invalidateIfRunning from scheduling the next frame.
        paused = !enabled;
        // restarts the redraw loop that a pause ended
        invalidate();
    }

    public void setSpeed(float speed) {
        // Takes effect on the next frame, with no rebuild needed.
        this.speed = speed;
    }

    public void setNumOfParts(int numOfParts) {
        partCount = numOfParts;
        // the blade arrays are rebuilt for the new count on the next draw
        startShadowColor = null;
    }

    public void setStartDegree(int startDegree) {
        // Used only when the geometry is rebuilt, so it must be set before the first draw or be
        // followed by setNumOfParts or a detach.
        this.startDegree = startDegree;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action is passed unchanged to the ImageView handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_MOVE:
                break;
        }

        return super.onTouchEvent(event);
    }
}
