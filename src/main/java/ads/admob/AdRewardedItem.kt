/*
 * Holds a reward passed out of a rewarded ad: a name and an amount.
 */
package ads.admob

data class AdRewardedItem(
    val name: String,
    val amount: Int
)
