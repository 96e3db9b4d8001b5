package com.yandex.metrica.impl.device

/**
 * What a SIM subscription tells of its network.
 */
data class SubscriptionData(val mcc: Int?, val mnc: Int?, val isRoaming: Boolean, val carrierName: String?)
