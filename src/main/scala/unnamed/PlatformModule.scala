package unnamed

import java.util.concurrent.atomic.AtomicReference

/**
 * The platform settings in force and the account info last fetched from the platform (None until
 * a fetch succeeds, and after the platform rejects the API key).
 */
trait PlatformModule:
  this: BootstrapContext =>

  lazy val platformConfigRef: AtomicReference[AppConfig.Platform] = new AtomicReference(cfg.platform)

  lazy val accountInfoRef: AtomicReference[Option[AccountInfo]] = new AtomicReference(None)
