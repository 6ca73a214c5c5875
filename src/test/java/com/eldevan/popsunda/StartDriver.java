package com.eldevan.popsunda;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would (README's start command): prints the track titles that the
 * screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartDriver {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		Audioplayer player = host.start().get();
		RecyclerView tracks = player.findViewById(R.id.track_list);
		host.until(() -> tracks.getChildCount() > 0);
		for (String title : Screen.titles(player)) {
			System.out.println(title);
		}
		Screen.write(player.getWindow().getDecorView(), "target/screen.png");
	}
}
