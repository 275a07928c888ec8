// Stand-in for an RSS feed (a few items) and for an HTTP endpoint that echoes what it receives.
package stubs

import io.circe.Json
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

object FeedStub:

  private val items = List(
    ("Release 1.2 is out", "https://feed.example/release-1-2", "The release brings faster search."),
    ("Maintenance window", "https://feed.example/maintenance", "Servers restart on Sunday at 02:00."),
    ("New contributor guide", "https://feed.example/guide", "How to send a first change.")
  )

  def route: Route =
    get {
      val xmlItems = items.map((title, link, description) =>
        s"<item><title>$title</title><link>$link</link><description>$description</description></item>").mkString
      complete(HttpEntity(ContentType(MediaTypes.`application/rss+xml`, HttpCharsets.`UTF-8`),
        s"""<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel><title>Stub feed</title>$xmlItems</channel></rss>"""))
    }

  /** Answers with the method, path, query, headers and body of the request, as JSON. */
  def echo: Route =
    extractRequest { request =>
      entity(as[String]) { body =>
        complete(HttpEntity(ContentTypes.`application/json`, Json.obj(
          "method" -> Json.fromString(request.method.value),
          "path" -> Json.fromString(request.uri.path.toString),
          "query" -> Json.fromString(request.uri.rawQueryString.getOrElse("")),
          "headers" -> Json.fromFields(request.headers.map(h => h.name -> Json.fromString(h.value))),
          "body" -> Json.fromString(body)).noSpaces))
      }
    }
