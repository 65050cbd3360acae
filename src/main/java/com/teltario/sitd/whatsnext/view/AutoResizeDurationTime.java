package com.teltario.sitd.whatsnext.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.R;

/**
 * Text View that auto adjusts text size to fit within the view.
 */
public class AutoResizeDurationTime extends TextView {

    // Minimum text size for this text view
    // units is pixel, calculate in constructor
    private static float MINIMUM_PX =  16;
    // Max text size for this text view
    // units is pixel, calculate in constructor
    private float MAX_TEXT_SIZE =  30;
    // multiplier applied to the right padding when measuring
    private final float PADDING = 2;

    public AutoResizeDurationTime(Context context) {
        super(context);
        // get max text size from resource
        MAX_TEXT_SIZE = context.getResources().getInteger(R.integer.max_text_size);
        // get density from resource to do the dp to px conversion
        float density = context.getResources().getDisplayMetrics().density;
        // get min text size from resource and do the dp to px conversion
        MINIMUM_PX = context.getResources().getInteger(R.integer.min_text_size) * density;
    }

    public AutoResizeDurationTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        // get max text size from resource
        MAX_TEXT_SIZE = context.getResources().getInteger(R.integer.max_text_size);
        // get density from resource to do the dp to px conversion
        float density = context.getResources().getDisplayMetrics().density;
        // get min text size from resource and do the dp to px conversion
        MINIMUM_PX = context.getResources().getInteger(R.integer.min_text_size) * density;
    }

    public AutoResizeDurationTime(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // get max text size from resource
        MAX_TEXT_SIZE = context.getResources().getInteger(R.integer.max_text_size);
        // get density from resource to do the dp to px conversion
        float density = context.getResources().getDisplayMetrics().density;
        // get min text size from resource and do the dp to px conversion
        MINIMUM_PX = context.getResources().getInteger(R.integer.min_text_size) * density;
    }

    private void setEventDurationFontSize(String text, int parentWidth) {

        String initialFlatStr = text.replaceAll("\n", "");
        Rect bounds = new Rect();
        TextPaint textPaint = getPaint();
        float currentSize = textPaint.getTextSize();
        textPaint.setTextSize(currentSize);

        // currentPart is the text to display, with a line break after the separator
        String currentPart;
        // longestTime is string to get the maximum possible reduce size to fit in the view
        String longestTime;

        if (initialFlatStr.indexOf(" 至 ") != -1
                || initialFlatStr.indexOf(" - ") != -1
                || initialFlatStr.indexOf(" ~ ") != -1
                || initialFlatStr.indexOf(" ～ ") != -1
                || initialFlatStr.indexOf(" ─ ") != -1
                || initialFlatStr.indexOf(" － ") != -1
                || initialFlatStr.indexOf(" – ") != -1) {

            // filter the length of time by (至 | - | ~ | ～ | ─ | － | –) with space
            String[] times = initialFlatStr.split(" 至 | - | ~ | ～ | ─ | － | – ");
            currentPart = initialFlatStr.replaceAll("( 至 | - | ~ | ～ | ─ | － | – )", "$1\n");
            if (times.length == 4) { // four parts
                currentPart = times[0] + " - " + times[1] + " -\n" + times[2] + " - " + times[3];
                if (times[0].length() + times[1].length() > times[2].length() + times[3].length()) {
                    longestTime = times[0] + " - " + times[1];
                } else {
                    longestTime = times[2] + " - " + times[3];
                }
            } else { // two parts
                if (times[0].length() + 3 > times[1].length()) {
                    // add a "至" for longestTime to handle.
                    // like "00:00 至 17:00" will be longer than"03:00 - 04:00"
                    longestTime = times[0] + " 至 ";
                } else {
                    longestTime = times[1];
                }
            }
        } else if (initialFlatStr.indexOf("至") != -1
                || initialFlatStr.indexOf("-") != -1
                || initialFlatStr.indexOf("~") != -1
                || initialFlatStr.indexOf("～") != -1
                || initialFlatStr.indexOf("─") != -1
                || initialFlatStr.indexOf("－") != -1
                || initialFlatStr.indexOf("–") != -1) { // No space

            // filter the length of time by (至 | - | ~ | ～ | ─ | － | –) without space
            String[] times = initialFlatStr.split("至|-|~|～|─|－|–");
            currentPart = initialFlatStr.replaceAll("(至|-|~|～|─|－|–)", "$1\n");
            if (times[0].length() + 1 > times[1].length()) {
                // add a "至" for longestTime to handle.
                // like "00:00 至 17:00" will be longer than"03:00 - 04:00"
                longestTime = times[0] + "至";
            } else {
                longestTime = times[1];
            }
        } else {
            currentPart = initialFlatStr;
            longestTime = initialFlatStr;
        }

        // set the text size to fit the max width of layout or font size is minimum
        textPaint.getTextBounds(initialFlatStr, 0, initialFlatStr.length(), bounds);
        if (bounds.width() > parentWidth) {
            if (parentWidth <= 0) {
                // exception handle for parent layout wrong
                Logger.e(this, "app event time duration textview width = " + parentWidth);
            }
            // Decrease the font size until bound width less than the widget width
            textPaint.getTextBounds(longestTime, 0, longestTime.length(), bounds);
            while (bounds.width() > parentWidth && currentSize > MINIMUM_PX) {
                currentSize -= 2;
                textPaint.setTextSize(currentSize);
                textPaint.getTextBounds(longestTime, 0, longestTime.length(),bounds);
            }
        } else {
            // the text fits on one line
            currentPart = initialFlatStr;
        }

        setText(currentPart);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth= View.MeasureSpec.getSize(widthMeasureSpec);
        // For the padding of this view should also be calculated to fit the format:
        //  -a-bbbbbbb-c  (a is the paddingLeft, b is the width of wrapped text, c is the paddingRight)
        parentWidth = parentWidth - getPaddingLeft() - (int) (PADDING * getPaddingRight());
        setEventDurationFontSize(getText().toString(), parentWidth);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        setTextSize(MAX_TEXT_SIZE);
        requestLayout();
    }

}
