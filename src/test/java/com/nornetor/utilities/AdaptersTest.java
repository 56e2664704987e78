/*
 * Checks the views two bitmap adapters build per item. BitmapArrayAdapter rows pair an icon with a
 * label that drops a lowercase ".png" but keeps the full name for getText. BitmapGridAdapter cells
 * size the image to the width and height given at construction and show the label as is.
 */
package com.nornetor.utilities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * An 8×8 bitmap shared by all items; the tests check its identity in the views, not its
	 * pixels.
	 */
	private final Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

	@Test
	public void arrayAdapterRowsShowIconAndLabelWithoutPng()
	{
		BitmapArrayAdapter adapter = new BitmapArrayAdapter(activity);
		adapter.AddItemToList(red, "red.png");
		// "notes.PNG" keeps its suffix, so the ".png" cut is case-sensitive.
		adapter.AddItemToList(red, "notes.PNG");

		View row = adapter.getView(0, null, new FrameLayout(activity));
		assertEquals("red", ((TextView) row.findViewById(R.id.id_icontext)).getText().toString());
		assertSame(red, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.id_iconimage)).getDrawable()).getBitmap());
		assertEquals("red.png", adapter.getText(0));
		row = adapter.getView(1, null, new FrameLayout(activity));
		assertEquals("notes.PNG", ((TextView) row.findViewById(R.id.id_icontext)).getText().toString());
		// An index past the last item gives null rather than throwing.
		assertNull(adapter.getText(2));
	}

	@Test
	public void gridAdapterCellsShowImageAtTheGivenSizeWithLabel()
	{
		BitmapGridAdapter adapter = new BitmapGridAdapter(activity, 64, 48);
		adapter.AddItemToList(red, "sunset");
		assertEquals(1, adapter.getCount());

		View cell = adapter.getView(0, null, new FrameLayout(activity));
		ImageView image = cell.findViewById(R.id.image);
		// The 64 and 48 given to the adapter become the image's layout width and height.
		assertEquals(64, image.getLayoutParams().width);
		assertEquals(48, image.getLayoutParams().height);
		assertSame(red, ((BitmapDrawable) image.getBackground()).getBitmap());
		assertEquals("sunset", ((TextView) cell.findViewById(R.id.icon_text)).getText().toString());
	}
}
