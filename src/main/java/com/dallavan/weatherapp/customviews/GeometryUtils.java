package com.dallavan.weatherapp.customviews;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Circle geometry for the custom views. Angles are in degrees as on a Canvas: 0 points right,
 * 90 down, 180 left and 270 up.
 */
public class GeometryUtils {

    /** The point at the given angle on the circle around center. */
    public static PointF pointOnCircle(PointF center, float radius, float angleDegrees) {
        double radians = Math.toRadians(angleDegrees);
        return new PointF((float) (center.x + radius * Math.cos(radians)),
                (float) (center.y + radius * Math.sin(radians)));
    }

    /**
     * Adds an arc of the circle to path (or to a new path when null), split into segments parts.
     * forceMoveTo applies to the first part only; an empty path first moves to the start point.
     */
    public static Path arcPath(PointF center, float radius, float startAngle, float sweepAngle,
                               int segments, boolean forceMoveTo, Path path) {
        if (path == null) {
            path = new Path();
        }
        RectF oval = oval(center, radius);
        if (path.isEmpty()) {
            PointF start = pointOnCircle(center, radius, startAngle);
            path.moveTo(start.x, start.y);
        }
        float part = sweepAngle / segments;
        for (int i = 0; i < segments; i++) {
            path.arcTo(oval, startAngle + part * i, part, i == 0 && forceMoveTo);
        }
        return path;
    }

    /** Draws the arc (no centre) with the paint, which carries the dash effect. */
    public static void drawDashedArc(Canvas canvas, PointF center, float radius, float startAngle,
                                     float sweepAngle, Paint paint) {
        canvas.drawArc(oval(center, radius), startAngle, sweepAngle, false, paint);
    }

    private static RectF oval(PointF center, float radius) {
        return new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
    }
}
