package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.model.headers.{Authorization, OAuth2BearerToken}
import org.apache.pekko.http.scaladsl.settings.ConnectionPoolSettings
import org.apache.pekko.stream.Materializer

import java.nio.{ByteBuffer, ByteOrder}
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

/** Turns text into a vector; an empty vector means no embedding could be made. */
trait EmbeddingService:
  /** `label` names the text in the logs (for an activity: the start of its query). */
  def embed(text: String, label: Option[String] = None): Future[Vector[Float]]

/** The byte form of a vector in SQLite: float32 values, little-endian, one after the other. */
object EmbeddingCodec:
  def encode(vector: Vector[Float]): Array[Byte] =
    val buffer = ByteBuffer.allocate(vector.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    vector.foreach(buffer.putFloat)
    buffer.array()

  def decode(bytes: Array[Byte]): Vector[Float] =
    if bytes == null then Vector.empty
    else
      val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
      Vector.fill(bytes.length / 4)(buffer.getFloat)

  /** Cosine similarity; 0 when either vector is empty, zero or of another size. */
  def cosine(a: Vector[Float], b: Vector[Float]): Float =
    if a.isEmpty || a.size != b.size then 0f
    else
      var dot = 0.0
      var na = 0.0
      var nb = 0.0
      var i = 0
      while i < a.size do
        dot += a(i) * b(i)
        na += a(i) * a(i)
        nb += b(i) * b(i)
        i += 1
      if na == 0.0 || nb == 0.0 then 0f else (dot / math.sqrt(na * nb)).toFloat

/**
 * Embeds through the configured embedding providers in order: Ollama (`/api/embed`) or an
 * OpenAI-compatible server (`/v1/embeddings`). The first provider that answers wins; when all fail,
 * the last failure is returned.
 */
final class HttpEmbeddingService(providers: List[AppConfig.EmbeddingProviderSettings])(using system: ActorSystem[?])
  extends EmbeddingService with LazyLogging:

  private given ExecutionContext = system.executionContext
  private val responseTimeout = 60.seconds
  // A provider that is down is retried after at most a second, so the next one is reached in time.
  private val poolSettings = ConnectionPoolSettings(system.classicSystem).withMaxConnectionBackoff(1.second)

  def embed(text: String, label: Option[String] = None): Future[Vector[Float]] =
    if text.trim.isEmpty then Future.successful(Vector.empty)
    else
      providers.foldLeft(Future.failed[Vector[Float]](new IllegalStateException("No embedding provider is configured"))) {
        (previous, provider) =>
          previous.recoverWith { case previousFailure =>
            if provider ne providers.head then
              logger.debug("Embedding provider failed ({}), trying {}", previousFailure.getMessage, provider.provider)
            request(provider, text, label)
          }
      }

  private def request(provider: AppConfig.EmbeddingProviderSettings, text: String, label: Option[String]): Future[Vector[Float]] =
    // The text is cut to the provider's context window at about four characters per token.
    val input = text.take(math.max(1, provider.contextTokenLimit) * 4)
    val isOllama = provider.backend == "ollama"
    val base = provider.baseUrl.stripSuffix("/")
    val endpoint =
      if isOllama then s"$base/api/embed"
      else if base.endsWith("/v1") then s"$base/embeddings"
      else s"$base/v1/embeddings"
    val body = Json.obj(
      "model" -> Json.fromString(provider.model),
      "input" -> Json.fromString(input),
      "dimensions" -> Json.fromInt(provider.dimension)
    )
    val headers = provider.apiKey.filter(_.nonEmpty).map(key => Authorization(OAuth2BearerToken(key))).toList
    val httpRequest = HttpRequest(HttpMethods.POST, endpoint, headers,
      HttpEntity(ContentTypes.`application/json`, body.noSpaces))
    logger.debug("Embedding {} chars via {} ({}){}", input.length, provider.provider, provider.model,
      label.map(l => s" for '$l'").getOrElse(""))
    Http(system.classicSystem).singleRequest(httpRequest, settings = poolSettings).flatMap { response =>
      response.entity.toStrict(responseTimeout)(using Materializer.matFromSystem(using system)).map { strict =>
        val content = strict.data.utf8String
        if !response.status.isSuccess then
          throw new RuntimeException(s"Embedding request to $endpoint answered HTTP ${response.status.intValue}: ${content.take(200)}")
        val json = parse(content).fold(e => throw new RuntimeException(s"Embedding answer is not JSON: ${e.getMessage}"), identity)
        val vector =
          if isOllama then json.hcursor.downField("embeddings").downN(0).as[Vector[Float]]
          else json.hcursor.downField("data").downN(0).downField("embedding").as[Vector[Float]]
        vector.fold(e => throw new RuntimeException(s"Embedding answer from $endpoint has no vector: ${e.getMessage}"), identity)
      }
    }

/**
 * The embedding service every caller holds. Applying new settings swaps the service behind it; with
 * embeddings switched off it holds none and every text embeds to the empty vector.
 */
final class SwappableEmbeddingService(initial: Option[EmbeddingService]) extends EmbeddingService:
  private val current = new AtomicReference[Option[EmbeddingService]](initial)

  def embed(text: String, label: Option[String] = None): Future[Vector[Float]] =
    current.get().map(_.embed(text, label)).getOrElse(Future.successful(Vector.empty))

  def swap(next: Option[EmbeddingService]): Unit = current.set(next)

  def isEnabled: Boolean = current.get().isDefined

object EmbeddingServices:
  /** The HTTP service over the configured providers, or none when embeddings are off or unconfigured. */
  def fromConfig(config: AppConfig)(using ActorSystem[?]): Option[EmbeddingService] =
    Option.when(config.knowledge.embeddingsEnabled && config.cognition.embeddingProviders.nonEmpty)(
      new HttpEmbeddingService(config.cognition.embeddingProviders))
