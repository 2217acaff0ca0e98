/*
 * Launches the app, prints each visible text in layout order, draws the laid-out decor view into a
 * bitmap and writes it as a PNG under target. NATIVE graphics mode makes the drawing produce real
 * pixels.
 */
package com.melmevan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melmevan.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start command (see README): launches the app, prints the home screen, saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        MainActivity a = Run.start();
        for (String t : Run.texts(a)) System.out.println(t);
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
