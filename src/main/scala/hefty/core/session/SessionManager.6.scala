package hefty.core.session

import hefty.core.common.HeftyError
import org.apache.pekko.actor.typed.ActorRef

import unnamed.{Role, UserListResponse, UserRecord}

// ─── Actor Protocol ──────────────────────────────────────────────────────────

object SessionManager {

  /**
   * Sealed, so every command must be declared in this file and a match over Command warns when a
   * new case is left unhandled.
   */
  sealed trait Command

  // Commands — User Management group

  case class CreateUser(
      callerPublicKey: String,
      username: String,
      displayName: Option[String],
      password: String,
      roles: Set[Role],
      replyTo: ActorRef[CreateUserResult],
      priority: Option[Int] = None
  ) extends Command

  case class ListUsers(
      callerPublicKey: String,
      replyTo: ActorRef[ListUsersResult],
      limit: Option[Int] = None,
      offset: Int = 0
  ) extends Command

  case class GetUser(
      callerPublicKey: String,
      publicKey: String,
      replyTo: ActorRef[GetUserResult]
  ) extends Command

  // Outer None leaves a field unchanged; Some(None) clears an optional field
  case class UpdateUser(
      callerPublicKey: String,
      publicKey: String,
      displayName: Option[Option[String]],
      roles: Option[Set[Role]],
      customRoleId: Option[Option[String]],
      replyTo: ActorRef[UpdateUserResult],
      priority: Option[Int] = None
  ) extends Command

  // Responses

  sealed trait CreateUserResult        extends Response

  sealed trait GetUserResult           extends Response

  sealed trait ListUsersResult         extends Response

  /**
   * Each command's replyTo is typed to its own sealed result trait, so a handler cannot reply with
   * another command's result, and matches on replies are checked for exhaustiveness.
   */
  sealed trait UpdateUserResult        extends Response

  // Create User responses

  case class CreateUserSuccess(user: UserRecord)              extends CreateUserResult

  /**
   * Carries a plain message, unlike the Denied and StoreFailure variants, which carry a
   * HeftyError.
   */
  case class CreateUserFailure(error: String)                 extends CreateUserResult

  case class CreateUserDenied(error: HeftyError)    extends CreateUserResult

  case class CreateUserStoreFailure(error: HeftyError) extends CreateUserResult

  // Get User responses

  case class GetUserSuccess(user: UserRecord)                 extends GetUserResult

  /**
   * A case object because it has no payload, so match on it directly.
   */
  case object GetUserNotFound                                 extends GetUserResult

  case class GetUserStoreFailure(error: HeftyError)    extends GetUserResult

  // List Users responses

  case class ListUsersSuccess(response: UserListResponse)             extends ListUsersResult

  case class ListUsersStoreFailure(error: HeftyError) extends ListUsersResult

  // Update User responses

  case class UpdateUserSuccess(user: UserRecord)              extends UpdateUserResult

  case class UpdateUserFailure(error: String)                 extends UpdateUserResult

  case object UpdateUserNotFound                              extends UpdateUserResult

  case class UpdateUserStoreFailure(error: HeftyError) extends UpdateUserResult

}
