/*
 * Offers an RSS or Atom feed URL as an instrument that returns the feed's latest items.
 * RssFeedConfig is decoded with defaults for risk level, item count and timeout. Each invoke GETs
 * the URL through DynamicHttpClient. The companion's parse then turns the body into a title and a
 * list of item objects, of which at most `limit` are returned. An unsuccessful HTTP answer becomes
 * an HTTP_<status> failure. A body that parses as neither RSS nor Atom becomes an INVALID_FEED
 * failure.
 */
package unnamed

import hefty.core.instrument.*
import hefty.core.instrument.InstrumentHelpers.*
import io.circe.{Decoder, Json}

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/** A feed (RSS 2.0 or Atom) offered as an instrument that returns its latest items. */
final case class RssFeedConfig(
  id: String,
  name: String,
  description: String,
  url: String,
  riskLevel: RiskLevel,
  maxItems: Int,
  timeoutMs: Long,
)

object RssFeedConfig:
  /**
   * Missing or null optional fields default to NetworkRead, 20 items and 30000 ms.
   */
  given Decoder[RssFeedConfig] = Decoder.instance { c =>
    for
      id          <- c.get[String]("id")
      name        <- c.get[String]("name")
      description <- c.get[String]("description")
      url         <- c.get[String]("url")
      riskLevel   <- c.get[Option[RiskLevel]]("riskLevel")
      maxItems    <- c.get[Option[Int]]("maxItems")
      timeoutMs   <- c.get[Option[Long]]("timeoutMs")
    yield RssFeedConfig(id, name, description, url, riskLevel.getOrElse(RiskLevel.NetworkRead),
      maxItems.getOrElse(20), timeoutMs.getOrElse(30000L))
  }

/** Fetches the feed on each call and returns its title and up to `limit` items. */
final class RssFeedInstrument(config: RssFeedConfig, client: DynamicHttpClient) extends Instrument:

  /**
   * `limit` is the only parameter and it is optional. The configured timeout is both the default
   * and the ceiling.
   */
  val metadata: InstrumentMetadata = InstrumentMetadata(
    name = config.name,
    category = InstrumentCategory.Feed,
    description = config.description,
    accessMode = AccessMode.ReadOnly,
    platform = Platform.All,
    parametersSchema = makeSchemaWithRequired(
      Nil,
      "limit" -> prop("integer", s"Most items to return (default ${config.maxItems})")
    ),
    resultSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "title" -> prop("string", "Feed title"),
        "items" -> Json.obj(
          "type" -> Json.fromString("array"),
          "description" -> Json.fromString("Items with title, link, description, published and id")
        )
      )
    ),
    keywords = List("rss", "feed", "news"),
    defaultTimeoutMs = config.timeoutMs,
    maxTimeoutMs = config.timeoutMs,
  )

  val name: String = config.name

  val origin: InstrumentOrigin = InstrumentOrigin.Dynamic(DynamicSource.RssFeed(config.id))

  val riskLevel: RiskLevel = config.riskLevel

  def invoke(params: Json, context: InvocationContext)(using ExecutionContext): Future[InstrumentResult] =
    // A missing, non-integer, zero or negative limit falls back to maxItems. With the defaults,
    // limit 0 gives 20 and limit 5 gives 5. A limit above the item count returns every item.
    val limit = params.hcursor.get[Int]("limit").toOption.filter(_ > 0).getOrElse(config.maxItems)
    client.request(HttpMethod.GET, config.url,
      Map("Accept" -> "application/rss+xml, application/atom+xml, application/xml, text/xml"),
      None, config.timeoutMs).map { response =>
      if !response.isSuccess then
        // Only status 500 and above is marked retryable. For example, a 404 gives a non-retryable
        // HTTP_404.
        InstrumentResult.failure(s"HTTP_${response.status}", s"Feed ${config.url} answered HTTP ${response.status}",
          retryable = Some(response.status >= 500))
      else
        // Parse errors are caught by the Try and become an INVALID_FEED result, so the returned
        // Future still succeeds.
        RssFeedInstrument.parse(response.body) match
          case scala.util.Success((title, items)) =>
            InstrumentResult.success(Json.obj(
              "title" -> Json.fromString(title),
              "items" -> Json.arr(items.take(limit)*)
            ))
          case scala.util.Failure(e) =>
            InstrumentResult.failure("INVALID_FEED", s"Feed ${config.url} is not RSS or Atom: ${e.getMessage}")
    }

  def healthCheck(using ExecutionContext): Future[InstrumentHealth] = Future.successful(InstrumentHealth.Healthy)

object RssFeedInstrument:

  /** The feed's title and its items, from RSS 2.0 (`channel/item`) or Atom (`feed/entry`). */
  def parse(xml: String): Try[(String, List[Json])] = Try {
    val factory = DocumentBuilderFactory.newInstance()
    // Any document carrying a DOCTYPE declaration throws here, so its entity declarations are
    // never processed and the call ends as INVALID_FEED.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    // Without namespace awareness, getLocalName returns null. With it, the prefixed RSS 1.0 root
    // rdf:RDF matches "RDF", and Atom elements match by local name whatever their namespace.
    factory.setNamespaceAware(true)
    val root = factory.newDocumentBuilder().parse(InputSource(StringReader(xml))).getDocumentElement
    root.getLocalName match
      // In RSS 1.0, items sit beside channel under the root. So when channel has no item children,
      // items are read from the root instead. A dc:date element matches "date" by its local name.
      case "rss" | "RDF" =>
        val channel = children(root, "channel").headOption.getOrElse(root)
        val itemParent = if children(channel, "item").nonEmpty then channel else root
        val items = children(itemParent, "item").map { item =>
          entry(
            text(item, "title"), text(item, "link"), text(item, "description"),
            text(item, "pubDate").orElse(text(item, "date")), text(item, "guid"))
        }
        (text(channel, "title").getOrElse(""), items)
      case "feed" =>
        val items = children(root, "entry").map { e =>
          // Takes the first link with no rel or rel "alternate". getAttribute returns "" for a
          // missing attribute, and the isEmpty test covers that case.
          val link = children(e, "link").find(l => Option(l.getAttribute("rel")).forall(r => r.isEmpty || r == "alternate"))
            .map(_.getAttribute("href"))
          entry(
            text(e, "title"), link, text(e, "summary").orElse(text(e, "content")),
            text(e, "updated").orElse(text(e, "published")), text(e, "id"))
        }
        (text(root, "title").getOrElse(""), items)
      case other =>
        throw new IllegalArgumentException(s"unexpected root element <$other>")
  }

  /**
   * Absent fields are left out rather than written as null. For example, an item with only a title
   * becomes {"title": "..."}.
   */
  private def entry(title: Option[String], link: Option[String], description: Option[String],
                    published: Option[String], id: Option[String]): Json =
    Json.fromFields(List(
      "title" -> title, "link" -> link, "description" -> description, "published" -> published, "id" -> id
    ).collect { case (k, Some(v)) => k -> Json.fromString(v) })

  /**
   * Looks only at direct children, not deeper descendants, and compares local names only.
   */
  private def children(parent: Element, localName: String): List[Element] =
    val nodes = parent.getChildNodes
    (0 until nodes.getLength).toList.map(nodes.item).collect {
      case e: Element if e.getLocalName == localName => e
    }

  private def text(parent: Element, localName: String): Option[String] =
    // Uses the first matching child and all the text nested inside it, trimmed. Whitespace-only
    // text counts as absent.
    children(parent, localName).headOption.map(_.getTextContent.trim).filter(_.nonEmpty)
