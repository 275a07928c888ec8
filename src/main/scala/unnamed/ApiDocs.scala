package unnamed

import unnamed.OpenApi.*

import scala.collection.immutable.ListMap

/**
 * Builders for the OpenAPI descriptions that the route objects keep beside their routes, and the
 * responses, parameters and tags those descriptions share.
 */
object ApiDocs:

  // --- Security ---

  /** Name of the bearer-token scheme in the document's components. */
  val bearerAuth: String = "bearerAuth"

  val sec: List[Map[String, List[String]]] = List(Map(bearerAuth -> Nil))

  // --- Tags ---

  val tagChat: String = "Chat"
  val personasTag: String = "Personas"
  val instrumentsTag: String = "Instruments"

  // --- Schemas ---

  def stringSchema(): Schema = Schema(`type` = Some("string"))

  def integerSchema(): Schema = Schema(`type` = Some("integer"), format = Some("int64"))

  def booleanSchema(): Schema = Schema(`type` = Some("boolean"))

  def arraySchema(items: Schema): Schema = Schema(`type` = Some("array"), items = Some(items))

  /** An object schema; a field given as a bare schema or through `property` is required. */
  def objectSchema(fields: (String, Schema | Property)*): Schema =
    val props = fields.map((name, field) => name -> asProperty(field))
    Schema(
      `type` = Some("object"),
      properties = ListMap.from(props.map((name, p) => name -> p.schema)),
      required = props.collect { case (name, p) if p.required => name }.toList,
    )

  def nullable(schema: Schema): Schema = schema.copy(nullable = true)

  def property(schema: Schema): Property = Property(schema, required = true)

  /** A field the object may leave out. */
  def optional(field: Schema | Property): Property = asProperty(field).copy(required = false)

  val arrayOptions: ArrayOptions = ArrayOptions()

  def arrayProperty(items: Schema, options: ArrayOptions): Property =
    property(arraySchema(items).copy(minItems = options.minItems, maxItems = options.maxItems))

  private def asProperty(field: Schema | Property): Property = field match
    case p: Property => p
    case s: Schema   => property(s)

  // --- Parameters ---

  def pathParam(name: String, description: String): Parameter =
    Parameter(name, "path", description, required = true, stringSchema())

  val authHeaderParam: Parameter =
    Parameter("Authorization", "header", "Bearer session token", required = true, stringSchema())

  val conversationParam: Parameter =
    Parameter("conversationId", "query", "Conversation to post to; without it a new conversation starts",
      required = false, stringSchema())

  // --- Request bodies ---

  def jsonRequestBody(schema: Schema): RequestBody =
    RequestBody(ListMap("application/json" -> MediaType(schema)))

  def jsonBody(schema: Schema): RequestBody = jsonRequestBody(schema)

  // --- Responses ---

  def response(description: String): Response = Response(description)

  def jsonResponse(description: String, schema: Schema): Response =
    Response(description, ListMap("application/json" -> MediaType(schema)))

  private val errorSchema: Schema = objectSchema("error" -> stringSchema())

  private def errorResponse(description: String): Response = jsonResponse(description, errorSchema)

  val badRequestResponse: Response = errorResponse("Invalid request")
  val unauthorizedResponse: Response = errorResponse("Missing or invalid session token")
  val forbiddenResponse: Response = errorResponse("Access denied")
  val notFoundResponse: Response = errorResponse("Not found")
  val internalErrorResponse: Response = errorResponse("Internal error")
  val serviceUnavailableResponse: Response = errorResponse("Service unavailable")

  /** A 200 with the given JSON body, and the errors a read or update by id can give. */
  def jsonResponses(description: String, schema: Schema): Map[String, Response] = Map(
    "200" -> jsonResponse(description, schema),
    "400" -> badRequestResponse,
    "401" -> unauthorizedResponse,
    "404" -> notFoundResponse,
    "500" -> internalErrorResponse,
  )

  def standardResponses(description: String, schema: Schema): Map[String, Response] =
    jsonResponses(description, schema)

  val createResponses: Map[String, Response] = Map(
    "201" -> jsonResponse("Created", objectSchema()),
    "400" -> badRequestResponse,
    "401" -> unauthorizedResponse,
    "404" -> notFoundResponse,
    "500" -> internalErrorResponse,
  )

  val deleteResponses: Map[String, Response] = Map(
    "204" -> response("Deleted"),
    "401" -> unauthorizedResponse,
    "500" -> internalErrorResponse,
  )

  /** The outcomes of posting a chat message, besides those of authentication. */
  val commonResponses: Map[String, Response] = Map(
    "201" -> jsonResponse("Accepted; progress follows on the event stream", objectSchema()),
    "400" -> badRequestResponse,
    "500" -> internalErrorResponse,
  )

  val authResponses: Map[String, Response] = Map(
    "401" -> unauthorizedResponse,
    "403" -> forbiddenResponse,
  )

  // --- Operations and path items ---

  /** No operation ids are assigned; an operation is known by its path and method. */
  val operationId: Option[String] = None

  def operation(
      summary: String,
      tags: List[String] = Nil,
      parameters: List[Parameter] = Nil,
      requestBody: Option[RequestBody] = None,
      responses: Map[String, Response] = Map.empty,
      security: List[Map[String, List[String]]] = Nil,
      description: String = "",
      operationId: Option[String] = None,
  ): Operation =
    Operation(summary, Option(description).filter(_.nonEmpty), operationId, tags, parameters, requestBody, responses, security)

  def getItem(get: Operation): PathItem = PathItem(get = Some(get))

  def postItem(post: Operation): PathItem = PathItem(post = Some(post))

  def postPathItem(post: Operation): PathItem = postItem(post)

  def deleteItem(delete: Operation): PathItem = PathItem(delete = Some(delete))

  def getPutItem(get: Operation, put: Operation): PathItem = PathItem(get = Some(get), put = Some(put))

  /** A collection path: GET lists, POST creates. */
  def collectionPath(list: Operation, create: Operation): PathItem = PathItem(get = Some(list), post = Some(create))
