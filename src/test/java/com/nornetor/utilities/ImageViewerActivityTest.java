/*
 * Drives ImageViewerActivity as a caller would and checks which part of an image it shows and at
 * what sample. display() starts a plain activity and lets displayImage start the viewer from it.
 * It then builds the viewer from the intent Robolectric recorded and gives it window focus.
 * shown() reads the bitmap in the viewer's ImageView, and pinch() feeds the view a two-finger
 * spread built by twoFingers(), so each test compares the shown bitmap's size and pixels before
 * and after zooming.
 */
package com.nornetor.utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerActivityTest
{
	private ImageViewerActivity display(byte[] data)
	{
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		ImageViewerActivity.displayImage(caller, data);
		// getNextStartedActivity is the intent that displayImage fired, and building from it hands
		// the viewer the image bytes.
		ActivityController<ImageViewerActivity> viewer =
				Robolectric.buildActivity(ImageViewerActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
		// Focus arrives here, as it would on a device once the window shows, before any test reads
		// the image.
		viewer.windowFocusChanged(true);
		return viewer.get();
	}

	private static Bitmap shown(ImageViewerActivity viewer)
	{
		// Assumes the view holds a BitmapDrawable; any other drawable throws ClassCastException
		// here.
		return ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	/** Two fingers 100 px apart about (200, 150) that then spread to the given spacing. */
	private static void pinch(ImageViewerActivity viewer, float spacing)
	{
		ImageView view = viewer.findViewById(R.id.imageView);
		// Pointer 0 goes down at x 150, where twoFingers puts it for a spacing of 100, so the
		// second finger's arrival does not move it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 150, 0));
		// Pointer index 1 is packed above the action code, marking the second finger as the one
		// going down.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		// No finger is lifted, so the zoom asked for is the new spacing divided by 100: 200
		// doubles it, and 1000 asks for ten times.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, spacing));
	}

	private static MotionEvent twoFingers(int action, float spacing)
	{
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++)
		{
			properties[i].id = i;
			// The fingers sit half the spacing either side of x 200, so their midpoint never
			// moves; a spacing of 200 puts them at 100 and 300.
			coords[i].x = 200 + (i == 0 ? -spacing : spacing) / 2;
			coords[i].y = 150;
		}
		// Event time 10 follows the down at 0; the arguments give two pointers, unit precision,
		// and zero for the meta, button, device, edge, source and flag values.
		return MotionEvent.obtain(0, 10, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void showsTheImageAndPinchZoomsWithinFourTimes()
	{
		// Red on the left quarter, blue elsewhere; the screen is 320x470.
		Bitmap image = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		Canvas left = new Canvas(image);
		left.clipRect(0, 0, 400, 1200);
		// The red is clipped to the first 400 columns, a quarter of 1600, so only the left edge
		// turns red.
		left.drawColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);

		// The whole image is sampled by 2, region size / screen size, so it is no smaller than the screen.
		ImageViewerActivity viewer = display(png.toByteArray());
		assertEquals(800, shown(viewer).getWidth());
		assertEquals(600, shown(viewer).getHeight());
		// Pixel (0, 0) is the image's left edge, so red shows that the region starts at x 0.
		assertEquals(Color.RED, shown(viewer).getPixel(0, 0));

		// Shown fitted at 320x240, the fingers' midpoint (200, 150) is image point (1000, 175). Twice
		// the spacing halves the region about it, to x 500..1300, decoded at full size.
		pinch(viewer, 200);
		assertEquals(800, shown(viewer).getWidth());
		// The region now starts at x 500, right of the red columns, so its first pixel is blue.
		assertEquals(Color.BLUE, shown(viewer).getPixel(0, 0));
		// Ten times the spacing is held at 4x: a 400 px wide region.
		pinch(viewer, 1000);
		// 1600 / 4 = 400, decoded at full size.
		assertEquals(400, shown(viewer).getWidth());
	}

	@Test
	public void dataThatIsNoImageIsReported()
	{
		ImageViewerActivity viewer = display("not an image".getBytes());
		// Undecodable bytes end in this error dialog rather than a crash.
		assertEquals("Error: The image could not be opened.", Dialogs.latestMessage());
	}
}
