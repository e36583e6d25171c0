package com.zenrelix.installer;

import android.view.View;

/**
 * Click listener that holds the values given to its constructor and forwards them, with the
 * clicked view, to a MainActivity handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda9 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.ModernPerformanceForm f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ String[] f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda9(MainActivity mainActivity, MainActivity.ModernPerformanceForm modernPerformanceForm, String str, int i, String[] strArr) {
        this.f$0 = mainActivity;
        this.f$1 = modernPerformanceForm;
        this.f$2 = str;
        this.f$3 = i;
        this.f$4 = strArr;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Arguments keep constructor order, with the view last.
        this.f$0._lambda$addModernSegmentedRow$51$com_zenrelix_installer_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
