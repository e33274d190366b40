package com.dallavan.weatherapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.weatherapp.customviews.MultiSwipeRefreshLayout;
import com.dallavan.weatherapp.customviews.SunriseView;
import com.dallavan.weatherapp.customviews.WindmillView;
import com.weatherteam.rainforecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the app's own controls, as the tab layout (w_content_weather) holds them. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private final View content = LayoutInflater.from(AppHost.app()).inflate(R.layout.w_content_weather, null);

    /** Lays the view out at the size and draws the given number of frames; returns the last. */
    private static Bitmap frames(View view, int width, int height, int count) {
        if (view.getWidth() != width) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            bitmap.eraseColor(Color.TRANSPARENT);
            view.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    /** Centre {x, y} and pixel count of the opaque amber sun icon between the arc's ends. */
    private static float[] sun(Bitmap b) {
        float x = 0, y = 0, n = 0;
        for (int j = 0; j < b.getHeight(); j++) {
            for (int i = b.getWidth() / 5; i < b.getWidth() * 4 / 5; i++) {
                int c = b.getPixel(i, j);
                if (Color.alpha(c) == 255 && Color.red(c) > 200 && Color.blue(c) < 90
                        && Color.green(c) > 120 && Color.green(c) < 230) {
                    x += i;
                    y += j;
                    n++;
                }
            }
        }
        return new float[]{x / n, y / n, n};
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sunriseViewMovesTheSunToTheTimeOfDayAndReplaysOnTap() {
        SunriseView view = (SunriseView) content.findViewById(R.id.cv_sunrise);
        view.setAnimationEnabled(true);
        view.setTimes("6:00", "18:00", "9:00");
        // the first frame shows the sun at sunrise (180 degrees: the left end of the horizon)
        float[] rise = sun(frames(view, 1000, 500, 1));
        float cx = 500, cy = rise[1], radius = cx - rise[0];
        assertEquals("the arc spans half the width", 250, radius, 3);
        // then it climbs to 180 + a quarter of 180 (9:00 of 6:00 to 18:00)
        float[] now = sun(frames(view, 1000, 500, 100));
        double angle = Math.toDegrees(Math.atan2(now[1] - cy, now[0] - cx)) + 360;
        assertEquals(225, angle, 1.5);
        assertEquals(radius, Math.hypot(now[0] - cx, now[1] - cy), 3);

        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, now[0], now[1], 0));
        float[] replay = sun(frames(view, 1000, 500, 1));
        assertEquals(rise[0], replay[0], 1);
        assertEquals(rise[1], replay[1], 1);
        float[] again = sun(frames(view, 1000, 500, 100));
        assertEquals(now[0], again[0], 1);
        assertEquals(now[1], again[1], 1);

        // after sunset the arc stays empty
        view.setAnimationEnabled(true);
        view.setTimes("6:00", "18:00", "20:00");
        assertEquals(0, sun(frames(view, 1000, 500, 200))[2], 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sunriseViewSizesItselfAndKeepsItsIcons() {
        SunriseView view = (SunriseView) content.findViewById(R.id.cv_sunrise);
        // a height left to the view is half its width, from the first pass on
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(500, view.getMeasuredHeight());

        // detached and attached again (as by a pager), it still draws its sun
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(content);
        activity.setContentView(new View(activity));
        activity.setContentView(content);
        view.setAnimationEnabled(true);
        view.setTimes("6:00", "18:00", "12:00");
        assertTrue(sun(frames(view, 1000, 500, 1))[2] > 0);
    }

    /** Opaque white pixels (the blades, tower, crossbar and hub). */
    private static boolean[] white(Bitmap b) {
        boolean[] mask = new boolean[b.getWidth() * b.getHeight()];
        for (int k = 0; k < mask.length; k++) {
            int c = b.getPixel(k % b.getWidth(), k / b.getWidth());
            mask[k] = Color.alpha(c) == 255 && Color.red(c) > 245 && Color.green(c) > 245 && Color.blue(c) > 245;
        }
        return mask;
    }

    /** Share of the white pixels of either picture that the other lacks. */
    private static double difference(boolean[] a, boolean[] b) {
        int either = 0, one = 0;
        for (int k = 0; k < a.length; k++) {
            either += a[k] || b[k] ? 1 : 0;
            one += a[k] != b[k] ? 1 : 0;
        }
        return (double) one / either;
    }

    private static WindmillView windmill(View view) {
        if (view instanceof WindmillView) {
            return (WindmillView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WindmillView found = windmill(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void windmillViewTurnsItsBlades() {
        WindmillView view = windmill(content);
        boolean[] start = white(frames(view, 400, 600, 1));
        // 2.5 degrees a frame: after 24 more frames the blades stand at 60 degrees, after 48 at
        // 120, where the three blades cover the places of the first picture again
        boolean[] sixty = white(frames(view, 400, 600, 24));
        boolean[] oneTwenty = white(frames(view, 400, 600, 24));
        assertTrue(difference(start, sixty) > 0.3);
        assertTrue(difference(start, oneTwenty) < 0.2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void windmillViewShadesItsSlicesRestartsAndTakesAnotherPartCount() {
        WindmillView view = windmill(content);
        view.setAnimationEnabled(false);
        Bitmap b = frames(view, 400, 600, 1);
        // the slice's shade fades from the top down: at 300 degrees, the outer end is denser
        double bladeLength = 540 * 40 / 140.0, cy = 30 + bladeLength, sin = Math.sin(Math.toRadians(300));
        int outer = Color.alpha(b.getPixel(200 + (int) (0.9 * bladeLength / 2), (int) (cy + 0.9 * bladeLength * sin)));
        int inner = Color.alpha(b.getPixel(200 + (int) (0.3 * bladeLength / 2), (int) (cy + 0.3 * bladeLength * sin)));
        assertTrue(outer + " over " + inner, outer > inner + 10);

        // paused, nothing asks for a frame; enabled again, the next one is asked for
        assertFalse(view.isDirty());
        view.setAnimationEnabled(true);
        assertTrue(view.isDirty());

        // a fourth blade after the first frames: the blades are built anew for it
        view.setNumOfParts(4);
        assertTrue(difference(white(b), white(frames(view, 400, 600, 1))) > 0.2);
    }

    @Test
    public void multiSwipeRefreshLayoutRefreshesFromItsScrollViewAtTheTop() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = DrawerTest.launchLoaded(host).get();
        final SwipeRefreshLayout container = DrawerTest.tab(activity, 0).getSwipeRefresh();
        View scroll = container.findViewById(R.id.nested_scroll_view);
        assertTrue(container instanceof MultiSwipeRefreshLayout);

        scroll.scrollTo(0, 100);
        assertTrue(container.canChildScrollUp());
        scroll.scrollTo(0, 0);
        assertFalse(container.canChildScrollUp());

        // a pull down from the top of the tab starts a refresh, which stops when the results are in
        long t = SystemClock.uptimeMillis();
        float x = container.getWidth() / 2f;
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int y = 90; y <= 450; y += 40) {
            container.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 450, 0));
        assertTrue(container.isRefreshing());
        // The spinner slides to its place; Android's drawing then calls the spinner's
        // onAnimationEnd, which tells the listener. Robolectric runs the slide but skips that call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(container, "mCircleView"), "onAnimationEnd");
        host.waitFor("the refresh to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !container.isRefreshing();
            }
        });
    }
}
