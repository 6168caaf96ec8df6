package unnamed

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

/** A flow whose values are sent into a producer's channel. */
class ChannelFlow<T : Any>(private val source: Flow<T>) {
    suspend fun collectTo(scope: ProducerScope<T>) {
        // send suspends while the channel is full, so collection waits for the consumer.
        source.collect { scope.send(it) }
    }
}
