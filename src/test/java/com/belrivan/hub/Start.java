/*
 * The start: the host's part and no more. Android hosts this app; here Robolectric does. Launches
 * the launcher activity at a phone's size, saves a PNG of each screen under target/start/, prints
 * the texts on it, and does the same for each activity that a screen starts. The hub address comes
 * from -Dstart.hub (the README points it at the stand-in hub). Not part of the normal test run.
 */
package com.belrivan.hub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        String hub = System.getProperty("start.hub");
        if (hub != null && hub.length() > 0) TestHub.prefs().setHub(hub);
        Intent next = new Intent(TestHub.ctx(), LoginActivity.class);
        for (int i = 0; i < 5 && next != null && next.getComponent() != null; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(type, next).setup().get();
            TestHub.idle();
            show(a);
            next = shadowOf(a).getNextStartedActivity();
        }
    }

    private static void show(Activity a) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/start/" + a.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, os); }
        System.out.println("== " + a.getClass().getSimpleName() + " → " + out.getPath());
        for (TextView t : TestHub.views(root, TextView.class)) {
            if (t.getVisibility() != View.VISIBLE) continue;
            String s = t.getText().toString();
            if (t instanceof EditText && s.isEmpty() && t.getHint() != null) s = "[" + t.getHint() + "]";
            if (!s.isEmpty()) System.out.println("   " + s.replace('\n', ' '));
        }
    }
}
