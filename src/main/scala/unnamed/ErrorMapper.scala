package unnamed

import hefty.core.common.HeftyError

import java.io.{IOException, UncheckedIOException}
import java.sql.SQLException

/**
 * Turns a failure met while serving a conversation request into the error its caller is
 * answered with. Storage and file failures are the server's; a plain Exception is how the
 * manager reports a request it cannot serve (such as a conversation of another user), and a bad
 * argument (such as undecodable attachment data) is the caller's.
 */
object ErrorMapper:
  def mapError(e: Throwable): HeftyError = e match
    case sql: SQLException           => StoreErrors.map(sql)
    case io: IOException             => HeftyError.Internal(s"File operation failed: ${messageOf(io)}", Some(io))
    case io: UncheckedIOException    => HeftyError.Internal(s"File operation failed: ${messageOf(io)}", Some(io))
    case arg: IllegalArgumentException => HeftyError.InvalidParams(messageOf(arg))
    case other if other.getClass == classOf[Exception] => HeftyError.InvalidParams(messageOf(other))
    case other                       => HeftyError.Internal(messageOf(other), Some(other))

  private def messageOf(e: Throwable): String = Option(e.getMessage).getOrElse(e.getClass.getSimpleName)
