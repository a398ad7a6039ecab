/*
 * Drives the launcher intent through SplashActivity and advances the main looper three seconds,
 * then builds HomeActivity from the intent the splash started. Home's decor view is drawn into an
 * ARGB bitmap and saved as PNG. Finally the view tree is printed with ids, texts and hidden marks,
 * indented by depth.
 */
package com.dratero.sexlogcam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android's launcher would (not part of the suite: surefire's default includes
 * skip the name): SplashActivity, then the HomeActivity it hands over to; prints Home's views and
 * writes its PNG. mvn -q test -Dtest=Launcher [-Dshot=target/home.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        // Three seconds exceeds the 2500 ms first-launch delay seen in the splash tests, so the
        // next activity has been started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash -> " + next.getComponent().getClassName());
        // Built from the captured intent, so any extras the splash set reach Home.
        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        View root = home.getWindow().getDecorView();
        // The bitmap size comes from the laid-out decor view, under the 360x640 dp xhdpi
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The shot system property overrides the default path. FileOutputStream fails if the
        // parent directory does not exist.
        File png = new File(System.getProperty("shot", "target/home.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        dump(root, "");
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        // Views without an id print none; others print their resource entry name.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            // Recurses into each child, adding two spaces of indent per level.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
