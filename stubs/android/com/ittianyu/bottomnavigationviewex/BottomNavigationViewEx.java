// Stand-in for BottomNavigationViewEx (not served here): the design library's BottomNavigationView with the
// setters ToolbarActivityOld calls; shifting modes and animation are the plain view's own.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;

public class BottomNavigationViewEx extends BottomNavigationView {

    private float smallTextSize;
    private float largeTextSize;

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? -1 : 1);
    }

    public void enableAnimation(boolean enable) {
    }

    public void setSmallTextSize(float sp) {
        smallTextSize = sp;
    }

    public void setLargeTextSize(float sp) {
        largeTextSize = sp;
    }

    public void setTextSize(float sp) {
        setSmallTextSize(sp);
        setLargeTextSize(sp);
    }
}
