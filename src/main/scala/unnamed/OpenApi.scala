package unnamed

import io.circe.{Encoder, Json}
import io.circe.syntax.*

import scala.collection.immutable.ListMap

/**
 * The parts of an OpenAPI 3.0 document that the routes describe themselves with. The encoders
 * write each part as the specification names it and leave out what is unset.
 */
object OpenApi:
  val SpecVersion: String = "3.0.3"

  final case class Schema(
      `type`: Option[String] = None,
      format: Option[String] = None,
      description: Option[String] = None,
      properties: ListMap[String, Schema] = ListMap.empty,
      required: List[String] = Nil,
      items: Option[Schema] = None,
      additionalProperties: Option[Schema] = None,
      nullable: Boolean = false,
      minItems: Option[Int] = None,
      maxItems: Option[Int] = None,
  )

  /** A field of an object schema: its schema and whether the object must hold it. */
  final case class Property(schema: Schema, required: Boolean)

  /** Bounds an array schema may carry. */
  final case class ArrayOptions(minItems: Option[Int] = None, maxItems: Option[Int] = None)

  final case class Parameter(
      name: String,
      in: String,
      description: String,
      required: Boolean,
      schema: Schema,
  )

  final case class MediaType(schema: Schema)

  final case class RequestBody(content: ListMap[String, MediaType], required: Boolean = true)

  final case class Response(description: String, content: ListMap[String, MediaType] = ListMap.empty)

  final case class Operation(
      summary: String,
      description: Option[String] = None,
      operationId: Option[String] = None,
      tags: List[String] = Nil,
      parameters: List[Parameter] = Nil,
      requestBody: Option[RequestBody] = None,
      responses: Map[String, Response] = Map.empty,
      security: List[Map[String, List[String]]] = Nil,
  )

  final case class PathItem(
      get: Option[Operation] = None,
      put: Option[Operation] = None,
      post: Option[Operation] = None,
      delete: Option[Operation] = None,
  )

  final case class Info(title: String, version: String, description: Option[String] = None)

  final case class SecurityScheme(`type`: String, scheme: String, description: Option[String] = None)

  final case class Components(securitySchemes: ListMap[String, SecurityScheme])

  final case class Document(
      openapi: String,
      info: Info,
      paths: Map[String, PathItem],
      components: Components,
  )

  private def fields(entries: (String, Option[Json])*): Json =
    Json.fromFields(entries.collect { case (key, Some(value)) => key -> value })

  private def nonEmpty[A](values: Iterable[A])(render: => Json): Option[Json] =
    Option.when(values.nonEmpty)(render)

  given Encoder[Schema] = Encoder.instance { schema =>
    fields(
      "type" -> schema.`type`.map(Json.fromString),
      "format" -> schema.format.map(Json.fromString),
      "description" -> schema.description.map(Json.fromString),
      "properties" -> nonEmpty(schema.properties)(Json.fromFields(schema.properties.map((k, v) => k -> v.asJson))),
      "required" -> nonEmpty(schema.required)(schema.required.asJson),
      "items" -> schema.items.map(_.asJson),
      "additionalProperties" -> schema.additionalProperties.map(_.asJson),
      "nullable" -> Option.when(schema.nullable)(Json.True),
      "minItems" -> schema.minItems.map(Json.fromInt),
      "maxItems" -> schema.maxItems.map(Json.fromInt),
    )
  }

  given Encoder[Parameter] = Encoder.instance { p =>
    fields(
      "name" -> Some(Json.fromString(p.name)),
      "in" -> Some(Json.fromString(p.in)),
      "description" -> Some(Json.fromString(p.description)),
      "required" -> Some(Json.fromBoolean(p.required)),
      "schema" -> Some(p.schema.asJson),
    )
  }

  given Encoder[MediaType] = Encoder.instance(m => Json.obj("schema" -> m.schema.asJson))

  given Encoder[RequestBody] = Encoder.instance { body =>
    Json.obj(
      "required" -> Json.fromBoolean(body.required),
      "content" -> Json.fromFields(body.content.map((k, v) => k -> v.asJson)),
    )
  }

  given Encoder[Response] = Encoder.instance { response =>
    fields(
      "description" -> Some(Json.fromString(response.description)),
      "content" -> nonEmpty(response.content)(Json.fromFields(response.content.map((k, v) => k -> v.asJson))),
    )
  }

  given Encoder[Operation] = Encoder.instance { op =>
    fields(
      "summary" -> Some(Json.fromString(op.summary)),
      "description" -> op.description.map(Json.fromString),
      "operationId" -> op.operationId.map(Json.fromString),
      "tags" -> nonEmpty(op.tags)(op.tags.asJson),
      "parameters" -> nonEmpty(op.parameters)(op.parameters.asJson),
      "requestBody" -> op.requestBody.map(_.asJson),
      "responses" -> Some(Json.fromFields(op.responses.toList.sortBy(_._1).map((k, v) => k -> v.asJson))),
      "security" -> nonEmpty(op.security)(op.security.asJson),
    )
  }

  given Encoder[PathItem] = Encoder.instance { item =>
    fields(
      "get" -> item.get.map(_.asJson),
      "put" -> item.put.map(_.asJson),
      "post" -> item.post.map(_.asJson),
      "delete" -> item.delete.map(_.asJson),
    )
  }

  given Encoder[Info] = Encoder.instance { info =>
    fields(
      "title" -> Some(Json.fromString(info.title)),
      "version" -> Some(Json.fromString(info.version)),
      "description" -> info.description.map(Json.fromString),
    )
  }

  given Encoder[SecurityScheme] = Encoder.instance { s =>
    fields(
      "type" -> Some(Json.fromString(s.`type`)),
      "scheme" -> Some(Json.fromString(s.scheme)),
      "description" -> s.description.map(Json.fromString),
    )
  }

  given Encoder[Components] = Encoder.instance { c =>
    Json.obj("securitySchemes" -> Json.fromFields(c.securitySchemes.map((k, v) => k -> v.asJson)))
  }

  given Encoder[Document] = Encoder.instance { doc =>
    Json.obj(
      "openapi" -> Json.fromString(doc.openapi),
      "info" -> doc.info.asJson,
      "paths" -> Json.fromFields(doc.paths.toList.sortBy(_._1).map((k, v) => k -> v.asJson)),
      "components" -> doc.components.asJson,
    )
  }
