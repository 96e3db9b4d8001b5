/*
 * Plugs the 3x1 layout into ControllerWidget by overriding getLayout; every other behaviour of the
 * widget stays in the base class.
 */
package net.garnovan.android.sshserver.widgets;

import net.garnovan.android.sshserver.R;

/**
 * A wide (3x1) widget.
 */
public class ControllerWidget3x1 extends ControllerWidget {

    @Override
    protected int getLayout() {
        return R.layout.widget_controller_3x1;
    }
}
