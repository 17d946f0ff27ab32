package camera.close

import kotlin.coroutines.Continuation


/** A flow that collects its [upstream] into the collector. */
class m_2(private val upstream: b7.g_2) : b7.g_2 {
    override fun collect(collector: stream.FlowCollector, continuation: Continuation<Any?>): Any? = upstream.collect(collector, continuation)
}
