/*
 * Recolours a drawable resource so that each nonzero pixel takes the RGB of a colour resource
 * while keeping its own alpha, then draws the result onto a new bitmap of the same size. Any
 * exception along the way makes implementBitmap return null.
 */
package com.evlaria.link.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evlaria.link.R;

public class BitmapUtils {

    public static Bitmap implementBitmap(Resources res, int drawableMapPinId, int colorMapId) {
        try {
            // decodeResource yields null for an undecodable resource; the exception that follows
            // is caught below and gives null.
            Bitmap bmMapPinOld = BitmapFactory.decodeResource(res, drawableMapPinId);
            int bg = res.getColor(colorMapId);
            Bitmap bmMapPin = changePixelColor(bmMapPinOld, bg);

            int bmWidth = bmMapPin.getWidth();
            int bmHeight = bmMapPin.getHeight();

            Bitmap bmOverlay = Bitmap.createBitmap(bmWidth, bmHeight, bmMapPin.getConfig());
            Canvas c = new Canvas(bmOverlay);

            Drawable drawableMapPin = new BitmapDrawable(bmMapPin);
            int pinWidth = (int) res.getDimension(R.dimen.activity_device_location_implement_bitmap);
            drawableMapPin.setBounds(0, 0, bmWidth, bmHeight);
            drawableMapPin.draw(c);
            return bmOverlay;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Change color of all pixel on image
     */
    private static Bitmap changePixelColor(Bitmap originalBitmap, int color) {
        int w = originalBitmap.getWidth();
        int h = originalBitmap.getHeight();
        int[] pixels = new int[w * h];
        originalBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        // Drops the alpha of the target colour, so 0xFF3366CC becomes "3366CC".
        String hexColor = String.format("%06X", (0xFFFFFF & color));
        for (int index = 0; index < pixels.length; ++index) {
            // Pixels equal to 0 stay as they are; any other pixel keeps its alpha, so 0x80FFFFFF
            // becomes #803366CC.
            if (pixels[index] != 0) {
                String alphaHex = String.format("%02X", (0x000000FF & Color.alpha(pixels[index])));
                String argbHex = "#" + alphaHex + hexColor;
                pixels[index] = Color.parseColor(argbHex);
            }
        }

        Bitmap afterBitmap = Bitmap.createBitmap(w, h, originalBitmap.getConfig());
        afterBitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        return afterBitmap;
    }
}
