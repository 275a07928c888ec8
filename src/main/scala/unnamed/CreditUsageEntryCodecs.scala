package unnamed

import io.circe.{Decoder, Encoder}

// Codecs of a credit entry, {"creditsUsed": n, "creditsCap": n}, found by the account info codecs
// of this package.
given creditUsageEntryEncoder: Encoder[CreditUsageEntry] =
  Encoder.forProduct2[CreditUsageEntry, Int, Int]("creditsUsed", "creditsCap")(e => (e.creditsUsed, e.creditsCap))

given creditUsageEntryDecoder: Decoder[CreditUsageEntry] =
  Decoder.forProduct2[CreditUsageEntry, Int, Int]("creditsUsed", "creditsCap")(CreditUsageEntry.apply)
