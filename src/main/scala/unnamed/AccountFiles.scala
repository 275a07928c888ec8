package unnamed

import java.nio.file.Path

/**
 * Where the platform account info is kept in the data directory. The platform sync writes it;
 * instruments are handed its path.
 */
object AccountFiles:
  val InfoFileName: String = "account-info.json"

  def infoPath(dataDir: Path): String = dataDir.resolve(InfoFileName).toString
