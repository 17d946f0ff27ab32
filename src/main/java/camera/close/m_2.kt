package camera.close

import kotlin.coroutines.Continuation
import stream.Flow


/** A flow that collects its [upstream] into the collector. */
class m_2(private val upstream: Flow) : Flow {
    override fun collect(collector: stream.FlowCollector, continuation: Continuation<Any?>): Any? = upstream.collect(collector, continuation)
}
