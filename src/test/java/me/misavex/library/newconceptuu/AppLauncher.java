/*
 * Launches the app through AppRun to the first screen it opens. It then prints the content
 * server's address, its data folder and that screen's class, and walks the screen's view tree. One
 * line is printed for each visible leaf view, with a TextView's text or a WebView's last loaded
 * URL. Finally it draws the whole window into an ARGB bitmap and writes it as a PNG. The NATIVE
 * graphics mode is what makes that drawing produce real pixels rather than a blank image.
 */
package me.misavex.library.newconceptuu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the content-server stand-in, runs Cover under Robolectric
 * through to the screen it opens, prints what that screen shows and saves a screenshot to
 * target/screen.png. Not a test: its name keeps it out of `mvn test`; run it with
 * `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Activity screen = AppRun.launch();
        // launch has already started the one shared server, so server() returns that same instance
        // here.
        System.out.println("content server: http://" + AppRun.server().getHost() + "/ data " + AppRun.serverData);
        System.out.println("screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView().getRootView();
        print(root, "  ");
        // The bitmap takes the root view's laid-out size, which setup during launch has already
        // measured.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Recurses depth-first, but only leaves print a line and the indent is passed on unchanged, so
     * the output is a flat list. An invisible or gone view hides its whole subtree. A WebView is a
     * ViewGroup but is printed as a leaf, so its internal children are never listed.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String line = v.getClass().getSimpleName();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) line += " \"" + ((TextView) v).getText() + "\"";
        if (v instanceof WebView) line += " url=" + shadowOf((WebView) v).getLastLoadedUrl();
        if (!(v instanceof ViewGroup) || v instanceof WebView) {
            System.out.println(indent + line);
            return;
        }
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
    }
}
