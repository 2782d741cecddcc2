package com.raltetra.fyngeez;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): Robolectric creates the app from the manifest, opens the launcher
 * activity and binds the keyboard to an editor; each screen is saved under target/screens/.
 * Not part of the test suite (its name matches no surefire pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        FynGeezHelp help = Robolectric.buildActivity(FynGeezHelp.class).setup().visible().get();
        TestSupport.idle();
        save(help.getWindow().getDecorView(), "help.png");

        TestSupport.Bound bound = TestSupport.bind(0);
        save(bound.inputView, "keyboard.png");
    }

    private static void save(View v, String name) throws Exception {
        if (v.getWidth() == 0)
            TestSupport.layout(v, 720);
        assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("saved " + new File(dir, name).getAbsolutePath());
    }
}
