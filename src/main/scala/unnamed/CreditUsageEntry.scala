/*
 * Records credits used against a credit cap, both as whole numbers.
 */
package unnamed

final case class CreditUsageEntry(
    creditsUsed: Int,
    creditsCap: Int
)
