// This file shows part 6 of 8 of the SessionManager object. It declares the command and
// result types for user management: updating a user, updating a password, updating a
// status and deleting a user, together with their success, failure, denied and not-found
// outcomes. It uses this member, declared in another part:
//   trait Response
package hefty.core.session

import hefty.core.common._
import org.apache.pekko.actor.typed.ActorRef
import unnamed.IdentityStatus

import cats.implicits._

object SessionManager {
  /**
   * Sealed, so every Command subtype must be declared in this file, and the compiler can check
   * matches on Command for exhaustiveness.
   */
  sealed trait Command

  /**
   * Extends Response, so these results can be used wherever a Response is expected.
   */
  sealed trait UpdateUserResult extends Response
  case class UpdateUserDenied(error: HeftyError) extends UpdateUserResult

  /**
   * The replyTo type limits the answer to the UpdateUserPasswordResult cases below; the status and
   * delete commands follow the same pattern.
   */
  case class UpdateUserPassword(callerPublicKey: String, publicKey: String, newPassword: String, replyTo: ActorRef[UpdateUserPasswordResult]) extends Command
  sealed trait UpdateUserPasswordResult extends Response
  case object UpdateUserPasswordSuccess extends UpdateUserPasswordResult
  /**
   * Failure carries a plain String, whereas Denied and StoreFailure carry a HeftyError.
   */
  case class UpdateUserPasswordFailure(error: String) extends UpdateUserPasswordResult
  case class UpdateUserPasswordDenied(error: HeftyError) extends UpdateUserPasswordResult
  /**
   * A case object with no payload, so one shared instance serves every such reply.
   */
  case object UpdateUserPasswordNotFound extends UpdateUserPasswordResult
  case class UpdateUserPasswordStoreFailure(error: HeftyError) extends UpdateUserPasswordResult

  case class UpdateUserStatus(callerPublicKey: String, publicKey: String, status: IdentityStatus, replyTo: ActorRef[UpdateUserStatusResult]) extends Command
  sealed trait UpdateUserStatusResult extends Response
  case object UpdateUserStatusSuccess extends UpdateUserStatusResult
  case class UpdateUserStatusFailure(error: String) extends UpdateUserStatusResult
  case class UpdateUserStatusDenied(error: HeftyError) extends UpdateUserStatusResult
  case object UpdateUserStatusNotFound extends UpdateUserStatusResult
  case class UpdateUserStatusStoreFailure(error: HeftyError) extends UpdateUserStatusResult

  case class DeleteUser(callerPublicKey: String, publicKey: String, replyTo: ActorRef[DeleteUserResult]) extends Command
  sealed trait DeleteUserResult extends Response
  case object DeleteUserSuccess extends DeleteUserResult
  case class DeleteUserFailure(error: String) extends DeleteUserResult
  case class DeleteUserDenied(error: HeftyError) extends DeleteUserResult
  case object DeleteUserNotFound extends DeleteUserResult
  case class DeleteUserStoreFailure(error: HeftyError) extends DeleteUserResult

}
