/*
 * Text view that paints a translucent black box behind each laid-out line before drawing the text
 * itself. Each box follows its own line's width, so short lines get short boxes.
 */
package biblia.de.estudio.reina.valera.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class HighlightedTextView extends AppCompatTextView {

    /**
     * Reused on every frame so that onDraw allocates nothing.
     */
    private final Rect lineBounds = new Rect();
    private final Paint linePaint = new Paint();

    public HighlightedTextView(Context context, AttributeSet attrs) {

        super(context, attrs);
        linePaint.setColor(Color.BLACK);
        linePaint.setAlpha(150); //0-255
    }

    @Override
    public void onDraw(Canvas canvas) {

        Layout layout = getLayout();

        if (layout != null) {

            int count = layout.getLineCount();
            for (int i=0; i<count; i++) {

                lineBounds.top = layout.getLineTop(i);
                // Boxes reach 10 pixels past each side of the text; a line spanning 20 to 180 gets
                // a box from 10 to 190.
                lineBounds.left = (int)(layout.getLineLeft(i) - 10f);
                lineBounds.right = 10 + (int)layout.getLineRight(i);
                // Added line spacing is cut from every line except the last, leaving gaps between
                // boxes; a bottom of 60 with spacingAdd 8 draws to 52.
                lineBounds.bottom = (int)(layout.getLineBottom(i)-(i + 1 == count ? 0 : layout.getSpacingAdd()));

                canvas.drawRect(lineBounds, linePaint);
            }
        } else {

            // Layout not ready yet; draw again on the next frame
            postInvalidateOnAnimation();
        }

        // Called after the boxes so the text lands on top of them.
        super.onDraw(canvas);
    }
}
