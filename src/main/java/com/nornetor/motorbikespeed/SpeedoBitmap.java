/*
 * Renders a speedometer image. The constructor loads a background dial scaled to a requested size
 * and scales the dial's reference points to match. generateBitmap then paints that background, a
 * red needle for a clamped speed and optional text into one reusable bitmap, which it returns.
 * Every geometry constant is in pixels of the 800-wide source artwork and is multiplied by a
 * single factor based on width.
 */
package com.nornetor.motorbikespeed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.FloatMath;

import com.nornetor.utilities.ImageHelper;

public class SpeedoBitmap {
    /**
     * Sizes and positions below are pixel coordinates in the unscaled dial artwork; the
     * constructor converts the centre, needle and text box to the loaded bitmap's size.
     */
    public static final float BITMAP_ORIGINAL_WIDTH = 800.0f;
    public static final float BITMAP_ORIGINAL_HEIGHT = 740.0f;
    public static final float BITMAP_CENTRE_X = 406.0f;
    public static final float BITMAP_CENTRE_Y = 392.0f;
    public static final float BITMAP_MIN_SPEED = 0.0f;
    public static final float BITMAP_MAX_SPEED = 140.0f;
    /**
     * Needle angles are in radians, with sin giving x and cos giving y, so the needle sweeps from
     * MIN_ANGLE at speed 0 to MAX_ANGLE at speed 140.
     */
    public static final float BITMAP_MIN_ANGLE = 5.433185f;
    public static final float BITMAP_MAX_ANGLE = 0.85f;
    public static final float NEEDLE_LENGTH = 250.0f;
    public static final int NEEDLE_COLOUR = Color.RED;
    public static final float NEEDLE_WIDTH = 6.0f;
    public static final RectF TEXT_RECT = new RectF(266.0f, 612.0f, 540.0f, 708.0f);

    private Bitmap m_backgroundBitmap = null;
    /**
     * Created on the first generateBitmap call and then reused, so each call returns the same
     * object, overwritten every time.
     */
    private Bitmap m_workingBitmap = null;
    private RectF m_textRect = new RectF();
    private float m_lastNeedleSpeed = 0.0f;

    private float m_actualCentreX;
    private float m_actualCentreY;
    private float m_actualNeedleLength;
    private float m_actualNeedleWidth;

    SpeedoBitmap(Resources res, int required_width, int required_height) {
        m_backgroundBitmap = ImageHelper.getBitmapFromResource(res,
                        R.drawable.speedo_no_needle_small,
                        required_width,
                        required_height,
                        Bitmap.Config.RGB_565);

        // One factor, taken from width alone, scales x and y alike; a loaded width of 400 gives
        // 0.5, a centre of (203, 196) and a needle length of 125.
        final float scaleFactor = m_backgroundBitmap.getWidth() / BITMAP_ORIGINAL_WIDTH;

        m_actualCentreX = (BITMAP_CENTRE_X * scaleFactor);
        m_actualCentreY = (BITMAP_CENTRE_Y * scaleFactor);
        m_actualNeedleLength = (NEEDLE_LENGTH * scaleFactor);
        m_actualNeedleWidth = (NEEDLE_WIDTH * scaleFactor);

        m_textRect.set(
                scaleFactor * TEXT_RECT.left,
                scaleFactor * TEXT_RECT.top,
                scaleFactor * TEXT_RECT.right,
                scaleFactor * TEXT_RECT.bottom);

    }

    public Bitmap generateBitmap(float needleSpeed, String userText) {
        if (m_workingBitmap == null) {
            m_workingBitmap = Bitmap.createBitmap(
                    m_backgroundBitmap.getWidth(),
                    m_backgroundBitmap.getHeight(),
                    m_backgroundBitmap.getConfig());
        }

        Canvas c = new Canvas(m_workingBitmap);
        Paint paint = new Paint();
        paint.setStrokeWidth(m_actualNeedleWidth);

        // Copying the whole background first wipes the previous frame's needle and text.
        c.drawBitmap(m_backgroundBitmap, 0.0f, 0.0f, paint);

        // Clamps the speed to 0..140 so the needle stays within the dial's sweep.
        if (needleSpeed < 0.0f) { needleSpeed = 0.0f; }
        if (needleSpeed > BITMAP_MAX_SPEED) { needleSpeed = BITMAP_MAX_SPEED; }

        // position of the previous needle
        float radianAngle = BITMAP_MIN_ANGLE +
                                        ((BITMAP_MAX_ANGLE-BITMAP_MIN_ANGLE) *
                                                    (m_lastNeedleSpeed / (BITMAP_MAX_SPEED-BITMAP_MIN_SPEED)));
        final float startX = m_actualCentreX + (m_actualNeedleLength * FloatMath.sin(radianAngle));
        final float startY = m_actualCentreY + (m_actualNeedleLength * FloatMath.cos(radianAngle));

        // draw new needle
        radianAngle = BITMAP_MIN_ANGLE +
                                        ((BITMAP_MAX_ANGLE-BITMAP_MIN_ANGLE) *
                                                    (needleSpeed / (BITMAP_MAX_SPEED-BITMAP_MIN_SPEED)));
        // At speed 70 the angle is 5.433185 - 4.583185 * 0.5 ≈ π, so sin ≈ 0 and cos ≈ -1, which
        // puts the tip straight above the centre because screen y grows downward.
        final float endX = m_actualCentreX + (m_actualNeedleLength * FloatMath.sin(radianAngle));
        final float endY = m_actualCentreY + (m_actualNeedleLength * FloatMath.cos(radianAngle));

        paint.setColor(NEEDLE_COLOUR);
        c.drawLine(m_actualCentreX, m_actualCentreY, endX, endY, paint);

        // Draw custom text
        if (userText != null) {
            final int ptSize = 50;

            paint.setColor(Color.BLACK);
            paint.setTextSize(ptSize);

            // The baseline is ((top - bottom) + 50) / 2 + bottom, which is the box's vertical
            // midpoint plus 25, roughly centring 50-size text; the text starts at the box's left
            // edge.
            c.drawText(userText, m_textRect.left,
                       ((m_textRect.top-m_textRect.bottom) + ptSize )/2.0f + m_textRect.bottom ,
                      paint);
        }

        return m_workingBitmap;
    }
}
