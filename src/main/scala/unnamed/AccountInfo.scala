/*
 * Bundles an account's plan, purchased plugin names and credit usage keyed by name.
 */
package unnamed

final case class AccountInfo(
    plan: PlanInfo,
    purchasedPlugins: List[String],
    credits: Map[String, CreditUsageEntry]
)
