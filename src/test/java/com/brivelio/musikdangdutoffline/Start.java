/*
 * Boots the app under Robolectric as the launcher would. It resets shared test state, starts the
 * music host and binds the two audio services. It then resolves the launcher activity from the
 * manifest, drives it through setup and runs whatever services that start triggered. Last, it
 * walks the visible view tree printing non-empty texts and renders the decor view into a PNG.
 */
package com.brivelio.musikdangdutoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): runs the app as Android would, under Robolectric. It starts the music host,
 * launches the manifest's MAIN/LAUNCHER activity, prints what the screen shows and saves a picture
 * of it to target/start.png. Not part of the test run; started with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TestSupport.reset();
        TestSupport.host();
        TestSupport.bindServices();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TestSupport.app().getPackageName());
        // get(0) throws when the manifest declares no MAIN/LAUNCHER activity; with several, the
        // first one the package manager returns is used.
        ResolveInfo launcher = TestSupport.app().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main.setClassName(TestSupport.app(), cls.getName())).setup().get();
        // Runs after setup, so the services the activity started during creation are driven before
        // the screen is read.
        TestSupport.runStartedServices();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + cls.getSimpleName() + " shows:");
        print(root);
        // The decor view has its laid-out size only after setup; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture saved to target/start.png");
    }

    private static void print(View view) {
        // An invisible or gone view is skipped with its whole subtree, so texts nested under it
        // never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
