/*
 * Reads a raw resource into a string and carries it in an intent extra to an activity that shows
 * it scrollably. The intent must come from createAboutActivityIntent. onCreate only reads the
 * ABOUT_TEXT extra, so an intent without it shows an empty view.
 */
package com.nornetor.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a text, read from a raw resource by createAboutActivityIntent, in a scrollable view.
 */
public class AboutActivity extends Activity
	{
	/**
	 * Extra key under which createAboutActivityIntent stores the text and onCreate reads it back.
	 */
	public static final String ABOUT_TEXT = "com.nornetor.utilities.AboutText";

	@Override
	protected void onCreate( Bundle icicle )
		{
		super.onCreate( icicle );

		// The views are built in code, with no layout resource. Wrapping the TextView in a
		// ScrollView lets text longer than the screen be scrolled.
		TextView text = new TextView( this );
		text.setText( getIntent().getStringExtra( ABOUT_TEXT ) );
		ScrollView scroller = new ScrollView( this );
		scroller.addView( text );
		setContentView( scroller );
		}

	/**
	 * The raw resource is read here, as UTF-8, and the intent carries its text.
	 */
	public static Intent createAboutActivityIntent( Context context, Resources resources, int rawId )
		{
		// Bytes are gathered whole before decoding, so a multi-byte character split across two
		// 4096-byte reads is still decoded correctly.
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try
			{
			InputStream input = resources.openRawResource( rawId );
			byte[] buffer = new byte[4096];
			int count;
			// The loop ends when read returns -1 at the end of the resource.
			while( ( count = input.read( buffer ) ) > 0 )
				text.write( buffer, 0, count );
			input.close();
			}
		catch( IOException e )
			{
			// Whatever was read before the failure is shown.
			}

		Intent intent = new Intent( context, AboutActivity.class );
		intent.putExtra( ABOUT_TEXT, text.toString() );
		return intent;
		}
	}
