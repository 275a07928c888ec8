package unnamed

import io.circe.{Decoder, Encoder}

/**
 * The platform plan of the account; its slug is handed to every instrument invocation.
 */
final case class PlanInfo(slug: String)

object PlanInfo:
  given Encoder[PlanInfo] = Encoder.forProduct1[PlanInfo, String]("slug")(_.slug)
  given Decoder[PlanInfo] = Decoder.forProduct1[PlanInfo, String]("slug")(PlanInfo.apply)
