package unnamed

/**
 * Discord gateway opcodes, dispatch event names and the gateway API version.
 */
object GatewayConstants {

  // Opcodes
  val Dispatch: Int = 0
  val Heartbeat: Int = 1
  val Identify: Int = 2
  val Resume: Int = 6
  val Reconnect: Int = 7
  val InvalidSession: Int = 9
  val Hello: Int = 10
  val HeartbeatAck: Int = 11

  // Dispatch event types
  val readyEventType: String = "READY"
  val messageCreateEventType: String = "MESSAGE_CREATE"
  val guildCreateEventType: String = "GUILD_CREATE"

  val gatewayVersion: Int = 10
}
