/*
 * The phone stand-in (see README): with Robolectric as the Android host, it does a phone's part and
 * no more. It mounts the storage card, starts the store stand-in, opens the launcher activity
 * (OSLWPrompt) and runs the live wallpaper (OSLWService's Engine) on a bitmap-backed surface of a
 * phone's size for a few seconds of frames. What each shows is saved as PNG under target/phone and
 * the text on screen, dialogs included, is printed. It is started by the README's start command,
 * not by the test command.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.christmas_magic.OSLWPrompt;
import com.lannoren.christmas_magic.OSLWService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {
	private static final File OUT = new File("target/phone");

	@Test
	public void run() throws Exception {
		OUT.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StoreServer store = new StoreServer(new File("stubs/store"));
		store.start();
		try {
			Activity prompt = Robolectric.buildActivity(OSLWPrompt.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			show("prompt", prompt.getWindow().getDecorView(), ShadowDialog.getLatestDialog());

			View screen = prompt.getWindow().getDecorView();
			BitmapHolder holder = new BitmapHolder(screen.getWidth(), screen.getHeight());
			OSLWService service = Robolectric.buildService(OSLWService.class).create().get();
			OSLWService.Engine engine = service.onCreateEngine();
			engine.onCreate(holder);
			engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
			engine.onVisibilityChanged(true);
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
			save("wallpaper", holder.getBitmap());
			System.out.println("[wallpaper] " + holder.getPostedFrames() + " frames drawn, saved as " + new File(OUT, "wallpaper.png"));
			engine.onVisibilityChanged(false);
			engine.onDestroy();
			service.onDestroy();
		} finally {
			store.stop();
		}
	}

	/** Saves the screen with its dialog on top and prints the text both show. */
	private void show(String name, View screen, Dialog dialog) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		screen.draw(canvas);
		printText("[" + name + "] ", screen);
		if (dialog != null && dialog.isShowing()) {
			View dlg = dialog.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			canvas.save();
			canvas.translate((bmp.getWidth() - dlg.getWidth()) / 2, (bmp.getHeight() - dlg.getHeight()) / 2);
			dlg.draw(canvas);
			canvas.restore();
			printText("[" + name + " dialog] ", dlg);
		}
		save(name, bmp);
	}

	private void printText(String prefix, View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(prefix + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(prefix, ((ViewGroup) view).getChildAt(i));
	}

	private void save(String name, Bitmap bmp) throws Exception {
		File f = new File(OUT, name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[" + name + "] saved " + f);
	}
}
