package hefty.core.session

import hefty.core.common.HeftyError
import org.apache.pekko.actor.typed.ActorRef
import unnamed.{CustomRole, CustomRoleConfig, CustomRoleUpdate}

object SessionManager {
  /**
   * Not sealed, so matches on Command get no exhaustiveness check; each custom-role request
   * carries the caller's public key and a typed reply actor.
   */
  trait Command

  // Custom roles

  case class CreateCustomRole(
    callerPublicKey: String,
    name: String,
    description: String,
    config: CustomRoleConfig,
    replyTo: ActorRef[CreateCustomRoleResult]
  ) extends Command

  trait CreateCustomRoleResult extends Response

  case class CreateCustomRoleSuccess(customRole: CustomRole) extends CreateCustomRoleResult

  case class CreateCustomRoleFailure(error: String) extends CreateCustomRoleResult

  /**
   * Kept apart from CreateCustomRoleFailure so a caller can tell the two apart by type, not by
   * message text.
   */
  case class CreateCustomRoleConflict(error: String) extends CreateCustomRoleResult

  /**
   * Carries a HeftyError rather than a String.
   */
  case class CreateCustomRoleStoreFailure(error: HeftyError) extends CreateCustomRoleResult

  case class ListCustomRoles(
    callerPublicKey: String,
    replyTo: ActorRef[ListCustomRolesResult]
  ) extends Command

  trait ListCustomRolesResult extends Response

  case class ListCustomRolesSuccess(roles: List[CustomRole]) extends ListCustomRolesResult

  case class ListCustomRolesStoreFailure(error: HeftyError) extends ListCustomRolesResult

  case class GetCustomRole(
    callerPublicKey: String,
    id: String,
    replyTo: ActorRef[GetCustomRoleResult]
  ) extends Command

  trait GetCustomRoleResult extends Response

  case class GetCustomRoleSuccess(customRole: CustomRole) extends GetCustomRoleResult

  case object GetCustomRoleNotFound extends GetCustomRoleResult

  case class GetCustomRoleStoreFailure(error: HeftyError) extends GetCustomRoleResult

  case class UpdateCustomRole(
    callerPublicKey: String,
    id: String,
    name: Option[String],
    description: Option[String],
    config: CustomRoleUpdate,
    replyTo: ActorRef[UpdateCustomRoleResult]
  ) extends Command

  /**
   * Unlike the create, list and get results, this has no store-failure variant.
   */
  trait UpdateCustomRoleResult extends Response

  case class UpdateCustomRoleSuccess(customRole: CustomRole) extends UpdateCustomRoleResult

  case class UpdateCustomRoleFailure(error: String) extends UpdateCustomRoleResult

  case object UpdateCustomRoleNotFound extends UpdateCustomRoleResult

}
