package unnamed

import org.apache.pekko.actor.typed.ActorRef

/**
 * Starts the actor that keeps the platform account info up to date.
 */
trait PlatformSyncModule:
  this: BootstrapContext =>

  lazy val platformSyncActor: ActorRef[PlatformSync.Command] =
    system.systemActorOf(PlatformSync(platformConfigRef, accountInfoRef, dataDir), "platform-sync")
