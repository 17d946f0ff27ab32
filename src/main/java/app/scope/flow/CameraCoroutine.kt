/*
 * Runs sixteen small suspendable bodies (indices 0 to 14 and a default) behind one two-argument
 * suspend-lambda shape; the index given at construction picks the body and captured holds the
 * object that body works on. A caller invokes an instance with an input and a continuation.
 * invoke() asks create() for a fresh copy bound to that continuation, with the input put in value
 * where the body reads it, and then starts invokeSuspend() at label 0. Each body performs one
 * suspending step, or the actor's receive loop, and sets label before each call so that a resumed
 * continuation continues after that step. The steps include collecting or emitting to a flow,
 * sending to a channel, running a block, querying session support, registering a camera
 * availability callback until the producer closes, and dispatching a request. Per-call state is
 * only label and value; captured objects such as the actor's pending counter, the session lock and
 * the camera id cache are reached from other code too.
 */
package app.scope.flow

import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log
import app.counter.ChannelItem
import app.counter.ChannelTarget
import camera.AvailabilityCloser
import camera.AvailabilityMonitor
import camera.AvailabilitySender
import camera.Camera2Backend
import camera.CameraBackend
import camera.CameraBackends
import camera.CameraIdSource
import camera.CameraListHolder
import camera.CameraListSender
import camera.CameraRequest
import camera.RequestHandler
import camera.close.HolderCollector
import channel.Channel
import channel.ProducerScopes
import collections.CollectionSizes
import common.ResultUtil
import coroutine.SuspendLambda
import intrinsics.CoroutineSingletons
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import job.BlockArgument
import job.Builders
import job.CompletableDeferred
import job.Deferred
import job.Deferreds
import job.PendingCount
import job.SerialActor
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import processor.PruningProcessingQueue
import session.FeatureCombination
import session.FeatureCombinationQuery
import session.GraphSession
import session.ImageFormats
import session.SupportResult
import stream.FanOut
import stream.FanOutItem
import stream.Flow
import stream.FlowCollector
import stream.LatestValueHolder
import u.o3_2
import u.p3_2
import u.q3_2
import u.r3_2

/**
 * Holds several coroutine bodies in one class; [index] selects the body that runs,
 * [label] is the resume point inside it.
 */
class CameraCoroutine : SuspendLambda, Function2<Any?, Any?, Any?> {

    /**
     * Resume point inside the selected body: 0 starts it, 1 (and 2 in body 7) means the suspension
     * at that step has been passed, and any other value makes invokeSuspend() throw
     * IllegalStateException. Each body sets it before the suspending call, so a resumed call
     * checks the result and continues instead of repeating the call.
     */
    @JvmField
    var label: Int = 0

    /**
     * Selects which body create() rebuilds and invokeSuspend() runs. Values 0 to 14 are explicit, and any other
     * value falls to the queue-processing body, which the queue constructor creates with 15.
     */
    @JvmField
    val index: Int

    /**
     * Per-body state fixed at construction, such as a flow, collector, actor or queue. It is
     * cast back to the type that the body's index expects.
     */
    @JvmField
    val captured: Any?

    @JvmField
    var value: Any? = null

    /**
     * Fixes index 9. The block is kept in value and later invoked with only this continuation;
     * captured holds the deferred that receives the block's result once the block is done.
     */
    constructor(block: Function1<Any?, Any?>, deferred: CompletableDeferred, completion: Continuation<Any?>?) : super(2, completion) {
        index = 9
        value = block
        captured = deferred
    }

    /**
     * Used for the bodies that read their input when they run; create() sets value on the new
     * instance right after this constructor.
     */
    constructor(captured: Any?, completion: Continuation<Any?>?, index: Int) : super(2, completion) {
        this.index = index
        this.captured = captured
    }

    /**
     * Used for bodies 3, 8 and 14, whose value is fixed when the prototype is built; create()
     * copies it into each new instance and ignores the input.
     */
    constructor(value: Any?, captured: Any?, completion: Continuation<Any?>?, index: Int) : super(2, completion) {
        this.index = index
        this.value = value
        this.captured = captured
    }

    /**
     * Fixes index 15. The queued item is stored in value and is never replaced by create().
     */
    constructor(queue: PruningProcessingQueue, item: Any?, completion: Continuation<Any?>?) : super(2, completion) {
        index = 15
        captured = queue
        value = item
    }

