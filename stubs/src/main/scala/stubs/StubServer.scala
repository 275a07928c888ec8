// Stand-in program for the outside servers the program talks to (LLM servers, Discord, an MCP
// server, the platform's account service, an RSS feed and an HTTP endpoint). None of them is
// reachable here; each is served under its own path prefix on 127.0.0.1.
package stubs

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.Await
import scala.concurrent.duration.*

object StubServer:

  /** All stand-ins under one route; `baseUrl` is where this server is reached. */
  def route(baseUrl: String)(using system: ActorSystem[?]): Route =
    concat(
      pathPrefix("llm")(LlmStub.route),
      pathPrefix("discord")(DiscordStub.route(s"$baseUrl/discord")),
      pathPrefix("mcp")(McpStub.route),
      pathPrefix("platform")(PlatformStub.route),
      pathPrefix("feed")(FeedStub.route),
      pathPrefix("echo")(FeedStub.echo)
    )

  /** Binds the stand-ins on 127.0.0.1:port (0 picks a free port) and returns the bound port. */
  def start(port: Int)(using system: ActorSystem[?]): Int =
    val chosen =
      if port != 0 then port
      else
        val probe = new java.net.ServerSocket(0)
        try probe.getLocalPort finally probe.close()
    Await.result(Http().newServerAt("127.0.0.1", chosen).bind(route(s"http://127.0.0.1:$chosen")), 30.seconds)
    chosen

  def main(args: Array[String]): Unit =
    val port = args.headOption.orElse(sys.props.get("stubs.port")).map(_.toInt).getOrElse(18080)
    given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "stubs")
    val bound = start(port)
    println(s"Stand-ins listening on http://127.0.0.1:$bound")
