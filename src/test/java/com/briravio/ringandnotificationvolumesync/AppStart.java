/*
 * Runs the launch path end to end: it collects every service start that building the main activity
 * queues, runs each one through a fresh MyService, then lays the window out at a fixed 1080 by
 * 1920 pixels before drawing it and walking its views.
 */
package com.briravio.ringandnotificationvolumesync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: opens the app under Robolectric, which stands in for the phone, as its
 * user would, runs each service intent that the screen starts through MyService, writes the main
 * screen to target/screen.png and prints its state. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started;
        int startId = 0;
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // drained, and startId counts 1, 2, ... in start order.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(MyService.class, started).create().startCommand(0, ++startId);
            System.out.println("Started MyService with TYPE=" + started.getStringExtra("TYPE"));
        }

        View root = activity.getWindow().getDecorView();
        // EXACTLY fixes the window at 1080 by 1920 whatever the content asks for, and layout must
        // run before draw, or the views would have no size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        print(activity.findViewById(android.R.id.content));
        System.out.println("Screen written to target/screen.png");
    }

    /**
     * Depth first in child order; a view that is not VISIBLE is skipped with its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Switch is tested before TextView because a Switch is itself a TextView; "on " is padded
        // to the width of "off".
        if (view instanceof Switch) {
            Switch s = (Switch) view;
            System.out.println("[" + (s.isChecked() ? "on " : "off") + "] " + s.getText()
                    + (s.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