    /**
     * Fixes index 5. The block is stored in value and later called with the holder's value.
     */
    constructor(block: Function2<Any?, Any?, Any?>, holder: BlockArgument, completion: Continuation<Any?>?) : super(2, completion) {
        index = 5
        value = block
        captured = holder
    }

    /**
     * Builds a fresh instance for this call through create() and runs it from label 0 with Unit. This
     * instance is never mutated by a call.
     */
    override fun invoke(input: Any?, completion: Any?): Any? {
        // Each branch casts the input to the type its body reads, so an input of the wrong type
        // for this index fails with ClassCastException before create() runs. Branches 3, 5, 7, 8,
        // 9, 14 and the default still cast the input to CoroutineScope even though create() then
        // ignores it.
        when (index) {
            0 -> {
                val scope = input as ProducerScope<Any?>
                return (create(completion as Continuation<Any?>, scope) as CameraCoroutine).invokeSuspend(Unit)
            }
            1 -> {
                val collector = input as FlowCollector
                return (create(completion as Continuation<Any?>, collector) as CameraCoroutine).invokeSuspend(Unit)
            }
            // Body 2 emits whatever it is given, so its input is passed on without a cast.
            2 -> return (create(completion as Continuation<Any?>, input) as CameraCoroutine).invokeSuspend(Unit)
            3 -> {
                val scope = input as CoroutineScope
                return (create(completion as Continuation<Any?>, scope) as CameraCoroutine).invokeSuspend(Unit)
            }
            4 -> {
                val item = input as FanOutItem
                return (create(completion as Continuation<Any?>, item) as CameraCoroutine).invokeSuspend(Unit)
            }
            5 -> {
                val scope = input as CoroutineScope
                return (create(completion as Continuation<Any?>, scope) as CameraCoroutine).invokeSuspend(Unit)
            }
            6 -> {
                val item = input as ChannelItem
                return (create(completion as Continuation<Any?>, item) as CameraCoroutine).invokeSuspend(Unit)
            }
            7 -> {
                val scope = input as CoroutineScope
                return (create(completion as Continuation<Any?>, scope) as CameraCoroutine).invokeSuspend(Unit)
            }
            8 -> {
                val scope = input as CoroutineScope
                return (create(completion as Continuation<Any?>, scope) as CameraCoroutine).invokeSuspend(Unit)
            }
            9 -> {
                val scope = input as CoroutineScope
                return (create(completion as Continuation<Any?>, scope) as CameraCoroutine).invokeSuspend(Unit)
            }
            10 -> {
                val scope = input as ProducerScope<Any?>
                return (create(completion as Continuation<Any?>, scope) as CameraCoroutine).invokeSuspend(Unit)
            }
            11 -> {
                val scope = input as ProducerScope<Any?>
                return (create(completion as Continuation<Any?>, scope) as CameraCoroutine).invokeSuspend(Unit)
            }
            12 -> {
                val scope = input as ProducerScope<Any?>
                return (create(completion as Continuation<Any?>, scope) as CameraCoroutine).invokeSuspend(Unit)
            }
            13 -> {
                val request = input as CameraRequest
                return (create(completion as Continuation<Any?>, request) as CameraCoroutine).invokeSuspend(Unit)
            }
            14 -> {
                val scope = input as CoroutineScope
                return (create(completion as Continuation<Any?>, scope) as CameraCoroutine).invokeSuspend(Unit)
            }
            else -> {
                val scope = input as CoroutineScope
                return (create(completion as Continuation<Any?>, scope) as CameraCoroutine).invokeSuspend(Unit)
            }
        }
    }

