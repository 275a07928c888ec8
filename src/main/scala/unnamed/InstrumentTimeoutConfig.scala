package unnamed

import com.typesafe.config.{ConfigFactory, ConfigRenderOptions, ConfigValueFactory}
import com.typesafe.scalalogging.LazyLogging
import hefty.core.instrument.InstrumentMetadata

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, StandardCopyOption}
import scala.jdk.CollectionConverters.*
import scala.util.Try

/**
 * The longest time each instrument may run.
 *
 * An override is keyed by an instrument name, by the key of a kind of instrument (`_prompt`,
 * `_mcp_client`, `_rss_feed`, `_platform_service`), or by `_default` for every instrument.
 *
 * @param overrides             maximum per key
 * @param globalDefault         maximum of an instrument that declares none and has no override
 * @param actionTimeoutBufferMs time the caller waits beyond the maximum before it gives up
 * @param userOverrideNames     instrument names the user has set an override for
 */
final case class InstrumentTimeoutConfig(
  overrides: Map[String, InstrumentTimeoutConfig.Entry],
  globalDefault: InstrumentTimeoutConfig.Entry,
  actionTimeoutBufferMs: Long,
  userOverrideNames: Set[String],
):

  /**
   * The effective maximum: the instrument's own override, else that of its kind, else the
   * `_default` override, else what the instrument declares, else the global default.
   */
  def resolveMax(name: String, metadata: InstrumentMetadata, originKey: Option[String]): Long =
    overrides.get(name)
      .orElse(originKey.flatMap(overrides.get))
      .orElse(overrides.get(InstrumentTimeoutConfig.DefaultKey))
      .map(_.maxTimeoutMs)
      .getOrElse(if metadata.maxTimeoutMs > 0 then metadata.maxTimeoutMs else globalDefault.maxTimeoutMs)

object InstrumentTimeoutConfig:

  final case class Entry(maxTimeoutMs: Long)

  val DefaultKey = "_default"

  private val DefaultMaxTimeoutMs = 120000L
  private val DefaultActionTimeoutBufferMs = 5000L

  /** The overrides as the timeout file keeps them: key to maximum in milliseconds. */
  def toConfigMap(overrides: Map[String, Entry]): Map[String, Long] =
    overrides.map((key, entry) => key -> entry.maxTimeoutMs)

  /** Built-in maximum and buffer, with the user's overrides kept in the data directory. */
  def load(dataDir: Path): InstrumentTimeoutConfig =
    val user = TimeoutConfigStore.read(dataDir)
    InstrumentTimeoutConfig(
      overrides = user.map((k, v) => k -> Entry(v)),
      globalDefault = Entry(DefaultMaxTimeoutMs),
      actionTimeoutBufferMs = DefaultActionTimeoutBufferMs,
      userOverrideNames = user.keySet - DefaultKey,
    )

/** Keeps the user's timeout overrides in `instrument-timeouts.conf` in the data directory. */
object TimeoutConfigStore extends LazyLogging:

  val fileName = "instrument-timeouts.conf"

  def write(dataDir: Path, overrides: Map[String, Long]): Unit =
    Files.createDirectories(dataDir)
    val rendered = ConfigValueFactory.fromMap(overrides.map((k, v) => k -> Long.box(v)).asJava)
      .render(ConfigRenderOptions.concise().setFormatted(true).setJson(true))
    val target = dataDir.resolve(fileName)
    val tmp = dataDir.resolve(fileName + ".tmp")
    Files.writeString(tmp, rendered, StandardCharsets.UTF_8)
    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)

  /** The stored overrides; none when the file is absent or unreadable. */
  def read(dataDir: Path): Map[String, Long] =
    val file = dataDir.resolve(fileName)
    if !Files.isRegularFile(file) then Map.empty
    else
      Try {
        val config = ConfigFactory.parseFile(file.toFile)
        config.root().keySet().asScala.toList.map(k => k -> config.getLong(quoted(k))).toMap
      }.recover { case e =>
        logger.warn("Ignoring unreadable timeout overrides in {}: {}", file, e.getMessage)
        Map.empty[String, Long]
      }.get

  private def quoted(key: String): String = "\"" + key.replace("\"", "\\\"") + "\""
