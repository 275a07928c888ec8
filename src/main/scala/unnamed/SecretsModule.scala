package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json

import java.nio.charset.StandardCharsets
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.{Files, Path, StandardCopyOption}
import java.util.concurrent.atomic.AtomicReference
import scala.util.Try

/** The secret store of the data directory. */
trait SecretsModule:
  this: BootstrapContext =>

  lazy val secretStore: SecretStore = SecretStore.inDataDir(dataDir)

  def initSecretStore(): Unit = secretStore.init()

/** A secret the agent may reference as `{{secret:key}}`, without its value. */
final case class SecretRef(key: String, description: Option[String])

/**
 * The users' secrets, kept in `secrets.json` in the data directory (readable by its owner only):
 * `{ "<public key>": { "<key>": { "value": "...", "description": "..." } } }`.
 * The file is read on every look-up, so an edit takes effect at once.
 */
final class SecretStore(file: Path) extends LazyLogging:

  /** Creates an empty store file when there is none. */
  def init(): Unit = synchronized {
    if !Files.exists(file) then write(Json.obj())
  }

  def get(publicKey: String, key: String): Option[String] =
    entries(publicKey).get(key).flatMap(_.hcursor.get[String]("value").toOption)

  def list(publicKey: String): List[SecretRef] =
    entries(publicKey).toList.sortBy(_._1).map((key, entry) =>
      SecretRef(key, entry.hcursor.get[String]("description").toOption.filter(_.nonEmpty)))

  private def entries(publicKey: String): Map[String, Json] =
    read().hcursor.downField(publicKey).focus.flatMap(_.asObject).map(_.toMap).getOrElse(Map.empty)

  private def read(): Json =
    if !Files.isRegularFile(file) then Json.obj()
    else
      io.circe.parser.parse(Files.readString(file, StandardCharsets.UTF_8)) match
        case Right(json) => json
        case Left(e) =>
          logger.warn("Secret store {} is not valid JSON: {}", file, e.getMessage)
          Json.obj()

  private def write(json: Json): Unit =
    Files.createDirectories(file.getParent)
    val tmp = file.resolveSibling(file.getFileName.toString + ".tmp")
    Files.writeString(tmp, json.spaces2, StandardCharsets.UTF_8)
    Try(Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------")))
    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)

object SecretStore:
  val fileName = "secrets.json"

  def inDataDir(dataDir: Path): SecretStore = SecretStore(dataDir.toAbsolutePath.resolve(fileName))

/** Hands out the secret store of a data directory; the application registers its own at start. */
object SecretStoreProvider:
  private val factory = AtomicReference[Path => SecretStore](SecretStore.inDataDir)

  def register(f: Path => SecretStore): Unit = factory.set(f)

  def get(dataDir: Path): SecretStore = factory.get()(dataDir)

/** The secrets a user has, as the reasoning prompt lists them. */
object UserSecrets:
  def load(dataDir: Option[Path], publicKey: Option[String]): List[SecretRef] =
    (dataDir, publicKey) match
      case (Some(dir), Some(pk)) => SecretStoreProvider.get(dir).list(pk)
      case _                     => Nil
