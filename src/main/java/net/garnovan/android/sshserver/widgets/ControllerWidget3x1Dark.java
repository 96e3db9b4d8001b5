/*
 * Differs from the plain wide widget only in the layout resource it returns, which is the dark 3x1
 * variant.
 */
package net.garnovan.android.sshserver.widgets;

import net.garnovan.android.sshserver.R;

/**
 * The wide (3x1) widget on a dark background.
 */
public class ControllerWidget3x1Dark extends ControllerWidget {

    @Override
    protected int getLayout() {
        return R.layout.widget_controller_3x1_dark;
    }
}
