package hefty.core.session

import org.apache.pekko.actor.typed.ActorRef

import unnamed.{CustomRoleConfig, Role, UsageStats}

object SessionManager {

  /**
   * Sealed, so every message the manager accepts is declared in this file, and pattern matches
   * over Command get exhaustiveness checks when a case is added.
   */
  sealed trait Command

  /**
   * Each reply family is sealed as well, so a replyTo actor matches only the outcomes of its own
   * request.
   */
  sealed trait GetUserUsageStatsResult extends Response
  sealed trait SetAgentProfileResult extends Response
  sealed trait GetAgentProfileResult extends Response
  sealed trait GetAgentNameResult extends Response
  sealed trait GetUserRolesResult extends Response
  sealed trait ResolveByAccountResult extends Response
  sealed trait GetDisplayNameResult extends Response

  /**
   * An absent display name also arrives as a success holding None.
   */
  case class GetDisplayNameSuccess(displayName: Option[String]) extends GetDisplayNameResult

  /**
   * Adds [[UsageStats]] for a given user and, optionally,
   * counts it as a completed user activity.
   */
  case class AddUserUsageStats(publicKey: String, activityStats: UsageStats, countsAsActivityCompletion: Boolean = false)
    extends Command

  /**
   * Returns user stats via [[GetUserUsageStatsResult]]
   */
  case class GetUserUsageStats(publicKey: String, replyTo: ActorRef[GetUserUsageStatsResult]) extends Command
  case class GetUserUsageStatsSuccess(stats: UsageStats, activityCount: Int) extends GetUserUsageStatsResult
  case class GetUserUsageStatsFailure(error: String) extends GetUserUsageStatsResult

  // Agent Profile

  /**
   * Returns [[GetAgentProfileSuccess]] containing profile data:
   * a string key-value map representing the agent's profile data.
   *
   * @param replyTo will receive a [[GetAgentProfileResult]] with the profile data
   */
  case class GetAgentProfile(replyTo: ActorRef[GetAgentProfileResult]) extends Command
  case class GetAgentProfileSuccess(profile: Map[String, String]) extends GetAgentProfileResult
  case class GetAgentProfileFailure(error: String) extends GetAgentProfileResult

  /**
   * Sets one key of the agent's profile to the given value.
   */
  case class SetAgentProfileValue(key: String, value: String, replyTo: ActorRef[SetAgentProfileResult]) extends Command
  /**
   * Carries no data, so the updated profile has to be fetched again with GetAgentProfile.
   */
  case object SetAgentProfileSuccess extends SetAgentProfileResult
  case class SetAgentProfileFailure(error: String) extends SetAgentProfileResult
  case class GetAgentName(replyTo: ActorRef[GetAgentNameResult]) extends Command

  /**
   * An absent name is still a success reply, distinct from a failure.
   */
  case class GetAgentNameSuccess(name: Option[String]) extends GetAgentNameResult

  case class GetUserRoles(publicKey: String, replyTo: ActorRef[GetUserRolesResult]) extends Command
  /**
   * customRoleConfig and priority default to None and 1, so a reply built from roles alone reports
   * priority 1.
   */
  case class GetUserRolesSuccess(roles: Set[Role], customRoleConfig: Option[CustomRoleConfig] = None, priority: Int = 1)
    extends GetUserRolesResult
  
  case class ResolveByAccount(accountType: String, accountHandle: String, replyTo: ActorRef[ResolveByAccountResult]) extends Command
}
