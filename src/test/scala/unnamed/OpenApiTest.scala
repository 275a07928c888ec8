/*
 * Starts the program with default settings, fetches its OpenAPI document, and checks two things:
 * the version field starts with "3.", and chosen paths declare the expected HTTP methods.
 */
package unnamed

import io.circe.parser.parse
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OpenApiTest:
  import TestProgram.*

  @BeforeAll def startProgram(): Unit = start()

  @Test def documentHoldsThePathsOfChatPersonasAndInstruments(): Unit =
    val reply = get("/api/v1/openapi.json")
    assertEquals(200, reply.status)
    val document = parse(reply.body).fold(e => fail(e.getMessage), identity)
    assertTrue(document.hcursor.get[String]("openapi").exists(_.startsWith("3.")), reply.body.take(200))
    // The keys under paths.<path> are its method names; a missing path gives an empty set, so the
    // assertions show a set mismatch instead of throwing.
    def methods(path: String): Set[String] =
      document.hcursor.downField("paths").downField(path).keys.map(_.toSet).getOrElse(Set.empty)
    assertTrue(methods("/api/v1/chat").contains("post"), reply.body)
    // Intersecting with the wanted set ignores any extra methods the path declares, so only the
    // presence of these three is checked.
    assertEquals(Set("get", "put", "delete"), methods("/api/v1/personas/{id}") & Set("get", "put", "delete"))
    assertEquals(Set("get", "put"), methods("/api/v1/instruments/timeouts") & Set("get", "put"))
