/*
 * Stand-in for the swipe button of an outside swipe-button library (the library is not served
 * by the registries here): a track with a centred label and a thumb that the user drags to the
 * end to activate it.
 */
package com.ebanx.swipebtn;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Swipe-to-activate control built in code. The label comes from android:text in the layout.
 * Dragging the thumb all the way to the right end reports onStateChange(true); a drag that stops
 * short springs back.
 */
@SuppressWarnings("deprecation")
public class SwipeButton extends RelativeLayout {

    private static final int THUMB_SIZE_DP = 56;
    private static final long SPRING_BACK_MS = 200;

    private final TextView thumb;
    private OnStateChangeListener onStateChangeListener;

    /** Touch x where the current drag started, and the thumb's offset at that moment. */
    private float downX;
    private float downTranslation;
    private boolean dragging = false;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        int thumbSize = (int) (THUMB_SIZE_DP * density);

        GradientDrawable track = new GradientDrawable();
        track.setColor(0x40FFFFFF);
        track.setCornerRadius(thumbSize / 2f);
        setBackgroundDrawable(track);
        setMinimumHeight(thumbSize);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence labelText = a.getText(0);
        a.recycle();

        TextView label = new TextView(context);
        label.setText(labelText);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(label, labelParams);

        GradientDrawable knob = new GradientDrawable();
        knob.setShape(GradientDrawable.OVAL);
        knob.setColor(0xFFFFFFFF);
        thumb = new TextView(context);
        thumb.setBackgroundDrawable(knob);
        thumb.setText("\u00BB");
        thumb.setTextColor(0xFF37474F);
        thumb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        thumb.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams thumbParams = new RelativeLayout.LayoutParams(thumbSize, thumbSize);
        thumbParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        thumbParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(thumb, thumbParams);
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    /** How far the thumb can travel: from the left end to the right end of the track. */
    private float getMaxTravel() {
        return getWidth() - getPaddingRight() - thumb.getRight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float thumbLeft = thumb.getLeft() + thumb.getTranslationX();
                float thumbRight = thumb.getRight() + thumb.getTranslationX();
                // A drag starts only on the thumb.
                if (event.getX() >= thumbLeft && event.getX() <= thumbRight) {
                    thumb.animate().cancel();
                    dragging = true;
                    downX = event.getX();
                    downTranslation = thumb.getTranslationX();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float translation = downTranslation + event.getX() - downX;
                    thumb.setTranslationX(Math.max(0, Math.min(translation, getMaxTravel())));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float maxTravel = getMaxTravel();
                    boolean reachedEnd = event.getActionMasked() == MotionEvent.ACTION_UP
                            && maxTravel > 0 && thumb.getTranslationX() >= maxTravel;
                    thumb.animate().translationX(0).setDuration(SPRING_BACK_MS).start();
                    if (reachedEnd && onStateChangeListener != null) {
                        onStateChangeListener.onStateChange(true);
                    }
                    return true;
                }
                return false;
            default:
                return dragging;
        }
    }
}
