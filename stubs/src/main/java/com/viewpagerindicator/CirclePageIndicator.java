/*
 * Stand-in for the circle indicator of an outside view-pager-indicator library (published only
 * as an apklib): draws one dot per page of the ViewPager and fills the current one.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page, centred; the current page's dot is filled, the others are outlined.
 */
public class CirclePageIndicator extends View {

    private static final int DOT_RADIUS_DP = 4;
    private static final int DOT_SPACING_DP = 16;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;

    private ViewPager viewPager;
    private int currentPage = 0;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        // Sizes and colours are fixed in this stub; the library reads them from layout attributes
        // such as fillColor and radius.
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = DOT_RADIUS_DP * density;
        spacing = DOT_SPACING_DP * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(0xB3FFFFFF);
    }

    /**
     * Follows the pager's current page from now on.
     */
    public void setViewPager(ViewPager pager) {
        // A pager without an adapter is accepted here and draws no dots, whereas the library
        // throws IllegalStateException; each call also adds a listener, while the library replaces
        // its one.
        viewPager = pager;
        currentPage = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        int desiredWidth = (int) (getPaddingLeft() + getPaddingRight() + count * spacing);
        int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 2);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float startX = getPaddingLeft() + (contentWidth - (count - 1) * spacing) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float centerX = startX + i * spacing;
            canvas.drawCircle(centerX, centerY, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }
}
