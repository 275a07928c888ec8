package hefty.core.common

/**
 * An error that a command or route hands back to its caller: a stable code, a message fit for the
 * client, and the underlying cause (for the log only) where there is one.
 */
sealed trait HeftyError:
  def code: String
  def message: String
  def cause: Option[Throwable] = None

object HeftyError:

  /** A request parameter has a value outside what the operation accepts. */
  final case class InvalidParams(message: String) extends HeftyError:
    val code = "invalid_params"
  object InvalidParams:
    def of(message: String): InvalidParams = InvalidParams(message)

  /** The caller is known but may not do this. */
  final case class Forbidden(message: String) extends HeftyError:
    val code = "forbidden"
  object Forbidden:
    def of(message: String): Forbidden = Forbidden(message)

  /** The operation clashes with the current state (a duplicate, the last Owner, ...). */
  final case class Conflict(message: String) extends HeftyError:
    val code = "conflict"
  object Conflict:
    def of(message: String): Conflict = Conflict(message)

  /** A configured policy refuses the operation (e.g. a sign-in method not offered in this mode). */
  final case class PolicyError(message: String) extends HeftyError:
    val code = "policy"
  object PolicyError:
    def of(message: String): PolicyError = PolicyError(message)

  /** The named resource does not exist. */
  final case class NotFound(resource: String, id: String) extends HeftyError:
    val code = "not_found"
    def message: String = s"$resource $id not found"

  /** An unexpected failure on the server's side (storage, I/O, ...). */
  final case class Internal(message: String, override val cause: Option[Throwable] = None) extends HeftyError:
    val code = "internal"

  /** A service the operation needs cannot serve it now. */
  class Unavailable(val message: String, override val cause: Option[Throwable] = None) extends HeftyError:
    def code: String = "unavailable"
    override def toString: String = s"Unavailable($message)"
  object Unavailable:
    def apply(message: String, cause: Option[Throwable] = None): Unavailable = new Unavailable(message, cause)
    def of(message: String): Unavailable = new Unavailable(message)

  /** No cognition provider is configured, so nothing can answer a chat yet. */
  final case class ProviderNotConfigured(detail: String = "No cognition provider is configured")
    extends Unavailable(detail):
    override def code: String = "provider_not_configured"
