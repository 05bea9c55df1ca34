package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/** Stand-in for the rating bar library: a plain RatingBar. */
public class ScaleRatingBar extends RatingBar {
    /**
     * This class is a RatingBar, unlike the library's ScaleRatingBar, which is a LinearLayout.
     */
    public ScaleRatingBar(Context context) {
        super(context);
    }

    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
