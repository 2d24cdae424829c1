/*
 * Starts the app from its package's launch intent while a local security service server runs. It
 * checks the main grid against GridMenuUtil's icon and name arrays and that a first run goes on to
 * Scan. It prints the title, each cell name and the first screen opened, then renders the window
 * into a PNG. Before each test the server is started and its address is set as a system property;
 * after the test the server is stopped.
 */
package com.galmera.security2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmera.rpc.config.SuperSecurityConfig;
import com.galmera.rpc.security.model.VirusItem;
import com.galmera.rpc.security.security.SecurityTransport;
import com.galmera.rpc.stub.SecurityServiceStub;
import com.galmera.security2.util.GridMenuUtil;

/**
 * The app's start: SuperSecurity from its launcher intent, with the security service stand-in on
 * 127.0.0.1. Prints what the main screen shows and writes target/main-screen.png.
 * Run alone as: mvn test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
	/**
	 * Created for each test in startServer and stopped in stopServer.
	 */
	private SecurityServiceStub _server;

	@Before
	public void startServer() throws Exception {
		_server = new SecurityServiceStub(new ArrayList<VirusItem>(), new ArrayList<String>());
		System.setProperty(SuperSecurityConfig.SERVICE_URL_PROPERTY, _server.start());
		// Built after the property is set, so the config is created with this server's address
		// already in place.
		SecurityTransport.INSTANCE.setConfig(new SuperSecurityConfig());
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	@Test
	public void launcherIntentShowsTheMainMenu() throws Exception {
		Intent launch = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.galmera.security2");
		assertNotNull(launch);
		SuperSecurity main = Robolectric.buildActivity(SuperSecurity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = (GridView) main.findViewById(R.id.grid_menu);
		int[] icons = GridMenuUtil.getMainMenuIconResArray(main);
		int[] names = GridMenuUtil.getMainMenuNameResArray(main);
		// The grid must show nine cells; each cell's name and icon resource are compared with the
		// same position in the two arrays.
		assertEquals(9, grid.getChildCount());
		StringBuilder shown = new StringBuilder("Main screen: ")
				.append(((TextView) main.findViewById(R.id.title)).getText()).append('\n');
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			String name = ((TextView) cell.findViewById(R.id.menu_name)).getText().toString();
			assertEquals(main.getString(names[i]), name);
			assertEquals(icons[i], shadowOf(((ImageView) cell.findViewById(R.id.menu_icon)).getDrawable())
					.getCreatedFromResId());
			shown.append("  [").append(name).append("]\n");
		}
		// A first run starts Scan without any tap, so it is the first activity recorded.
		Intent next = shadowOf(main).getNextStartedActivity();
		shown.append("First run opens: ").append(next.getComponent().getShortClassName());
		assertEquals(Scan.class.getName(), next.getComponent().getClassName());
		System.out.println(shown);

		View root = main.getWindow().getDecorView();
		// Native graphics mode lets the decor view really draw; its laid-out width and height give
		// the bitmap's size.
		Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(png));
		// The path is relative to the working directory, and the target folder must already exist,
		// because FileOutputStream creates no folders; try-with-resources closes the stream.
		try (FileOutputStream out = new FileOutputStream(new File("target/main-screen.png"))) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
