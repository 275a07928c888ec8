package unnamed

import io.circe.Json

import java.nio.file.Path
import scala.collection.mutable
import scala.util.Try
import scala.util.matching.Regex

/**
 * Replaces the secret references `{{secret:NAME}}` in the string values of action parameters with
 * the user's secret of that name from the secret store of the data directory. The model only ever
 * sees the references; the instrument receives the values.
 */
object SecretResolver:

  private val SecretReference: Regex = """\{\{secret:([^{}\s]+)\}\}""".r

  /** The resolved parameters, and the names referenced that the user has no secret for. */
  def resolveSecrets(dataDir: Path, publicKey: String, params: Json): Try[(Json, List[String])] = Try {
    val store = SecretStoreProvider.get(dataDir)
    val missing = mutable.LinkedHashSet.empty[String]

    def resolveString(text: String): String =
      SecretReference.replaceAllIn(text, m =>
        store.get(publicKey, m.group(1)) match
          case Some(value) => Regex.quoteReplacement(value)
          case None =>
            missing += m.group(1)
            Regex.quoteReplacement(m.matched))

    def resolve(json: Json): Json =
      json.fold(
        json,
        _ => json,
        _ => json,
        text => if text.contains("{{secret:") then Json.fromString(resolveString(text)) else json,
        values => Json.fromValues(values.map(resolve)),
        fields => Json.fromJsonObject(fields.mapValues(resolve))
      )

    (resolve(params), missing.toList)
  }
