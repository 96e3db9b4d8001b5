/*
 * Reads the device's active SIM subscriptions through the telephony subscription service and turns
 * each into a SubscriptionData holding MCC, MNC, a data-roaming flag and the carrier name,
 * returning an empty list when the service call yields null.
 */
package com.yandex.metrica.impl.device

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import com.yandex.metrica.DoNotInline

@TargetApi(23)
@DoNotInline
object SubscriptionInfoProvider {
    @JvmStatic
    fun getActiveSubscriptions(context: Context): List<SubscriptionData> {
        // On Android Q and later, MCC and MNC come from SubscriptionInfoCompat; on older versions
        // they come from SubscriptionInfo's own getters. Roaming is true only when dataRoaming
        // equals DATA_ROAMING_ENABLE.
        return ServiceCallHelper.callService(
            { manager: SubscriptionManager -> manager.activeSubscriptionInfoList },
            context,
            "telephony_subscription_service",
            "getting active subcription info list",
            "SubscriptionManager"
        )?.map { info: SubscriptionInfo -> SubscriptionData(
            if (ServiceCallHelper.isSdkAtLeast(Build.VERSION_CODES.Q)) SubscriptionInfoCompat.getMcc(info) else info.mcc,
            if (ServiceCallHelper.isSdkAtLeast(Build.VERSION_CODES.Q)) SubscriptionInfoCompat.getMnc(info) else info.mnc,
            info.dataRoaming == SubscriptionManager.DATA_ROAMING_ENABLE,
            info.carrierName?.toString()
        )
        } ?: emptyList()
    }
}
