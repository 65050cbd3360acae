/*
 * Builds widget background bitmaps by tiling a background drawable down to a height chosen from
 * resource flags, then drawing an optional icon and, under it, an optional watermark, centered on
 * top. Also converts between dp and pixels; getWidgetMosaicBitmap uses convertDpiToPixel for the
 * gap between icon and watermark, and checkDoubleCellHeightMode for the cell height.
 */
package com.teltario.sitd.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.R;

public class ImageUtils {
    public static float convertDpiToPixel(Context ctx, float dp) {
        Logger.d(">>>>>d dip=" + ctx.getResources().getDisplayMetrics().densityDpi);
        // Scales by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi gives 10 * 3 = 30 px.
        float px = dp * (ctx.getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }
    
    public static float convertPixelToDpi(Context ctx, float px) {
        float dp = px / (ctx.getResources().getDisplayMetrics().densityDpi / 160f);
        return dp;
    }
    
    public static Bitmap getWidgetMosaicBitmap(Context ctx, int mDisplayUnitToFill, int iconResId, int watermarkRes) {
        Bitmap bitmapBack = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.asus_sitd_talkback);
        int bgWidth = bitmapBack.getWidth();
        int bgHeightUnit = bitmapBack.getHeight();
        int doubleCellHeight = (int)ctx.getResources().getDimension(R.dimen.widget_cell_height);
        // The dimension is used whole only when either mode flag is set; otherwise it is halved.
        if (!checkDoubleCellHeightMode(ctx))
            doubleCellHeight /= 2;
        // A zero mDisplayUnitToFill gives height 0, which Bitmap.createBitmap rejects with an
        // IllegalArgumentException.
        int finalHeightSize = doubleCellHeight * mDisplayUnitToFill;
        Bitmap bitmapBackFinal = Bitmap.createBitmap(bgWidth, finalHeightSize, Bitmap.Config.ARGB_8888);
        Canvas backCanvas = new Canvas(bitmapBackFinal);
        
        // Tile the background vertically to fill the whole height
        int offsetY = 0;
        while (offsetY < finalHeightSize) {
            backCanvas.drawBitmap(bitmapBack, 0, offsetY, null);
            offsetY += bgHeightUnit;
        }
        
        // -1 means no icon, and then only the tiled background is returned; a watermark id is
        // ignored without an icon.
        if (iconResId != -1) {
            Bitmap bitmapIcon = BitmapFactory.decodeResource(ctx.getResources(), iconResId);
            Paint iconPaint = new Paint();
            // SRC makes the icon's pixels, alpha included, replace the background where drawn, so
            // transparent icon areas stay transparent in the result.
            iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            if (watermarkRes != -1) {
                Bitmap bitmapWatermark = BitmapFactory.decodeResource(ctx.getResources(), watermarkRes);
                // Icon, 10 dp gap and watermark are centered as one block: with height 200, icon
                // 60, watermark 20 and a 30 px gap, the icon top is 100 - 55 = 45 and the
                // watermark top is 100 + 35 = 135, exactly the gap below the icon bottom at 105.
                backCanvas.drawBitmap(bitmapIcon, 
                                      bgWidth / 2 - (bitmapIcon.getWidth()/2), 
                                      finalHeightSize / 2 - ((bitmapIcon.getHeight() + bitmapWatermark.getHeight() + convertDpiToPixel(ctx, 10)) / 2), 
                                      iconPaint);
                backCanvas.drawBitmap(bitmapWatermark, 
                        bgWidth / 2 - (bitmapWatermark.getWidth()/2), 
                        finalHeightSize / 2 + ((bitmapIcon.getHeight() + convertDpiToPixel(ctx, 10) - bitmapWatermark.getHeight()) / 2), 
                        null);
                bitmapWatermark.recycle();
            } else {
                backCanvas.drawBitmap(bitmapIcon, 
                                      bgWidth / 2 - (bitmapIcon.getWidth()/2), 
                                      finalHeightSize / 2 - (bitmapIcon.getHeight()/2), 
                                      iconPaint);
            }
            bitmapIcon.recycle();
        }
        
        // Decoded sources are recycled once drawn; only bitmapBackFinal is returned, and the
        // caller owns it.
        bitmapBack.recycle();
        return bitmapBackFinal;
    }
    
    public static boolean checkDoubleCellHeightMode (Context context) {
        return context.getResources().getBoolean(R.bool.detect_right_icon_width) ||
               context.getResources().getBoolean(R.bool.detect_left_line_height);
    }

    /**
     * In the new mosaic mode the widget list has no filler row below the cards.
     */
    public static boolean checkNewMosaicMode(Context context) {
        return context.getResources().getBoolean(R.bool.new_mosaic_mode);
    }
}
