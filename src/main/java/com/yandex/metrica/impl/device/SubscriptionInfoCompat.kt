/*
 * Parses the MCC and MNC strings into numbers; a null string, or one that is not a plain integer,
 * gives null.
 */
package com.yandex.metrica.impl.device

import android.annotation.TargetApi
import android.os.Build
import android.telephony.SubscriptionInfo

/**
 * The country and network codes from the string getters of Android 10 and later.
 */
@TargetApi(Build.VERSION_CODES.Q)
object SubscriptionInfoCompat {
    @JvmStatic
    fun getMcc(info: SubscriptionInfo): Int? = info.mccString?.toIntOrNull()

    /**
     * Leading zeros are lost, so 01 gives 1 and looks the same as a one-digit code.
     */
    @JvmStatic
    fun getMnc(info: SubscriptionInfo): Int? = info.mncString?.toIntOrNull()
}
