/*
 * Re-delivers a MutableLiveData's current value after it was changed in place, choosing the call
 * that suits the calling thread.
 */
package livedata;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

public final class LiveDataUtils {

    private LiveDataUtils() {
    }

    /**
     * Hands the current value to the observers again after it was changed in place; from any
     * thread.
     */
    public static <T> void notifyChanged(MutableLiveData<T> data) {
        // setValue is only allowed on the main thread; elsewhere postValue hands the value to the
        // main thread for later delivery.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(data.getValue());
        } else {
            data.postValue(data.getValue());
        }
    }
}
