/*
 * Routes touches on a view to a radial action popup while the delegate reports that popup as
 * showing. ACTION_DOWN records the raw press point with the delegate. If no delegate is attached
 * yet, the point is cached so setDelegate can pass it on later. While the popup shows, each move
 * goes to radialActionView.processAction. A release runs one last processAction, cancels the
 * view's own gesture, dismisses the popup and consumes the event. radialActionView is used without
 * a null check, so it must be set before the delegate reports showing.
 */
package im.grouvi.app.ui.extensions;

import android.view.MotionEvent;
import android.view.View;

public class RadialTouchListener implements View.OnTouchListener {
    private RadialActionView radialActionView;

    /**
     * -1 marks that no press has been cached; setDelegate only replays the point when lastPressedX
     * is zero or more.
     */
    private float lastPressedY = -1;
    private float lastPressedX = -1;

    private RadialPopupDelegate delegate;

    public RadialTouchListener(RadialPopupDelegate delegate) {
        this.delegate = delegate;
    }

    public void setDelegate(RadialPopupDelegate delegate) {
        this.delegate = delegate;
        // The cached point is never reset, so each later setDelegate call replays the same press.
        if (delegate != null && lastPressedX >= 0) {
            delegate.setLastPressed(lastPressedX, lastPressedY);
        }
    }

    public RadialPopupDelegate getDelegate() {
        return delegate;
    }

    public RadialActionView getRadialActionView() {
        return radialActionView;
    }

    public void setRadialActionView(RadialActionView radialActionView) {
        this.radialActionView = radialActionView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (delegate != null && delegate.isShowing() && motionEvent.getAction() == MotionEvent.ACTION_UP && delegate.isShowing()) {
            radialActionView.processAction((int) motionEvent.getRawX(), (int) motionEvent.getRawY(), motionEvent.getAction());
            // A synthetic ACTION_CANCEL, with zero times and coordinates, makes the view drop its
            // pressed state, so a release over the popup does not also count as a click on the
            // view.
            MotionEvent newMotion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            view.onTouchEvent(newMotion);
            newMotion.recycle();
            radialActionView.dismiss();
            return true;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (delegate != null) {
                delegate.setLastPressed(motionEvent.getRawX(), motionEvent.getRawY());
            } else {
                lastPressedX = motionEvent.getRawX();
                lastPressedY = motionEvent.getRawY();
            }
        }
        if(delegate != null && delegate.isShowing() && delegate.isShowing()) {
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                radialActionView.processAction((int) motionEvent.getRawX(), (int) motionEvent.getRawY(), motionEvent.getAction());
            }
        }
        // Returning true while the popup shows consumes move events; with no delegate, or no
        // popup, the view handles the touch normally.
        if (delegate == null) {
            return false;
        }
        return delegate.isShowing();
    }

    interface RadialPopupDelegate {

        void setLastPressed(float x, float y);

        boolean isShowing();
    }

}
