/*
 * Checks that ImageHelper's decoders shrink an image by a power-of-two sample, whether it comes
 * from a file path, a resource, a content URI or a byte array. It also checks that
 * scaleBitmapToMaxSide scales the longer side to a limit. Test images are blank PNGs built in
 * memory by png(), and Robolectric's native graphics mode lets them really encode and decode. In
 * every case the sample taken is the smaller of the two per-axis power-of-two factors.
 */
package com.nornetor.utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageHelperTest
{
	/**
	 * Gives each test a fresh directory that is deleted after it, so a written file never outlasts
	 * its test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static byte[] png(int width, int height)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap of the given size; PNG is lossless, so the quality argument of 100 is
		// ignored.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void assertSize(int width, int height, Bitmap bitmap)
	{
		// Compares "WxH" strings, so a failure message shows both the width and the height of each
		// side.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	@Test
	public void fileIsDownsampledByAPowerOfTwoKeepingTheDesiredSize() throws Exception
	{
		File file = folder.newFile("photo.png");
		Files.write(file.toPath(), png(1000, 800));
		// Landscape file, portrait request: 800x1000 against 200x300 allows 4 across, 2 down.
		assertSize(500, 400, ImageHelper.getBitmapFromFile(file.getPath(), 200, 300, Bitmap.Config.ARGB_8888));
		// A path to a file that was never written must give null rather than throw.
		assertNull(ImageHelper.getBitmapFromFile(new File(folder.getRoot(), "missing.png").getPath(), 200, 300, Bitmap.Config.ARGB_8888));
	}

	/**
	 * The desired-size rule must hold whatever the source. For the dial, sample 4 gives 800/4 by
	 * 740/4, the asserted 200x185.
	 */
	@Test
	public void resourceUriAndMemoryAreDownsampledAlike()
	{
		// The dial is 800x740: against 100x100 that allows 8 across and 4 down.
		assertSize(200, 185, ImageHelper.getBitmapFromResource(RuntimeEnvironment.getApplication().getResources(),
				R.drawable.speedo_no_needle_small, 100, 100, Bitmap.Config.RGB_565));

		byte[] data = png(640, 480);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = Uri.parse("content://com.nornetor.test/photo");
		// Counts the streams opened and not yet closed.
		int[] open = { 0 };
		// Every opening of the URI gets a new stream that counts up when created and down when
		// closed, so the check after decoding holds however many times the helper opens it.
		shadowOf(resolver).registerInputStreamSupplier(uri, () ->
		{
			open[0]++;
			return new ByteArrayInputStream(data)
			{
				@Override
				public void close()
				{
					open[0]--;
				}
			};
		});
		// 640/300 and 480/200 both allow 2, so sample 2 gives 320x240.
		assertSize(320, 240, ImageHelper.getBitmapFromUri(uri, resolver, 300, 200, Bitmap.Config.ARGB_8888));
		// Every stream the decoder opened has been closed again.
		assertEquals(0, open[0]);
		// 640/100 and 480/100 both allow 4, so sample 4 gives 160x120.
		assertSize(160, 120, ImageHelper.getBitmapFromMemory(data, data.length, 100, 100, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void zeroDesiredSizeStillLoads() throws Exception
	{
		// As for a view not yet laid out: 640x480 halves down to one pixel, by 512 across and 256 down.
		// It loads on another thread, so a load that never ends fails the test.
		byte[] data = png(640, 480);
		Future<Bitmap> load = Executors.newSingleThreadExecutor().submit(
				() -> ImageHelper.getBitmapFromMemory(data, data.length, 0, 0, Bitmap.Config.ARGB_8888));
		// The smaller sample, 256, leaves 640/256 by 480/256 rounded down: 2x1.
		assertSize(2, 1, load.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void scaleBitmapToMaxSideScalesTheLongestSide()
	{
		// 4000 is the longer side, so both sides take the factor 1000/4000 = 0.25, giving
		// 1000x750.
		assertSize(1000, 750, ImageHelper.scaleBitmapToMaxSide(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888), 1000));
		// Height 100 is the longer side here, and the factor 2 enlarges the bitmap to 80x200, so
		// the limit is a target and not only a cap.
		assertSize(80, 200, ImageHelper.scaleBitmapToMaxSide(Bitmap.createBitmap(40, 100, Bitmap.Config.ARGB_8888), 200));
		// A null bitmap comes back as null, not as an exception.
		assertNull(ImageHelper.scaleBitmapToMaxSide(null, 200));
	}
}
