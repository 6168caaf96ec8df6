package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/** The combined state of several constraints: the first one that holds work back, else none. */
class CombinedConstraintsFlow(private val flows: Array<Flow<ConstraintsState>>) : Flow<ConstraintsState> {
    override suspend fun collect(collector: FlowCollector<ConstraintsState>) {
        // Nothing is emitted until every flow has a value. Array order decides which constraint is
        // reported first.
        combine(flows.toList()) { states ->
            states.firstOrNull { it != ConstraintsState.NotConstrained } ?: ConstraintsState.NotConstrained
        }.collect(collector)
    }
}
