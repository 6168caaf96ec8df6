package unnamed

/** The holder whose listener a [ResultCallback] reports to. */
interface ListenerHost
