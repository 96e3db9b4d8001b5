/*
 * Callback for a Wi-Fi row whose checkbox changed, with position and new state.
 */
package app.listener;

public interface OnWifiCheckedListener {
    void onWifiChecked(int position, boolean isChecked);
}
