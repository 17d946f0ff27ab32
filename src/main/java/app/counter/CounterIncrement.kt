package app.counter

import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * Increments the shared counter, stores the new count in [holder], passes [valueSource]
 * to the receiver and, if [unchanged] is set, posts a [CounterEvent] with the new count.
 */
class CounterIncrement(
  private val holder: Ref.IntRef,
  private val owner: CounterController,
  private val valueSource: Any?,
  private val unchanged: Boolean,
) {
  suspend operator fun invoke(receiver: ValueReceiver) {
    // The atomic increment gives concurrent callers distinct counts; the cast throws if the
    // counter holds another type.
    holder.element = (owner.state().counter.value as AtomicInteger)
      .incrementAndGet()

    receiver.receive(valueSource)

    if (unchanged) {
      // A null valueSource posts hash 0.
      owner.events.post(
        CounterEvent(
          valueSource, valueSource?.hashCode()
            ?: 0, holder.element
        )
      )
    }
  }
}
