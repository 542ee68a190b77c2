package com.ralsarex.mobile72.js.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The host's part of a start: the manifest's launcher, the looper for app.seconds, the visible texts, a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		long start = System.currentTimeMillis();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("[launch] application " + app.getClass().getName() + ", launcher " + launcher.getName());
		Activity shown = Robolectric.buildActivity(launcher, intent).setup().get();
		long end = start + 1000L * Long.getLong("app.seconds", 3);
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			// the app's clock moves on with the real one, so delayed posts run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// the host opens each screen that the app starts, as the system would
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				System.out.println("[launch] started " + cls.getName());
				shown = Robolectric.buildActivity(cls, next).setup().get();
			}
		}
		View root = shown.getWindow().getDecorView();
		System.out.println("[launch] screen " + shown.getClass().getName());
		printTexts(root, "");
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File("target/screenshots/launch.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("[launch] screenshot " + out.getAbsolutePath());
		System.out.println("[launch] ok in " + (System.currentTimeMillis() - start) + " ms");
	}

	private static void printTexts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("[launch] " + indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