    /**
     * Bodies 3, 5, 7, 8, 9, 14 and the default ignore input and copy value and captured instead.
     * The other bodies store input in value for invokeSuspend() to read.
     */
    override fun create(completion: Continuation<Any?>?, input: Any?): Continuation<Any?> {
        when (index) {
            0 -> {
                // The new instance shares this prototype's captured object; only label and value
                // belong to it, so concurrent calls on one prototype do not disturb each other's
                // resume point.
                val created = CameraCoroutine(captured as ChannelBackedFlow, completion, 0)
                // The input goes into value on the new instance only, so the prototype's own value
                // is left unchanged.
                created.value = input
                return created
            }
            1 -> {
                val created = CameraCoroutine(captured as ForwardingFlow, completion, 1)
                created.value = input
                return created
            }
            2 -> {
                val created = CameraCoroutine(captured as FlowCollector, completion, 2)
                created.value = input
                return created
            }
            // Here value is the flow fixed at construction, not the input, so every call collects
            // that same flow.
            3 -> return CameraCoroutine(value as Flow, captured as LatestValueHolder, completion, 3)
            4 -> {
                val created = CameraCoroutine(captured as List<*>, completion, 4)
                created.value = input
                return created
            }
            // The three-argument constructor fixes index 5, so the copy keeps the same block and
            // holder.
            5 -> return CameraCoroutine(value as Function2<Any?, Any?, Any?>, captured as BlockArgument, completion)
            6 -> {
                val created = CameraCoroutine(captured as ChannelTarget, completion, 6)
                created.value = input
                return created
            }
            // Body 7 reads everything from the actor, so neither the input nor value is passed on.
            7 -> return CameraCoroutine(captured as SerialActor, completion, 7)
            // The query comes from this prototype's value and the combination from captured; the
            // scope given as input is not used.
            8 -> return CameraCoroutine(value as FeatureCombinationQuery, captured as FeatureCombination, completion, 8)
            // Goes through the constructor that fixes index 9, so the block and deferred carry
            // over unchanged.
            9 -> return CameraCoroutine(value as Function1<Any?, Any?>, captured as CompletableDeferred, completion)
            10 -> {
                val created = CameraCoroutine(captured as AvailabilityMonitor, completion, 10)
                created.value = input
                return created
            }
            11 -> {
                val created = CameraCoroutine(captured as CameraListHolder, completion, 11)
                created.value = input
                return created
            }
            12 -> {
                val created = CameraCoroutine(captured as CameraIdSource, completion, 12)
                created.value = input
                return created
            }
            13 -> {
                val created = CameraCoroutine(captured as RequestHandler, completion, 13)
                created.value = input
                return created
            }
            14 -> return CameraCoroutine(value as Flow, captured as LatestValueHolder, completion, 14)
            else -> return CameraCoroutine(captured as PruningProcessingQueue, value, completion)
        }
    }

