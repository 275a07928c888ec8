package unnamed

import org.apache.pekko.actor.typed.ActorSystem

import scala.concurrent.ExecutionContext

/**
 * The database every store of the program shares.
 */
trait StorageModule:
  this: BootstrapContext =>

  def system: ActorSystem[Nothing]

  def executionContext: ExecutionContext

  lazy val pool: ConnectionPool = new ConnectionPool(dataDir.resolve("hefty.db"), cfg.dbPoolSize)
