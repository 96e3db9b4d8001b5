/*
 * Bottom-sheet fragment base that, in onCreate, stores the host activity cast to PaidAppHost and
 * its application cast to BaseApplication for subclasses; either cast throws if the host is of a
 * different type.
 */
package app.automation;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import net.garnovan.android.support.BaseApplication;

import app.filepicker.PaidAppHost;

class BaseSheetDialog extends BottomSheetDialogFragment {

    protected PaidAppHost activity;
    protected BaseApplication app;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (PaidAppHost) getActivity();
        app = (BaseApplication) activity.getApplication();
    }
}
