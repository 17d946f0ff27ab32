// Stand-in for the scheduling library's default scheduler; it only keeps its collaborators.
package scheduler

import camera.InstanceProvider
import registry.Registry
import store.EventStore
import java.util.concurrent.Executor

class DefaultScheduler(
    @JvmField val executor: Executor?,
    @JvmField val registry: Registry?,
    @JvmField val instance: InstanceProvider?,
    @JvmField val firstStore: EventStore?,
    @JvmField val secondStore: EventStore?
)
