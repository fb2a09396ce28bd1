/*
 * Walks the app's screen chain from the launcher activity under Robolectric, with native graphics
 * and a fixed screen size. For each screen it prints the class name, title and visible texts and
 * saves a PNG of the window. It then starts the activity that screen asked for, stopping when a
 * screen asks for none.
 */
package tortenex.yemoney;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README: mvn -q test -Dtest=AppStart): the launcher's part under Robolectric.
 * It starts the LAUNCHER activity, follows the screen it opens, and for each screen prints its
 * visible texts and writes a screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class AppStart extends AppRunner {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        while (screen != null) {
            show(screen);
            screen = follow(screen);
        }
    }

    static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        String name = screen.getClass().getSimpleName();
        StringBuilder texts = new StringBuilder("== " + name + ": " + screen.getTitle() + "\n");
        collectTexts(root, texts);
        System.out.print(texts);
        // The bitmap takes the decor view's laid-out size, set by the @Config qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        // Named by simple class name, so a screen shown twice overwrites its earlier file.
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden view is skipped with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to its hint in brackets; with no hint that gives "[null]",
            // which is left out.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.equals("[null]")) {
                // Newlines become " / " so each text stays on one output line.
                texts.append("  ").append(shown.replace("\n", " / ")).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
