/*
 * The start: runs the server's stand-in and its chat and launches MainActivity as Android would,
 * under Robolectric, then prints the texts on the screen and saves a screenshot to
 * target/screenshot.png. With -Dq3check.user and -Dq3check.password it logs in first, then opens the
 * chat, sends a message and prints the chat's texts.
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubserver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dsi.q3check.MainActivity;

import URLS.URLS_2;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.Start(0);
		URLS_2.SERVER_URL_MAIN = server.Url();
		ChatServer chat = ChatServer.Start(server, 0);
		URLS_2.WEB_SOCKET_SERVER_URL_MAIN = chat.Url();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (System.getProperty("q3check.user") != null) {
			ViewGroup page = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
			ViewGroup form = (ViewGroup) page.getChildAt(0);
			((EditText) form.getChildAt(0)).setText(System.getProperty("q3check.user"));
			((EditText) form.getChildAt(1)).setText(System.getProperty("q3check.password", ""));
			form.getChildAt(2).performClick();
			Idle(() -> a.CurrPage != MainActivity.Pages.PAGE_LOGIN);
		}
		System.out.println("Page: " + a.CurrPage);
		Print(a.getWindow().getDecorView());

		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");

		View chatButton = Find(root, "Chat");
		if (chatButton != null) {
			chatButton.performClick();
			View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			// the chat shows the history first (its newest message)
			JSONArray history = server.Table("chat");
			String strNewest = history.length() == 0 ? null : history.getJSONObject(history.length() - 1).getString("Text");
			Idle(() -> strNewest == null || Find(window, strNewest) != null);
			((EditText) Find(window, "Type a message")).setText("Hello from the start");
			Find(window, "Send").performClick();
			Idle(() -> Find(window, "Hello from the start") != null);
			System.out.println("Chat:");
			Print(window);
		}
		chat.Stop();
		server.Stop();
	}

	/** Runs the main looper until done holds, for at most 5 s. */
	private static void Idle(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The shown text view under v whose hint is strText or whose text has it as a line, or null. */
	private static View Find(View v, String strText) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && (Arrays.asList(((TextView) v).getText().toString().split("\r\n")).contains(strText) || strText.equals("" + ((TextView) v).getHint())))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = Find(((ViewGroup) v).getChildAt(i), strText);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void Print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			System.out.println((text.length() > 0 ? text : "[" + ((TextView) v).getHint() + "]"));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				Print(((ViewGroup) v).getChildAt(i));
	}
}
