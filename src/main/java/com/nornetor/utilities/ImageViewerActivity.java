package com.nornetor.utilities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;

public class ImageViewerActivity extends Activity implements View.OnTouchListener
	{
	//
	// Class members
	//
	public static final String IMAGE_PATH = "com.nornetor.utilities.Path";
	public static final String IMAGE_BITMAP = "com.nornetor.utilities.BitmapData";

	// The current crop boundaries
	private Rect m_currentView = new Rect(0, 0, 0, 0);
	private int m_bitmapWidth = 0;
	private int m_bitmapHeight = 0;
	private byte[] m_bitmapData = null;
	private int m_screenWidth = 0;
	private int m_screenHeight = 0;

	private Bitmap m_currentBitmap = null;
	private BitmapRegionDecoder m_decoder = null;

	//
	// Overridden Activity methods
	//
	@Override
	protected void onCreate( Bundle icicle ) 
		{
		super.onCreate( icicle );

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.imageviewerlayout );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		m_screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		m_screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		// The decoder must exist before updateView below, which does nothing while it is null.
		setupDecoder();

		ImageView v = (ImageView)findViewById( R.id.imageView );
		if( v != null )
			{
			v.setOnTouchListener( this );
			}
		updateView();
		}

	@Override 
	protected void onDestroy()
		{
		if( m_decoder != null )
			m_decoder.recycle();
		if( m_currentBitmap != null )
			m_currentBitmap.recycle();
		super.onDestroy();
		}

	//
	// Class methods
	//

	private void setupDecoder()
		{
		// One source of data for this activity is an instance of the LargeDataContainer
		if( LargeDataContainer.getInstance().byteDataAvailable() != null &&
			LargeDataContainer.getInstance().byteDataAvailable().compareTo( IMAGE_BITMAP ) == 0 )
			{
			m_bitmapData = LargeDataContainer.getInstance().getByteData();
			if( m_bitmapData != null )
				{
				try
					{
					// A shareable decoder may keep a reference to this array rather than copy it,
					// so the array must stay unchanged while the decoder is alive.
					m_decoder = BitmapRegionDecoder.newInstance( m_bitmapData, 0, m_bitmapData.length, true );
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Reads only the dimensions; no pixels are allocated.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray( m_bitmapData, 0, m_bitmapData.length, options );
					m_bitmapWidth = options.outWidth;
					m_bitmapHeight = options.outHeight;
					// The view starts as the whole image.
					m_currentView.set( 0, 0, m_bitmapWidth, m_bitmapHeight );
					}
				catch( IOException e )
					{
					MessageUtilities.Error( this, getResources().getString( R.string.image_failed ) );
					}
				}
			}
		}

	// Public function for updating the current view with what's within the selector
	// Invoked whenever the selector is updated for any reason.
    public void updateView()
		{
		// The previous bitmap is recycled before each new decode, even when nothing is decoded
		// afterwards.
		if( m_currentBitmap != null )
			m_currentBitmap.recycle();
		// Nothing to decode if no image data was supplied
		if( m_decoder == null )
			return;
		BitmapFactory.Options options = new BitmapFactory.Options();
		calculateBestOpts( options );
		m_currentBitmap = m_decoder.decodeRegion( m_currentView, options );
        ImageView v = (ImageView)findViewById( R.id.imageView );
        if( v != null )
        	v.setImageBitmap( m_currentBitmap );
		}

	// Calculate the best options for decoding the input stream
    private void calculateBestOpts( BitmapFactory.Options options )
    	{
    	// Region size divided by screen size, truncated, so the decoded region is no smaller than
    	// the screen. For example, a 4000-pixel-wide region on a 1000-pixel-wide screen gives 4, and
    	// a 1500-pixel region gives 1.
    	float ratiox = (float)m_currentView.width() / (float)m_screenWidth;
    	float ratioy = (float)m_currentView.height() / (float)m_screenHeight;

    	if( ratiox < ratioy )
    		options.inSampleSize = (int)ratiox;
    	else
    		options.inSampleSize = (int)ratioy;
    	}

    // Calculate the crop boundaries based on the current matrix
    private void calculateCurrentView( Matrix matrix )
    	{
    	RectF bounds = new RectF( 0, 0, m_bitmapWidth, m_bitmapHeight );
    	RectF cropper = new RectF();
    	Matrix inverse = new Matrix();
    	// The whole image is shown fitted and centred on the screen; this maps it there and back.
    	float fit = Math.min( (float)m_screenWidth / m_bitmapWidth, (float)m_screenHeight / m_bitmapHeight );
    	Matrix shown = new Matrix();
    	shown.setScale( fit, fit );
    	shown.postTranslate( ( m_screenWidth - m_bitmapWidth * fit ) / 2, ( m_screenHeight - m_bitmapHeight * fit ) / 2 );
    	Matrix unshown = new Matrix();
    	shown.invert( unshown );

    	// First transform the mapped drawn cropper rectangle
    	// back into terms as mapped in the base image
    	matrix.invert( inverse );
    	// The touch matrix works in screen pixels, so the image bounds are mapped onto the screen,
    	// through its inverse to find which part of the screen image is shown, and back to image
    	// pixels.
    	inverse.preConcat( shown );
    	inverse.postConcat( unshown );
    	inverse.mapRect( cropper, bounds );

    	// Clips to the image. When there is no overlap, the previous view is kept.
    	if( cropper.intersect( bounds ) )
    		{
	    	// Store the visible region
	    	m_currentView.set( (int)cropper.left, (int)cropper.top, (int)cropper.right, (int)cropper.bottom );
    		}
    	}

	// Event handlers for any touch events on this view
	// We only support zoom here so we don't need a 
	// selector area indicated on tap
	@Override
	public void onWindowFocusChanged( boolean hasFocus )
		{
		super.onWindowFocusChanged( hasFocus );
		// Zoom limits are set again each time the window gains focus.
		if( hasFocus )
			init();
		}

	private void init()
		{
		maxZoom = 4.0f;
		minZoom = 0.25f;
		}

	@Override
	public boolean onTouch( View v, MotionEvent event ) 
		{
		// Masking drops the pointer index bits, so second-finger down and up events match the
		// cases below.
		switch( event.getAction() & MotionEvent.ACTION_MASK ) 
			{
			case MotionEvent.ACTION_DOWN:
				{
				// Each move is computed from this snapshot, so scaling does not compound from
				// event to event.
				savedMatrix.set( matrix );
				start.set( event.getX(), event.getY() );
				mode = DRAG;
				break;
				}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				{
				mode = NONE;
				break;
				}
			case MotionEvent.ACTION_POINTER_DOWN:
				{
				oldDist = spacing( event );
				// Spacing of 10 pixels or less is ignored. It would later be the divisor of the
				// scale.
				if( oldDist > 10f ) 
					{
					savedMatrix.set( matrix );
					midPoint( mid, event );
					mode = ZOOM;
					}
				break;
				}
			case MotionEvent.ACTION_MOVE:
				{
				if( mode == DRAW )
					onTouchEvent( event );
				else if( mode == ZOOM ) 
					{
					float newDist = spacing( event );
					if( newDist > 10f ) 
						{
						matrix.set( savedMatrix );
						float scale = newDist / oldDist;

						// Check the scaling bounds
						matrix.getValues( matrixValues );
						// Clamps the total scale to the zoom limits. For example, with currScale
						// 2, scale 3 and maxZoom 4, the product 6 is too big, so scale becomes 2.
						float currScale = matrixValues[Matrix.MSCALE_X];
						if (scale * currScale > maxZoom)
							scale = maxZoom / currScale;
						else if (scale * currScale < minZoom)
							scale = minZoom / currScale;
						// Scaling about the finger midpoint keeps that point fixed on screen.
						matrix.postScale( scale, scale, mid.x, mid.y );
						}
					}
				}
			}

		// Force the selector to be painted
		calculateCurrentView( matrix );
		updateView();
		return true; // indicate event was handled
		}

	// Determine the space between the first two fingers
	private float spacing( MotionEvent event ) 
		{
		// Needs at least two pointers. It is only reached on a second finger down or while
		// zooming.
		float x = event.getX( 0 ) - event.getX( 1 );
		float y = event.getY( 0 ) - event.getY( 1 );
		return FloatMath.sqrt( x * x + y * y );
		}

	// Calculate the mid point of the first two fingers
	private void midPoint( PointF point, MotionEvent event ) 
		{
		float x = event.getX( 0 ) + event.getX( 1 );
		float y = event.getY( 0 ) + event.getY( 1 );
		point.set( x / 2, y / 2 );
		}

	// Used to track interactivity state
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// We can be in one of 4 states
	int mode = NONE;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int DRAW = 3;

	// Used for touch/drawing logic
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	private float[] matrixValues = new float[9];
	private float maxZoom;
	private float minZoom;

	/**
	 * The data goes through LargeDataContainer rather than the intent. setupDecoder reads it only
	 * when the stored ID equals IMAGE_BITMAP.
	 */
	public static void displayImage( Activity parent, byte[] bitmapData )
		{
		Intent intent = new Intent( parent, ImageViewerActivity.class );
		LargeDataContainer.getInstance().putByteData( IMAGE_BITMAP, bitmapData );
		parent.startActivity( intent );
		}
	}
