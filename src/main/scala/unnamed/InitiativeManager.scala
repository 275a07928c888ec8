package unnamed

/** The manager of initiatives (hefty.initiatives), as the services hand it on. */
final class InitiativeManager
