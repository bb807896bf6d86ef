// Stand-in for com.mingle.widget.LoadingView (android-shapeLoadingView), which no registry serves:
// the platform's own progress spinner shows that the app is loading.
package com.mingle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class LoadingView extends ProgressBar {
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
