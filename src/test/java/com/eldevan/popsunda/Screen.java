/*
 * Test helpers for the player's screen: read the track titles from the grid's rows, or render a
 * view into a PNG file at a path.
 */
package com.eldevan.popsunda;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** What the player's screen shows. */
final class Screen {
	static List<String> titles(Activity player) {
		RecyclerView tracks = player.findViewById(R.id.track_list);
		List<String> titles = new ArrayList<>();
		// Only rows attached as children are read, in child order, so the count also depends on
		// layout.
		for (int i = 0; i < tracks.getChildCount(); i++) {
			titles.add(((TextView) tracks.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
		}
		return titles;
	}

	static void write(View view, String path) throws IOException {
		// The bitmap takes the view's laid-out size, so the view must have been measured and laid
		// out first.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
