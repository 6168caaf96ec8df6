/*
 * Lets a producer scope hand itself to a ChannelFlow's collectTo.
 */
package unnamed

import kotlinx.coroutines.channels.ProducerScope

internal suspend fun <T : Any> ProducerScope<T>.collectFlow(flow: ChannelFlow<T>) {
    flow.collectTo(this)
}
