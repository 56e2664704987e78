package com.nornetor.utilities;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class that contains static methods to help with loading and scaling bitmaps.
 * 
 */
public class ImageHelper
{
	/**
	 * Method to load the specified file and to return a bitmap, that can be used in memory.
	 * @param filePath	Full path of the image file.
	 * @param	desiredWidth	Width that bitmap should be scaled to. Bitmap will be scaled to user's current layout.
	 * 			For a portrait layout the layout width will be used as the desired width and for a landscape layout
	 * 			the layout height will be used as the desired width.
	 * @param	desiredHeight	Height that bitmap should be scaled to. Bitmap will be scaled to user's current layout.
	 * 			For a portrait layout the layout height will be used as the desired height and for a landscape layout
	 * 			the layout width will be used as the desired height.
	 * @param	preferredConfig	Configuration of bitmap to use, e.g. RGBA.
	 * @return	Bitmap loaded from file specified. Null will be returned if the file does not exist or there aren't
	 * 			enough resources to load the bitmap from the file.
	 */
	public static Bitmap getBitmapFromFile(String filePath, int desiredWidth, int desiredHeight, Bitmap.Config preferredConfig)
	{
		// Two passes: a bounds-only decode reads the image size, then a real decode downsamples by
		// a power of two while both sides stay at least the desired size.
		Bitmap bitmap = null;
		
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;		
		BitmapFactory.decodeFile(filePath, bitmapOptions);	// bitmapOptions now contains size of file. This avoids having to load the bitmap (which can be expensive)
														// The outWidth and outHeight are the width and height of the bitmap file ignoring scaling factor.
		int fileWidth = bitmapOptions.outWidth;
		int fileHeight = bitmapOptions.outHeight;
		
		
		// If orientation of bitmap in file does not match required orientation (i.e. user's layout), then swap bitmap width and height variables.
		// This is because we are not interested in the file's orientation, rather the user's layout orientation.
		if (((fileWidth > fileHeight) && (desiredHeight > desiredWidth)) ||
			((fileHeight > fileWidth) && (desiredWidth > desiredHeight)))
		{
			// For example, a 4000x3000 file with a 720x1280 request becomes 3000x4000, so each
			// side is compared with the matching desired side.
			int temp = fileWidth;
			fileWidth = fileHeight;
			fileHeight = temp;
		}
		
		// For 3000x4000 against 720x1280 this gives 2, so the decoded bitmap is about 1500x2000.
		int scaleFactor = ImageHelper.calculateOptimalScaleFactor(desiredWidth, desiredHeight, fileWidth, fileHeight);
		
		
		// Set options needed to load bitmap from file
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = scaleFactor;			// This must be done in order to allocate less memory.
		decodeOptions.inPreferredConfig = preferredConfig;
		
		// If the decode runs out of memory, it is tried once more with twice the sample size, as the
		// decoder rounds the sample size down to a power of two.
		// There is no third attempt.
		boolean catchOutOfMemory = false;
		// Catch Out of Memory error now and if needed, then retry and scale bitmap even further.
		try
		{
			bitmap = BitmapFactory.decodeFile(filePath, decodeOptions);
		}
		catch (OutOfMemoryError oome)
		{
			catchOutOfMemory = true;
		}
		
		// Load of bitmap needs to be repeated using a scale factor twice that above.
		if (catchOutOfMemory)
		{
			scaleFactor *= 2;
			decodeOptions.inSampleSize = scaleFactor;			
			try
			{
				bitmap = BitmapFactory.decodeFile(filePath, decodeOptions);
			}
			catch (Exception | OutOfMemoryError e)
			{
				// can just eat the exception now - nothing more we can do
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Method to load the specified resource and to return a bitmap, that can be used in memory.
	 * @param	resources	Resources object to use to access the required resource
	 * @param	resourceID	Identifier of the drawable resource to load.
	 * @param	desiredWidth	Width that bitmap should be scaled to. Bitmap will be scaled to user's current layout.
	 * 			For a portrait layout the layout width will be used as the desired width and for a landscape layout
	 * 			the layout height will be used as the desired width.
	 * @param	desiredHeight	Height that bitmap should be scaled to. Bitmap will be scaled to user's current layout.
	 * 			For a portrait layout the layout height will be used as the desired height and for a landscape layout
	 * 			the layout width will be used as the desired height.
	 * @param	preferredConfig	Configuration of bitmap to use, e.g. RGBA.
	 * @return	Bitmap loaded from the resource specified. Null will be returned if the resource cannot be decoded or there aren't
	 * 			enough resources to load the bitmap.
	 */
	public static Bitmap getBitmapFromResource(Resources resources, int resourceID, int desiredWidth, int desiredHeight, Bitmap.Config preferredConfig)
	{
		// This is the same two-pass decode as getBitmapFromFile, reading from a resource id
		// instead of a file path.
		Bitmap bitmap = null;
		
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;		
		BitmapFactory.decodeResource(resources, resourceID, bitmapOptions); // bitmapOptions now contains size of file. This avoids having to load the bitmap (which can be expensive)
															// The outWidth and outHeight are the width and height of the bitmap file ignoring scaling factor.
		int fileWidth = bitmapOptions.outWidth;
		int fileHeight = bitmapOptions.outHeight;
		
		
		// If orientation of bitmap in file does not match required orientation (i.e. user's layout), then swap bitmap width and height variables.
		// This is because we are not interested in the file's orientation, rather the user's layout orientation.
		if (((fileWidth > fileHeight) && (desiredHeight > desiredWidth)) ||
			((fileHeight > fileWidth) && (desiredWidth > desiredHeight)))
		{
			int temp = fileWidth;
			fileWidth = fileHeight;
			fileHeight = temp;
		}
		
		int scaleFactor = ImageHelper.calculateOptimalScaleFactor(desiredWidth, desiredHeight, fileWidth, fileHeight);
		
		// Set options needed to load bitmap from file
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = scaleFactor;			// This must be done in order to allocate less memory.
		decodeOptions.inPreferredConfig = preferredConfig;
		
		boolean catchOutOfMemory = false;
		// Catch Out of Memory error now and if needed, then retry and scale bitmap even further.
		try
		{
			bitmap = BitmapFactory.decodeResource(resources, resourceID, decodeOptions);
		}
		catch (OutOfMemoryError oome)
		{
			catchOutOfMemory = true;
		}
		
		// Load of bitmap needs to be repeated using a scale factor twice that above.
		if (catchOutOfMemory)
		{
			scaleFactor *= 2;
			decodeOptions.inSampleSize = scaleFactor;			
			try
			{
				bitmap = BitmapFactory.decodeResource(resources, resourceID, decodeOptions);
			}
			catch (Exception | OutOfMemoryError e)
			{
				// can just eat the exception now - nothing more we can do
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Method to load the URI and to return a bitmap, that can be used in memory.
	 * @param	uri	URI or URL from which to get the data.
	 * @param	contentResolver	Content resolver used to open the URI.
	 * @param	desiredWidth	Width that bitmap should be scaled to. Bitmap will be scaled to user's current layout.
	 * 			For a portrait layout the layout width will be used as the desired width and for a landscape layout
	 * 			the layout height will be used as the desired width.
	 * @param	desiredHeight	Height that bitmap should be scaled to. Bitmap will be scaled to user's current layout.
	 * 			For a portrait layout the layout height will be used as the desired height and for a landscape layout
	 * 			the layout width will be used as the desired height.
	 * @param	preferredConfig	Configuration of bitmap to use, e.g. RGBA.
	 * @return	Bitmap loaded from file specified. Null will be returned if the file does not exist or there aren't
	 * 			enough resources to load the bitmap from the file.
	 */
	public static Bitmap getBitmapFromUri(Uri uri, ContentResolver contentResolver,
												int desiredWidth, int desiredHeight, Bitmap.Config preferredConfig)
	{
		Bitmap bitmap = null;
		
		// The URI is opened separately for each decode, because the bounds-only pass consumes its
		// stream.
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		
		// The sizes stay 1x1 when the resolver returns a null stream, which leads to a scale
		// factor of 1.
		int fileWidth = 1;
		int fileHeight = 1;
		// Only an IOException while opening or reading marks the image invalid and skips the full
		// decode.
		boolean validImage = true;
		
		InputStream inputStream = null;
		try
		{
			inputStream = contentResolver.openInputStream(uri);
			if (inputStream != null)
			{
				BitmapFactory.decodeStream(inputStream, null, bitmapOptions); // bitmapOptions now contains size of file. This avoids having to load the bitmap (which can be expensive)
				// The outWidth and outHeight are the width and height of the bitmap file ignoring scaling factor.
				fileWidth = bitmapOptions.outWidth;
				fileHeight = bitmapOptions.outHeight;


				// If orientation of bitmap in file does not match required orientation (i.e. user's layout), then swap bitmap width and height variables.
				// This is because we are not interested in the file's orientation, rather the user's layout orientation.
				if (((fileWidth > fileHeight) && (desiredHeight > desiredWidth)) ||
					((fileHeight > fileWidth) && (desiredWidth > desiredHeight)))
				{
					int temp = fileWidth;
					fileWidth = fileHeight;
					fileHeight = temp;
				}

				inputStream.close();
			}
		}
		catch (IOException e)
		{
			// can just eat this exception - we won't load the image
			validImage = false;
		}
		
		
		if (validImage)
		{
			int scaleFactor = ImageHelper.calculateOptimalScaleFactor(desiredWidth, desiredHeight, fileWidth, fileHeight);
			
			// Set options needed to load bitmap from file
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = scaleFactor;			// This must be done in order to allocate less memory.
			decodeOptions.inPreferredConfig = preferredConfig;
			
			// Catch Out of Memory error now and if needed, then retry and scale bitmap even further.
			boolean catchOutOfMemory = false;
			// The stream is reopened because the first one was consumed by the bounds decode and
			// then closed.
			inputStream = null;
			try
			{
				// A FileNotFoundException here leaves the stream null and the method returns null.
				inputStream = contentResolver.openInputStream(uri);
			}
			catch (FileNotFoundException e)
			{
				// can just swallow this exception. If file not found, bitmap will be null anyway.
			}
			if (inputStream != null)
			{
				try
				{
					bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
				}
				catch (OutOfMemoryError oome)
				{
					catchOutOfMemory = true;
				}
			
				// Load of bitmap needs to be repeated using a scale factor twice that above.
				if (catchOutOfMemory)
				{
					scaleFactor *= 2;
					decodeOptions.inSampleSize = scaleFactor;			
					try
					{
						// The retry needs a new stream since the failed decode already read from
						// the old one. If reopening fails, the retry is skipped.
						inputStream.close();
						inputStream = contentResolver.openInputStream(uri);
					}
					catch (IOException e)
					{
						// If this can't be closed, can just swallow it
						inputStream = null;
					}
					
					if (inputStream != null)
					{
						try
						{
							bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
						}
						catch (Exception | OutOfMemoryError e)
						{
							// can just eat the exception now - nothing more we can do
						}
					}
				}
				// Closes the stream that the last decode read.
				try
				{
					if (inputStream != null)
					{
						inputStream.close();
					}
				}
				catch (IOException e)
				{
					// If this can't be closed, can just swallow it
				}
			}
		}
		
		return bitmap;
	}
	
    /**
     * Method to load a bitmap from a file stored in memory.
     * @param	bytes	byte array containing image.
     * @param	length	length of file in bytes
	 * @param desiredWidth The desired width of the bitmap.
	 * @param desiredHeight The desired height of the bitmap.
	 * @param preferredConfig Configuration of bitmap to use, e.g. RGBA.
     * @return Bitmap if successful otherwise returns null.
     */    
    public static Bitmap getBitmapFromMemory(byte[] bytes, final int length, int desiredWidth, int desiredHeight, Bitmap.Config preferredConfig)
    {    	
		Bitmap bitmap = null;
    	
		// Have to turn byte array into an input stream to be able to read it properly
		ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes, 0, length);
		
		// Only the first length bytes of the array are decoded. Each decode pass wraps them in a
		// new ByteArrayInputStream because a stream is read only once.
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		
		int fileWidth = 1;
		int fileHeight = 1;
		boolean validImage = true;
		
		try
		{
			BitmapFactory.decodeStream(inputStream, null, bitmapOptions); // bitmapOptions now contains size of file. This avoids having to load the bitmap (which can be expensive)
			// The outWidth and outHeight are the width and height of the bitmap file ignoring scaling factor.
			fileWidth = bitmapOptions.outWidth;
			fileHeight = bitmapOptions.outHeight;

			// If orientation of bitmap in file does not match required orientation (i.e. user's layout), then swap bitmap width and height variables.
			// This is because we are not interested in the file's orientation, rather the user's layout orientation.
			if (((fileWidth > fileHeight) && (desiredHeight > desiredWidth)) ||
				((fileHeight > fileWidth) && (desiredWidth > desiredHeight)))
			{
				int temp = fileWidth;
				fileWidth = fileHeight;
				fileHeight = temp;
			}

			inputStream.close();
		}
		catch (IOException e)
		{
			// can just eat this exception - we won't load the image
			validImage = false;
		}
		
		if (validImage)
		{
			int scaleFactor = ImageHelper.calculateOptimalScaleFactor(desiredWidth, desiredHeight, fileWidth, fileHeight);
			
			// Set options needed to load bitmap from file
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = scaleFactor;			// This must be done in order to allocate less memory.
			decodeOptions.inPreferredConfig = preferredConfig;

			// Catch Out of Memory error now and if needed, then retry and scale bitmap even further.
			boolean catchOutOfMemory = false;
			// A new stream over the same bytes is used for the full decode.
			inputStream = new ByteArrayInputStream(bytes, 0, length);
			if (inputStream != null)
			{
				try
				{
					bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
				}
				catch (OutOfMemoryError oome)
				{
					catchOutOfMemory = true;
				}

				// Load of bitmap needs to be repeated using a scale factor twice that above.
				if (catchOutOfMemory)
				{
					scaleFactor *= 2;
					decodeOptions.inSampleSize = scaleFactor;			
					try
					{
						inputStream.close();
						// The retry again needs a fresh stream over the same bytes.
						inputStream = new ByteArrayInputStream(bytes, 0, length);
					}
					catch (IOException e)
					{
						// If this can't be closed, can just swallow it
						inputStream = null;
					}

					if (inputStream != null)
					{
						try
						{
							bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
						}
						catch (Exception | OutOfMemoryError e)
						{
							// can just eat the exception now - nothing more we can do
						}
					}
				}
			}
		 }

         return bitmap;
     }

	
    /**
     * Method to scale a bitmap so that its longest side equals the given maximum.
     * @param sourceBitmap	Bitmap to be scaled.
     * @param maxSide The maximum size of either side of the bitmap.
     * @return Scaled bitmap, or null if the source bitmap is null.
     */    
    public static Bitmap scaleBitmapToMaxSide(Bitmap sourceBitmap, final int maxSide)
    {
    	// The longest side becomes maxSide and the other is divided by the same ratio, truncated.
    	// For example, 4000x3000 with maxSide 1000 gives ratio 4.0 and 1000x750. A smaller source
    	// is scaled up: 500x200 with 1000 gives 1000x400.
    	int width = 0;
    	int height = 0;
    	float ratio = 0.0f;

    	Bitmap resizedBitmap = null;

    	if (sourceBitmap != null)
    	{
    		int actualWidth = sourceBitmap.getWidth();
    		int actualHeight = sourceBitmap.getHeight();

    		if (actualWidth > actualHeight)
    		{
    			ratio = (float) actualWidth / (float) maxSide;
    			width = maxSide;
    		}
    		else
    		{
    			// A square bitmap falls here, so height is set to maxSide and width is computed
    			// from the ratio, giving maxSide x maxSide.
    			ratio = (float) actualHeight / (float) maxSide;
    			height = maxSide;
    		}

    		if (width == 0)
    		{
    			width = (int) (actualWidth / ratio);
    		}

    		if (height == 0)
    		{
    			height = (int) (actualHeight / ratio);
    		}

    		// Filtering is on, so the resized output is smoothed.
    		resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height, true);
    	}

    	return resizedBitmap;
    }

	/**
	 * Utility function to scale image based on a desired width/height and an actual width/height, which should both be
	 * ideally provided in the same orientation, either portrait or landscape.
	 * @param desiredWidth The desired width of the bitmap.
	 * @param desiredHeight The desired height of the bitmap.
	 * @param actualWidth The width of the actual bitmap in the file.
	 * @param actualHeight The height of the actual bitmap in the file.
	 * @return An integer scale factor.
	 */
	private static int calculateOptimalScaleFactor(int desiredWidth, int desiredHeight, int actualWidth, int actualHeight)
	{
		// Returns the largest power of two by which each side can be halved (integer division) and
		// still be at least its desired size, never less than 1. For desired 720x1280 and actual
		// 3000x4000, width halves to 1500 and 750 (both at least 720) before 375, giving 4. Height
		// halves to 2000 (at least 1280) before 1000, giving 2. Halving stops at one pixel, so a
		// desired size of zero gives the largest such power.
		int scaleWidth = 1;
		
		do 
		{
			actualWidth /= 2;
			if (desiredWidth <= actualWidth)
			{
				scaleWidth *= 2;
			}
		} while (desiredWidth <= actualWidth && actualWidth > 1);
		
		
		int scaleHeight = 1;
		
		do
		{
			actualHeight /= 2;
			if (desiredHeight <= actualHeight)
			{
				scaleHeight *= 2;
			}
		} while (desiredHeight <= actualHeight && actualHeight > 1);
		
		
		// The smaller factor is used so neither side of the decoded bitmap ends up below its
		// desired size; the example above returns 2.
		int scaleFactor = scaleWidth;
		if (scaleHeight < scaleWidth)
		{
			scaleFactor = scaleHeight;
		}
		
		return scaleFactor;
	}
}
