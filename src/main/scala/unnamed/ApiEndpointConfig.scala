package unnamed

import hefty.core.instrument.RiskLevel

/** Configuration for a single API endpoint.
  */
case class ApiEndpointConfig(
    id: String,
    name: String,
    description: String,
    method: HttpMethod,
    urlTemplate: String,
    headers: Map[String, String],
    bodyTemplate: Option[String],
    responseMapping: Option[String],
    /** Names of the secrets this endpoint references. */
    secretRefs: List[String],
    /** Risk classification for this endpoint's operations. */
    riskLevel: RiskLevel,
    timeoutMs: Long
)

object ApiEndpointConfig:
  given io.circe.Decoder[ApiEndpointConfig] = ApiEndpointInstrument.configDecoder
