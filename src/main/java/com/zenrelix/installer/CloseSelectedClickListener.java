/*
 * Forwards a click on the memory dialog's close-selected button to
 * MainActivity.onCloseSelectedClick, adding the clicked view to the dialog, its state object and
 * the widgets captured at construction. The listener holds no logic of its own, and its final
 * fields are fixed when it is built.
 */
package com.zenrelix.installer;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class CloseSelectedClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final MainActivity.MemoryDialogState state;
    public final TextView ramText;
    public final TextView statusText;
    public final LinearLayout list;
    public final Button closeSelected;
    public final Button cleanBackground;
    public final CheckBox showSystem;
    public final EditText filter;

    public CloseSelectedClickListener(MainActivity activity, AlertDialog dialog, MainActivity.MemoryDialogState state, TextView ramText, TextView statusText, LinearLayout list, Button closeSelected, Button cleanBackground, CheckBox showSystem, EditText filter) {
        this.activity = activity;
        this.dialog = dialog;
        this.state = state;
        this.ramText = ramText;
        this.statusText = statusText;
        this.list = list;
        this.closeSelected = closeSelected;
        this.cleanBackground = cleanBackground;
        this.showSystem = showSystem;
        this.filter = filter;
    }

    @Override
    public final void onClick(View view) {
        // The same state object and widgets are passed on every click, so changes the activity
        // makes to them carry over to the next click.
        this.activity.onCloseSelectedClick(this.dialog, this.state, this.ramText, this.statusText, this.list, this.closeSelected, this.cleanBackground, this.showSystem, this.filter, view);
    }
}
