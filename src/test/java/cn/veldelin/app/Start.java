package cn.veldelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: `mvn -q test -Dtest=Start` launches MainActivity under Robolectric, the Android host
 * here, and plays the device's part only: the screen (frame steps of the main looper's clock, the
 * window drawn each step) and the media framework. It prints the page shown and writes
 * target/start.png. With -Dverify it passes the boolean extra "verify" and prints
 * files/verification.txt instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class Start {
    @Test
    public void launch() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        boolean verify = System.getProperty("verify") != null;
        if (verify) intent.putExtra("verify", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent)
                .create().start().resume().visible().get();
        if (verify) {
            System.out.println(new String(Files.readAllBytes(
                    new File(activity.getFilesDir(), "verification.txt").toPath()), "UTF-8"));
            return;
        }
        View window = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // About 5.4 s of opening scene, then the 800 ms fade of the white layer over home.
        for (int step = 0, after = 0; step < 1000 && after < 60; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(frame));
            if (!activity.route.equals("opening")) after++;
        }
        StringBuilder texts = new StringBuilder();
        List<TextView> views = new ArrayList<>();
        Harness.collect(window, views, TextView.class);
        for (TextView view : views) if (view.getText().length() > 0) texts.append(view.getText()).append('\n');
        System.out.println("route: " + activity.route + "\n" + texts);
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
