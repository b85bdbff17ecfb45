package com.brilarix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The start (mvn -B test -Dtest=Start): the host's part only. Starts the backend stand-in, points
 * the app at it, opens the app's launcher activity as the system would (the application class
 * JApplication comes from the manifest), prints the screen's texts and saves a screenshot under
 * target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		AppTestSupport.backend();
		System.out.println("Server (backend stand-in): " + JApi.server());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class
				.forName(launch.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		ShadowLooper.idleMainLooper();

		System.out.println("Application: " + screen.getApplication().getClass().getName());
		System.out.println("Screen: " + launcher.getName());
		View decor = screen.getWindow().getDecorView();
		print(decor);

		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target", "start-" + launcher.getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/** Prints each shown text view: its kind, id and text (an empty field's hint). */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().length() > 0 || !(v instanceof EditText) ? t.getText().toString()
					: "(" + t.getHint() + ")";
			System.out.println("  " + v.getClass().getSimpleName() + " " + id + ": " + text);
		} else if (v.getContentDescription() != null && v.isClickable()) {
			System.out.println("  " + v.getClass().getSimpleName() + " " + id + ": [" + v.getContentDescription() + "]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
