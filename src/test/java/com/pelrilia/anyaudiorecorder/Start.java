/*
 * Launches the app the way the launcher does and dumps its first screen. It prints the text of
 * every text view depth-first, marking switches [on] or [off]. It then draws the whole window into
 * a bitmap and writes it to target/screen.png. The NATIVE graphics mode is what makes the drawing
 * produce real pixels.
 */
package com.pelrilia.anyaudiorecorder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// Not a test: starts the app as the launcher does, with Robolectric as the phone (mvn test -Dtest=Start).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The package's launch intent gives the activity the same action and category it gets from
        // the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelrilia.anyaudiorecorder");
        View screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get().getWindow().getDecorView();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            String state = view instanceof CompoundButton ? ((CompoundButton) view).isChecked() ? "[on] " : "[off] " : "";
            System.out.println(state + ((TextView) view).getText());
        }
        // For a view that is not a group, the condition fails at once, so a leaf prints only
        // itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
