/*
 * Replaces Fresco's image-loading bar with a round indicator: a filled circle with a white arc
 * that grows as the level rises. onLevelChange stores the level and invalidates, which triggers
 * draw. draw skips all painting when hide-when-zero is set and the level is 0. Otherwise drawBar
 * centres both shapes in the bounds and sizes them from Theme.
 */
package im.grouvi.app.ui.extensions.fresco.progressbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.facebook.drawee.drawable.ProgressBarDrawable;

import im.grouvi.app.App;
import im.grouvi.app.R;
import im.grouvi.app.Theme;

public class CircleProgressBarDrawable extends ProgressBarDrawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Android drawable levels run from 0 to 10000, so this maps a full level to a full turn.
     */
    private int maxLevel = 10000;
    private int mLevel = 0;

    @Override
    protected boolean onLevelChange(int level) {
        mLevel = level;
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (getHideWhenZero() && mLevel == 0) {
            return;
        }
        drawBar(canvas, mLevel);
    }

    private void drawBar(Canvas canvas, int level) {
        final Rect bounds = getBounds();
        // Integer division runs before the float conversion, so the centre is whole pixels; bounds
        // 0 to 101 give 50.
        float dx = (bounds.right - bounds.left) / 2 + bounds.left;
        float dy = (bounds.bottom - bounds.top) / 2 + bounds.top;
        PointF center = new PointF(dx, dy);

        // The circle displayed in the middle
        canvas.drawCircle(dx, dy, Theme.INSTANCE.getRADIUS_MEDIA_BUTTON(), Theme.INSTANCE.getMediaButtonPaint());

        mPaint.setColor(App.Companion.c(R.color.white));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth((float) (Theme.INSTANCE.getPROGRESS_BAR_WIDTH()));

        if (level != 0) {
            // Multiplying before dividing keeps small levels from truncating to zero; level 5000
            // gives a 180 degree sweep from angle 0, and 10000 gives 360.
            ArcUtils.drawArc(canvas, center, Theme.INSTANCE.getPROGRESS_RADIUS_MEDIA_BUTTON(), 0,
                    level * 360 / maxLevel, mPaint);
        }
    }
}
