/*
 * Provides circe givens that write and read AccountInfo as a JSON object with plan,
 * purchasedPlugins and credits fields, and the decoder reads the same keys the encoder writes.
 */
package unnamed

import io.circe.*
import io.circe.syntax.*

object AccountInfoCodecs:

  given Encoder[AccountInfo] = Encoder.instance: info =>
    Json.obj(
      "plan" -> info.plan.asJson,
      "purchasedPlugins" -> Json.fromValues(info
        .purchasedPlugins
        .map(Json.fromString)
      ),
      "credits" -> Json.fromFields(info
        .credits
        .map: (name, entry) =>
          (name, entry.asJson)
      )
    )

  /**
   * The for-comprehension stops at the first missing or mistyped field and returns that failure.
   */
  given Decoder[AccountInfo] = Decoder.instance: cursor =>
    for
      plan <- cursor.downField("plan").as[PlanInfo]
      purchasedPlugins <- cursor
        .downField("purchasedPlugins")
        .as[List[String]]
      credits <- cursor.downField("credits").as[Map[String, CreditUsageEntry]]
    yield AccountInfo(plan, purchasedPlugins, credits)
