package com.zenrelix.installer;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Click listener for the memory cleanup dialog. It holds the activity, the dialog, its state and
 * nine widgets given at construction, and forwards them on click.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda98 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ MainActivity.MemoryDialogState f$2;
    public final /* synthetic */ TextView f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ LinearLayout f$5;
    public final /* synthetic */ Button f$6;
    public final /* synthetic */ Button f$7;
    public final /* synthetic */ CheckBox f$8;
    public final /* synthetic */ EditText f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda98(MainActivity mainActivity, AlertDialog alertDialog, MainActivity.MemoryDialogState memoryDialogState, TextView textView, TextView textView2, LinearLayout linearLayout, Button button, Button button2, CheckBox checkBox, EditText editText) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = memoryDialogState;
        this.f$3 = textView;
        this.f$4 = textView2;
        this.f$5 = linearLayout;
        this.f$6 = button;
        this.f$7 = button2;
        this.f$8 = checkBox;
        this.f$9 = editText;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Arguments are passed in constructor order, then the clicked view, so this call must
        // match the handler's parameter list exactly.
        this.f$0._lambda$showMemoryCleanupDialog$74$com_zenrelix_installer_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, view);
    }
}
