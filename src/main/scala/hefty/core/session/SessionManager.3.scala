package hefty.core.session

import org.apache.pekko.actor.typed.ActorRef
import unnamed.{ProfileUpdate, RevokeCommand}

object SessionManager {

  /**
   * All result traits extend Response, giving every reply one common supertype.
   */
  trait AuthModeResult extends Response
  trait AuthenticateResult extends Response
  /**
   * Every command carries a replyTo typed to one result trait, so the actor can only answer it
   * with cases of that trait.
   */
  trait Command
  trait GetDisplayNameResult extends Response
  trait GetInstructionsResult extends Response
  trait RevokeResult extends Response
  trait SetInstructionsResult extends Response
  trait UpdateProfileResult extends Response

  case class RevokeSession(
      token: String,
      request: RevokeCommand,
      replyTo: ActorRef[RevokeResult]
  ) extends Command

  /**
   * Success has no payload, so one shared object serves; failures carry error text.
   */
  case object RevokeSuccess extends RevokeResult
  case class RevokeFailure(error: String) extends RevokeResult

  case class GetAuthMode(replyTo: ActorRef[AuthModeResult]) extends Command
  case class AuthModeResponse(
      mode: String,
      authTypes: List[String],
      needsSetup: Boolean,
      minPasswordLength: Int
  ) extends AuthModeResult

  case class AutoLogin(replyTo: ActorRef[AuthenticateResult]) extends Command

  case class UpdateProfile(
      publicKey: String,
      displayName: Option[String],
      replyTo: ActorRef[UpdateProfileResult]
  ) extends Command
  case class UpdateProfileSuccess(identity: ProfileUpdate) extends UpdateProfileResult
  case class UpdateProfileFailure(error: String) extends UpdateProfileResult

  case class GetInstructions(
      publicKey: String,
      replyTo: ActorRef[GetInstructionsResult]
  ) extends Command
  case class GetInstructionsSuccess(instructions: Option[String]) extends GetInstructionsResult
  case class GetInstructionsFailure(error: String) extends GetInstructionsResult

  case class SetInstructions(
      publicKey: String,
      instructions: String,
      replyTo: ActorRef[SetInstructionsResult]
  ) extends Command
  case object SetInstructionsSuccess extends SetInstructionsResult
  case class SetInstructionsFailure(error: String) extends SetInstructionsResult

  /**
   * Replies on the same GetInstructionsResult as GetInstructions, so one match on Success and
   * Failure handles both.
   */
  case class GetCachedInstructions(
      publicKey: String,
      replyTo: ActorRef[GetInstructionsResult]
  ) extends Command

  case class GetDisplayName(
      publicKey: String,
      replyTo: ActorRef[GetDisplayNameResult]
  ) extends Command

}
