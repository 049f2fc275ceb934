/*
 * EditText that draws a horizontal rule under each text line and fills the rest of its height with
 * rules.
 */
package vault.timerlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class LineEditText extends EditText {
    private Rect lineBoundsRect;
    private Paint linePaint;


    public LineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        lineBoundsRect = new Rect();

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        int bColor = context.getResources().getColor(ColorIds.editTextLine);
        linePaint.setColor(bColor);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int lineCount, lineBounds;

        // Example: a height of 600 with a line height of 40 gives 15 rules. If the text has 20
        // lines, 20 rules are drawn so that every line gets one.
        lineCount = this.getHeight() / getLineHeight();

        if (lineCount < this.getLineCount()) {
            lineCount = this.getLineCount();
        }

        // getLineBounds returns the baseline of the first line. Each rule is drawn 1 pixel below a
        // baseline, and the next one is one line height lower.
        lineBounds = this.getLineBounds(0, lineBoundsRect);


        for (int i = 0; i < lineCount; i++) {
            canvas.drawLine(lineBoundsRect.left, lineBounds + 1, lineBoundsRect.right, lineBounds + 1, linePaint);
            lineBounds += this.getLineHeight();
        }

        // The text is drawn after the rules so that it sits on top of them.
        super.onDraw(canvas);
    }
}