    /**
     * Runs the body chosen by index from the step given by label. It returns COROUTINE_SUSPENDED
     * when a callee suspends. Otherwise it returns the body's result: Unit for most bodies, the
     * block's value for body 5, a Boolean for body 8, and Unit for body 13 after its handler
     * finishes. On resume, result is the value or failure that the callee delivered.
     */
    override fun invokeSuspend(result: Any?): Any? {
        when (index) {
            0 -> {
                // On resume, ResultUtil.throwOnFailure(result) is called before the body continues, so a failure
                // delivered to the coroutine is raised here.
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        val flow = captured as ChannelBackedFlow
                        val scope = value as ProducerScope<Any?>
                        // value is cleared before the call, so while suspended this instance no
                        // longer refers to the scope; the resume branch does not need it.
                        value = null
                        // label is set before calling, so if sendAllTo suspends, the resume goes
                        // to branch 1, which only checks the result and then returns Unit.
                        label = 1
                        if (flow.sendAllTo(scope, this) === suspended) {
                            return suspended
                        }
                    }
                    // Resuming after a suspension only rethrows a delivered failure; a success
                    // falls through to Unit.
                    1 -> ResultUtil.throwOnFailure(result)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                return Unit
            }
            1 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        val flow = captured as ForwardingFlow
                        val collector = value as FlowCollector
                        value = null
                        label = 1
                        // Collects the captured flow into the collector supplied at invoke time;
                        // the body ends when collect returns, directly or on resume.
                        if (flow.collect(collector, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(result)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                return Unit
            }
            2 -> {
                // item is read on every entry, but only the label-0 path uses it; after the first
                // entry clears value, it is null on resume.
                val item = value
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        val collector = captured as FlowCollector
                        value = null
                        label = 1
                        // The item is emitted to the collector fixed at construction; a suspended
                        // emit resumes in branch 1.
                        if (collector.emit(item, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(result)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                return Unit
            }
            3 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        val flow = value as Flow
                        // Selector 1 picks the HolderCollector collector variant bound to a LatestValueHolder.
                        // Body 14 uses selector 4 with a LatestValueHolder.
                        val collector = HolderCollector(1, captured as LatestValueHolder)
                        label = 1
                        if (flow.collect(collector, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(result)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                return Unit
            }
            4 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        // Unlike bodies 0 to 2, value is not cleared here, so the item stays
                        // referenced while the emit is pending.
                        val item = value as FanOutItem
                        val collectors = captured as List<*>
                        label = 1
                        // Hands the captured list and the item to FanOut.emitToAll and waits for
                        // it; this body adds nothing beyond that call.
                        if (FanOut.emitToAll(collectors, item, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(result)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                return Unit
            }
            5 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                // current starts as the resume result, so the label-1 path returns the block's
                // eventual value exactly as the resumed call delivers it.
                var current = result
                if (label != 0) {
                    if (label == 1) {
                        ResultUtil.throwOnFailure(current)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultUtil.throwOnFailure(current)
                    val block = value as Function2<Any?, Any?, Any?>
                    // The holder's value is read when the body starts, not when the instance was
                    // built, so the block sees the holder as it is at that moment.
                    val held = (captured as BlockArgument).value
                    label = 1
                    // The block gets the held value as its first argument and this instance as its
                    // continuation; whatever it returns directly is this body's result.
                    current = block.invoke(held, this)
                    if (current === suspended) {
                        return suspended
                    }
                }
                return current
            }
            6 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        val item = value as ChannelItem
                        val target = captured as ChannelTarget
                        label = 1
                        if (ChannelTarget.send(target, item, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(result)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                return Unit
            }
            7 -> {
                // The actor supplies the pending counter, scope, channel and action; body 7 keeps
                // no other state but value and label.
                val actor = captured as SerialActor
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        // Entry requires a positive pending count; at zero or below the body
                        // throws before receiving anything. The loop decrements the count once for
                        // each handled item and stops at zero. For example, with a count of 3 and
                        // no other change to the counter, it receives and handles three items and
                        // then returns Unit.
                        if (((actor.pendingCount as PendingCount).count as AtomicInteger).get() <= 0) {
                            throw IllegalStateException("Check failed.")
                        }
                    }
                    1 -> {
                        // Label 1 means channel.receive suspended: result is the received item,
                        // and the action was parked in value for exactly this step.
                        val action: Function2<Any?, Any?, Any?> = value as CameraCoroutine
                        ResultUtil.throwOnFailure(result)
                        value = null
                        label = 2
                        if (action.invoke(result, this) === suspended) {
                            return suspended
                        }
                        // If the action finishes without suspending, its item is counted off here;
                        // reaching zero ends the body, otherwise control drops into the loop for
                        // the next receive.
                        if (((actor.pendingCount as PendingCount).count as AtomicInteger).decrementAndGet() == 0) {
                            return Unit
                        }
                    }
                    // Label 2 means the action suspended and has now finished; the same decrement
                    // decides whether the loop goes on.
                    2 -> {
                        ResultUtil.throwOnFailure(result)
                        if (((actor.pendingCount as PendingCount).count as AtomicInteger).decrementAndGet() == 0) {
                            return Unit
                        }
                    }
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                // Keep handling queued work until the pending counter drops to zero.
                do {
                    // Each iteration first calls Builders.ensureActive on the actor scope's context
                    // before the next channel receive.
                    Builders.ensureActive((actor.scope as CoroutineScope).coroutineContext)
                    // The action is read from the actor on each pass rather than cached across
                    // suspensions.
                    val action: Function2<Any?, Any?, Any?> = actor.action as CameraCoroutine
                    val channel = actor.channel as Channel
                    // The action is parked in value because a suspended receive resumes in branch
                    // 1, which needs it; value is cleared once the item has arrived.
                    value = action
                    label = 1
                    val received = channel.receive(this)
                    if (received === suspended) {
                        return suspended
                    }
                    value = null
                    label = 2
                    // Label 2 is set first, so a suspended action resumes in branch 2 and its item
                    // is counted off there instead of by the loop condition.
                    if (action.invoke(received, this) === suspended) {
                        return suspended
                    }
                } while (((actor.pendingCount as PendingCount).count as AtomicInteger).decrementAndGet() != 0)
                return Unit
            }
            8 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                var current = result
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(current)
                        // The session comes from the query held in value, and the configuration to
                        // test comes from the captured combination.
                        val session = (value as FeatureCombinationQuery).graphSession as GraphSession
                        val sessionConfig = (captured as FeatureCombination).config
                        label = 1
                        val lock = session.lock
                        // The session flag and the backend are read under the session lock.
                        // The call throws if session.closed is already set, so a query never proceeds
                        // against a session in that state.
                        val backend: CameraBackend? = synchronized(lock) {
                            if (session.closed) {
                                throw IllegalStateException("Check failed.")
                            }
                            (session.context.backends.get() as CameraBackends).defaultBackend
                        }
                        // A missing backend throws IllegalStateException, so no query is issued.
                        if (backend == null) {
                            throw IllegalStateException("Required value was null.")
                        }
                        // querySupport is called after the lock is released. label is already 1,
                        // so a suspended query resumes in branch 1 with the SupportResult as
                        // result.
                        current = (backend as Camera2Backend).querySupport(sessionConfig, this)
                        if (current === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(current)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                // Both the direct path and the resumed path reach this point with current holding
                // the SupportResult.
                val combination = captured as FeatureCombination
                val queryResult = current as SupportResult
                val resultCode = queryResult.code
                // The stream descriptions are built only when debug logging for the CXCP tag is
                // enabled, so they are only made when they will be written.
                if (Log.isLoggable("CXCP", Log.DEBUG)) {
                    val streams = combination.config.streams
                    // Builds one inner list per stream with one string per output; for example,
                    // two streams with one and two outputs give a list shaped like [[a], [b, c]].
                    val described = ArrayList<Any?>(CollectionSizes.sizeOrDefault(streams))
                    for (stream in streams) {
                        val outputs = stream.outputs
                        val outputDescriptions = ArrayList<Any?>(CollectionSizes.sizeOrDefault(outputs))
                        for (output in outputs) {
                            outputDescriptions.add(
                                "size=" + output.size + ", format=" + ImageFormats.nameOf(output.format) +
                                    ", dynamicRangeProfile=" + output.dynamicRangeProfile
                            )
                        }
                        described.add(outputDescriptions)
                    }
                    Log.d(
                        "CXCP",
                        StringBuilder("FeatureCombinationQueryImpl#isSupported: result = ")
                            .append(
                                (if (resultCode == 1) "SUPPORTED" else if (resultCode == 2) "UNSUPPORTED" else "UNKNOWN")
                            )
                            .append(" for sessionParameters = ").append(combination.config.sessionParameters).append(" and streams = ")
                            .append(described).toString()
                    )
                }
                // Only code 1 answers true; code 2 and any other code both give false, so an
                // unknown answer reads the same as unsupported.
                return queryResult.code == 1
            }
            9 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                var current = result
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(current)
                        val block = value as Function1<Any?, Any?>
                        label = 1
                        // The block gets only this continuation. Its value, returned directly or
                        // on resume, must be a Deferred, since the cast below fails otherwise.
                        current = block.invoke(this)
                        if (current === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(current)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                // The block's result is passed to Deferreds.propagate together with the deferred captured at
                // construction. This happens only after the block has finished, directly or on
                // resume.
                Deferreds.propagate(current as Deferred, captured as CompletableDeferred)
                return Unit
            }
            10 -> {
                // The monitor supplies both the thread sources used for the callback and the
                // provider of the camera manager.
                val monitor = captured as AvailabilityMonitor
                val threads = monitor.threads
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        val scope = value as ProducerScope<Any?>
                        // The callback is built around this body's producer scope.
                        val callback = AvailabilitySender(scope)
                        // The manager is taken from the provider each time this body runs, so each
                        // collection registers on whatever manager the provider returns then.
                        val manager = monitor.managerProvider.get() as CameraManager
                        // On API 28 and above the availability callback is registered with an
                        // executor. Older levels use the handler-based overload, with the handler
                        // supplied by threads.handler().
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            manager.registerAvailabilityCallback(threads.lazyExecutor.value, callback)
                        } else {
                            manager.registerAvailabilityCallback(callback, threads.handler())
                        }
                        // The closer is built from the same manager and callback that were
                        // registered above. It is handed to ProducerScopes.awaitClose together with the scope, which
                        // may suspend this body.
                        val closer = AvailabilityCloser(2, manager, callback)
                        label = 1
                        if (ProducerScopes.awaitClose(scope, closer, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(result)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                // Unit is returned only after awaitClose has returned, directly or on resume, so
                // the body lasts as long as the producer stays open.
                return Unit
            }
            11 -> {
                val cameras = captured as CameraListHolder
                val threads = cameras.threads
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        val scope = value as ProducerScope<Any?>
                        // Unlike body 10, the callback also gets the list holder, and the manager
                        // is read from the holder directly rather than from a provider.
                        val callback = CameraListSender(scope, cameras)
                        val manager = cameras.manager
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // Same API split as body 10, but the executor comes from
                            // threads.executor instead of a lazily created one.
                            manager.registerAvailabilityCallback(threads.executor, callback)
                        } else {
                            manager.registerAvailabilityCallback(callback, threads.handler())
                        }
                        // Closer selector 3 is bound to the holder rather than to a manager as in
                        // bodies 10 and 12, together with the callback registered above.
                        val closer = AvailabilityCloser(3, cameras, callback)
                        label = 1
                        if (ProducerScopes.awaitClose(scope, closer, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(result)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                return Unit
            }
            12 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        val scope = value as ProducerScope<Any?>
                        val callback = CameraListSender(captured as CameraIdSource, scope)
                        val manager = (captured as CameraIdSource).managerProvider.get() as CameraManager
                        // This body always uses the handler-based overload, with no API-level
                        // check, unlike bodies 10 and 11.
                        manager.registerAvailabilityCallback(callback, (captured as CameraIdSource).threads.handler())
                        val cameras = captured as CameraIdSource
                        // The cached list is read under cameras.lock so that the read is serialized
                        // with other code that locks on it.
                        val cached = synchronized(cameras.lock) {
                            cameras.cachedIds
                        }
                        // Emit the cached camera list, or query it when nothing is cached yet.
                        if (cached != null) {
                            CameraIdSource.send(scope, cached)
                        } else {
                            // When nothing is cached and queryCameraIds() also returns null, nothing is emitted
                            // here. The scope still gets its closer below.
                            val list = cameras.queryCameraIds()
                            if (list != null) {
                                CameraIdSource.send(scope, list)
                            }
                        }
                        // Closer selector 4 is built from the same manager and callback registered
                        // above, so awaitClose can pair the cleanup with this registration.
                        val closer = AvailabilityCloser(4, manager, callback)
                        label = 1
                        if (ProducerScopes.awaitClose(scope, closer, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(result)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                return Unit
            }
            13 -> {
                // done starts as Unit and is the only value this body returns, apart from
                // COROUTINE_SUSPENDED when the handler suspends; the handler's own return value is
                // dropped.
                var done: Any? = Unit
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                if (label == 0) {
                    ResultUtil.throwOnFailure(result)
                    val request = value as CameraRequest
                    val handler = captured as RequestHandler
                    label = 1
                    var outcome: Any?
                    if (request is r3_2) {
                        outcome = handler.handle(request, this)
                        if (outcome !== suspended) {
                            outcome = done
                        }
                    } else if (request is o3_2) {
                        outcome = handler.handle(request, this)
                        if (outcome !== suspended) {
                            outcome = done
                        }
                    } else if (request is q3_2) {
                        outcome = handler.handle(request, this)
                        if (outcome !== suspended) {
                            outcome = done
                        }
                    } else {
                        // Requests must be one of r3_2, o3_2, q3_2 or p3_2. Any other type throws
                        // NoWhenBranchMatchedException without calling the handler.
                        if (request !is p3_2) {
                            throw NoWhenBranchMatchedException()
                        }
                        outcome = handler.handle(request, this)
                        if (outcome !== suspended) {
                            outcome = done
                        }
                    }
                    if (outcome === suspended) {
                        done = suspended
                    }
                    return done
                }
                // On resume the handler's result is only checked for failure and then replaced by
                // Unit.
                if (label == 1) {
                    ResultUtil.throwOnFailure(result)
                    return done
                }
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            14 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        // As in body 3, value is the flow fixed at construction and is not cleared
                        // before collecting, so this instance keeps its reference to the flow.
                        val flow = value as Flow
                        val collector = HolderCollector(4, captured as LatestValueHolder)
                        label = 1
                        if (flow.collect(collector, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(result)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                return Unit
            }
            else -> {
                // item is the queued element fixed by the queue constructor; create() passes it to
                // every fresh instance, so it is the same element on each call.
                val item = value
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        ResultUtil.throwOnFailure(result)
                        // The item is logged with Log.d on every run, without the isLoggable check
                        // that body 8 uses.
                        Log.d("CXCP", "PruningProcessingQueue: Processing " + item)
                        // The queue's processor is itself a CameraCoroutine, so invoking it with
                        // the item builds its own fresh instance through create() and runs it from
                        // label 0.
                        val processor = (captured as PruningProcessingQueue).processor as CameraCoroutine
                        label = 1
                        // A suspended processor resumes this body in branch 1, which only rethrows
                        // a failure before returning Unit.
                        if (processor.invoke(item, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> ResultUtil.throwOnFailure(result)
                    else -> {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                }
                return Unit
            }
        }
    }
}
