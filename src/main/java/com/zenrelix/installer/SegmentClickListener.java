/*
 * Routes a click on one segment of a choice control to MainActivity.onSegmentClick, with the form,
 * setting key, segment index and values array fixed at construction.
 */
package com.zenrelix.installer;

import android.view.View;

public final class SegmentClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.ModernPerformanceForm form;
    public final String key;
    public final int index;
    public final String[] values;

    public SegmentClickListener(MainActivity activity, MainActivity.ModernPerformanceForm form, String key, int index, String[] values) {
        this.activity = activity;
        this.form = form;
        this.key = key;
        this.index = index;
        this.values = values;
    }

    @Override
    public final void onClick(View view) {
        // The whole values array is passed rather than one entry, so the activity resolves the
        // index itself.
        this.activity.onSegmentClick(this.form, this.key, this.index, this.values, view);
    }
}
