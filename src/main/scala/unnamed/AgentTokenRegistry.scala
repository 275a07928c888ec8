package unnamed

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/** What an activity token stands for: the activity it was issued to and the user it acts for. */
final case class AgentToken(activityId: String, publicKey: String)

/**
 * Issues the bearer tokens that actions of a running activity use to call the local API on the
 * user's behalf (ChatDirectives accepts them). A token is valid until its activity is stopped or
 * ends.
 */
object AgentTokenRegistry:

  private val tokens = ConcurrentHashMap[String, AgentToken]()
  private val random = SecureRandom()

  def issue(activityId: String, publicKey: String): String =
    val bytes = new Array[Byte](32)
    random.nextBytes(bytes)
    val token = Base64.getUrlEncoder.withoutPadding.encodeToString(bytes)
    tokens.put(token, AgentToken(activityId, publicKey))
    token

  def lookup(token: String): Option[AgentToken] = Option(tokens.get(token))

  def revokeActivity(activityId: String): Unit =
    tokens.values.removeIf(_.activityId == activityId)
