package hefty.core.session

import org.apache.pekko.actor.typed.ActorRef
import unnamed.AuthResult

import collection.immutable.Map

object SessionManager:

  import hefty.core.session.serializers.given

  /**
   * Sealed, so every command must be declared in this file, and matches over Command get
   * exhaustiveness checks.
   */
  sealed trait Command

  trait DeleteUserSettingResult extends Response

  trait GetUserSettingsResult extends Response

  trait SetUserSettingResult extends Response

  trait ResolveByAccountResult extends Response

  case class ResolveByAccountSuccess(publicKey: String) extends ResolveByAccountResult

  /**
   * Kept apart from the failure case so callers can tell an account with no match from an error
   * during lookup.
   */
  case object ResolveByAccountNotFound extends ResolveByAccountResult

  case class ResolveByAccountFailure(error: String) extends ResolveByAccountResult

  /**
   * Each request's replyTo is typed by its own result trait, so the handler can only answer with
   * that request's success or failure messages.
   */
  case class GetUserSettings(publicKey: String, replyTo: ActorRef[GetUserSettingsResult]) extends Command

  case class GetUserSettingsSuccess(settings: Map[String, String]) extends GetUserSettingsResult

  case class GetUserSettingsFailure(error: String) extends GetUserSettingsResult

  case class SetUserSetting(publicKey: String, key: String, value: String, replyTo: ActorRef[SetUserSettingResult])
    extends Command

  case object SetUserSettingSuccess extends SetUserSettingResult

  case class SetUserSettingFailure(error: String) extends SetUserSettingResult

  case class DeleteUserSetting(publicKey: String, key: String, replyTo: ActorRef[DeleteUserSettingResult])
    extends Command

  case object DeleteUserSettingSuccess extends DeleteUserSettingResult

  case class DeleteUserSettingFailure(error: String) extends DeleteUserSettingResult

  trait CheckAccountHandleResult extends Response

  case class CheckAccountHandle(accountType: String, handle: String, excludePublicKey: String, replyTo: ActorRef[CheckAccountHandleResult])
    extends Command

  case object AccountHandleAvailable extends CheckAccountHandleResult

  case object AccountHandleTaken extends CheckAccountHandleResult

  case class AccountHandleCheckFailure(error: String) extends CheckAccountHandleResult

  trait AuthenticatePasswordResult extends Response

  case class AuthenticatePassword(username: String, password: String, replyTo: ActorRef[AuthenticatePasswordResult])
    extends Command

  case class AuthenticatePasswordSuccess(response: AuthResult) extends AuthenticatePasswordResult

  case class AuthenticatePasswordFailure(error: String) extends AuthenticatePasswordResult
