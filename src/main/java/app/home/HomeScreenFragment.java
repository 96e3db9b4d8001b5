/*
 * Shows the server state on the home screen's one button: bindViews stores the button and sets its
 * click handler, so it must run before setRunningState, which swaps the button's text and icon
 * between start and stop.
 */
package app.home;

import android.view.View;

import com.google.android.material.button.MaterialButton;

import net.garnovan.android.sshserver.R;

/**
 * The home screen with its start/stop control.
 */
public class HomeScreenFragment extends HomeFragment {

    private MaterialButton startStopButton;

    @Override
    void bindViews(View view) {
        startStopButton = view.findViewById(R.id.button_start_stop);
        startStopButton.setOnClickListener(v -> startServer());
    }

    @Override
    void setRunningState(boolean serviceRunning) {
        startStopButton.setText(serviceRunning ? R.string.stop_server : R.string.start_server);
        startStopButton.setIconResource(serviceRunning ? R.drawable.ic_stop_black_24dp : R.drawable.ic_play_arrow_black_24dp);
    }
}
