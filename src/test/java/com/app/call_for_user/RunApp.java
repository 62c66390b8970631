/*
 * Runs the app once outside the normal assertions. The Backend instance is created first so that
 * its url can be printed later. Waits read the static MainActivity.registrationStatus, and the
 * static sipEngine and the backend are stopped last so that nothing keeps running after the
 * render.
 */
package com.app.call_for_user;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's run command: starts the backend stand-in, points the app at it, launches
 * MainActivity with the demo account, waits for provisioning and registration, prints the
 * screen's visible texts and saves target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        Backend backend = new Backend();
        // The account can be chosen with the run.user and run.password system properties, and the
        // demo account is the default.
        Backend.signIn(System.getProperty("run.user", "919800000001"), System.getProperty("run.password", "demo1234"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> MainActivity.registrationStatus.startsWith("Registration"));
        Backend.await(() -> activity.findViewById(R.id.pager) != null);
        // This condition never holds, so the call uses await's whole wait and gives pending work
        // time to settle. The result is ignored.
        Backend.await(() -> false);
        View root = activity.getWindow().getDecorView();
        System.out.println("Backend: " + backend.url + "  Registration: " + MainActivity.registrationStatus);
        System.out.println("Screen texts:");
        printTexts(root);
        // The qualifiers set a 360×640 dp screen at xhdpi (2×), so the decor view is about
        // 720×1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
        MainActivity.sipEngine.stop();
        backend.stop();
    }

    /**
     * Walks the tree depth-first. isShown is false for any view with a hidden ancestor, so
     * returning early skips whole hidden subtrees.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
