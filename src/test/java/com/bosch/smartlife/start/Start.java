package com.bosch.smartlife.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.smartlife.AppRunner;
import com.bosch.smartlife.R;
import com.bosch.smartlife.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static com.bosch.smartlife.Ui.idle;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots the app under Robolectric as Android would (the stand-ins, the application from the
 * manifest, then the launcher activity) and saves a PNG of each screen a person sees on first launch.
 * Run with: mvn -B test-compile exec:exec@start   (PNGs in target/screens)
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * Runs this class as a program. The exit code is 1 on any failure, so a build step running it
     * fails.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The start.out system property overrides the output folder.
     */
    private final File out = new File(System.getProperty("start.out", "target/screens"));

    @Test
    public void firstLaunch() throws Exception {
        out.mkdirs();
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Looper time runs on 2100 ms so the launch screen has moved on to the welcome pager
        // before it is read.
        idle(2100);
        ViewPager pager = launch.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Without a smooth scroll, the page is in place after a short idle.
            pager.setCurrentItem(i, false);
            idle(500);
            save(launch, "welcome-" + (i + 1));
        }
        // ViewPager keeps neighbouring pages as children too, so the one whose button is visible
        // is picked.
        visibleButton(pager).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class comes from the started intent, so the run follows wherever the button leads.
        Activity login = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        idle(500);
        save(login, "login");
    }

    private static View visibleButton(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.btnExperience);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                return button;
            }
        }
        throw new AssertionError("no visible btnExperience");
    }

    private void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap is the decor view's size: 720×1280 px for w360dp-h640dp at xhdpi, which is 2
        // px per dp.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The view is drawn again after a second of looper time, so whatever the first draw set
        // going shows in the saved image.
        idle(1000);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream(new File(out, name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen: " + new File(out, name + ".png"));
    }
}
