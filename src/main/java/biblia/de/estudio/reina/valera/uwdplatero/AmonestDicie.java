/*
 * Text view that paints a translucent black band behind each laid-out line of its text, then draws
 * the text over it. Each band follows its own line's left and right edges plus 10 px on each side,
 * so ragged or centred lines get bands of their own width.
 */
package biblia.de.estudio.reina.valera.uwdplatero;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AmonestDicie extends AppCompatTextView {

    /**
     * Reused for every line and every frame, so onDraw allocates nothing.
     */
    private final Rect lineBounds = new Rect();
    private final Paint backgroundPaint = new Paint();


    public AmonestDicie(Context context, AttributeSet attrs) {
        super(context, attrs);

        backgroundPaint.setColor(Color.BLACK);

        // An alpha of 150 out of 255 leaves the black bands a little over half opaque.
        backgroundPaint.setAlpha(150);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            // The index is advanced inside the bottom calculation; the last line gets no spacing subtracted
            for (int i = 0; i < lineCount;) {
                lineBounds.top = layout.getLineTop(i);
                lineBounds.left = (int) (layout.getLineLeft(i)-10);
                lineBounds.right = (int) layout.getLineRight(i)+10;
                lineBounds.bottom = (int) (layout.getLineBottom(i) - (++i == lineCount?0:layout.getSpacingAdd()));
                canvas.drawRect(lineBounds, backgroundPaint);
            }

        } else postInvalidateOnAnimation();
        // Drawn after the bands so the text sits on top of them.
        super.onDraw(canvas);
    }

}
