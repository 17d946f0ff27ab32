package camera.close

import g6.c_2

/** A flow that collects its [upstream] into the collector. */
class m_2(private val upstream: b7.g_2) : b7.g_2 {
    override fun collect(collector: stream.FlowCollector, continuation: c_2): Any? = upstream.collect(collector, continuation)
}
