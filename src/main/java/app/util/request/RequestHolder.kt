/*
 * Keeps five untyped slots whose meaning depends on the constructor, which records its choice in
 * kind, and each method reads the slots under one of those roles. The roles are assembling a
 * surface output configuration, turning camera session parts into an OutputConfig, linking a
 * dual-camera output edge, batching queued requests for a consumer, providing a DefaultScheduler
 * and describing a font request. Only toString checks kind; the other methods rely on casts of the
 * slots. In the batching role, accepts queues requests, collectBatches hands them to the consumer
 * in batches, and handleFailure closes the channel and reports leftovers to the failure callback.
 */
package app.util.request

import android.graphics.Rect
import android.util.Base64
import android.util.Log
import android.util.Size
import callback.DispatchingCallback
import camera.DynamicRange
import camera.InstanceProvider
import camera.OutputTransform
import channel.Channel
import channel.ChannelResults
import channel.FailedResult
import collections.CapturingLambda
import common.AtomicFactory
import common.CameraExecutors
import common.ChannelFactory
import common.Preconditions
import common.ResultUtil
import common.ThreadChecks
import config.CameraConfig
import config.CameraMetadata
import config.SessionOptions
import coroutine.ContinuationImpl
import dual.DualOutConfig
import dual.SurfaceProcessor
import factory.Factory
import futures.CallbackListener
import futures.Futures
import graph.BatchConsumer
import graph.GraphConfig
import graph.QueuedRequest
import impl.CameraSource
import impl.SurfaceEndpoint
import impl.SurfaceOutputConfig
import inject.ValueProvider
import intrinsics.CoroutineSingletons
import listener.FailureCallback
import pipe.CameraHandle
import pipe.CollectContinuation
import processor.LinkTransformFunction
import processor.SurfaceEdge
import registry.Registry
import scheduler.DefaultScheduler
import session.CameraMetadataProvider
import session.CameraProviders
import session.OutputConfig
import session.OutputSpec
import store.EventStore

import java.util.ArrayList
import java.util.concurrent.Executor

class RequestHolder : Factory {
    // Selects which of the roles below this instance plays.
    @JvmField val kind: Int
    /**
     * Kind 9 failure callback, 8 camera handle, 6 provider authority, 4 executor provider, 7
     * surface processor; build reads it as the surface.
     */
    @JvmField var primary: Any? = null
    /**
     * Kind 9 batch consumer, 8 camera config, 6 provider package, 4 registry provider, 7 primary
     * camera; build reads it as the shared surfaces.
     */
    @JvmField var secondary: Any? = null
    /**
     * Kind 9 atomic created with false, 8 graph config, 6 query, 4 instance provider, 7 secondary
     * camera; build reads it as the mirror mode.
     */
    @JvmField var tertiary: Any? = null
    /**
     * Kind 9 request channel, 8 camera providers, 6 certificate lists, 4 first store provider;
     * build reads it as the surface group id.
     */
    @JvmField var quaternary: Any? = null
    /**
     * Kind 9 pending-item deque, 8 session options, 6 joined identifier string, 4 second store
     * provider; build reads it as the dynamic range.
     */
    @JvmField var quinary: Any? = null

    constructor(listener: FailureCallback?, consumer: BatchConsumer?) {
        kind = 9
        primary = listener
        secondary = consumer
        tertiary = AtomicFactory.atomic(false)
        // The channel is requested with Int.MAX_VALUE capacity; accepts puts requests into it and
        // collectBatches takes them out.
        quaternary = ChannelFactory.create(Int.MAX_VALUE, null, CapturingLambda(10, this), 2)
        // Holds items taken from the channel until the consumer or the failure callback receives
        // them.
        quinary = ArrayDeque<Any?>()
    }

    constructor(
        handle: CameraHandle,
        config: CameraConfig,
        graphConfig: GraphConfig?,
        providers: CameraProviders,
        options: SessionOptions
    ) {
        kind = 8
        primary = handle
        secondary = config
        tertiary = graphConfig
        quaternary = providers
        quinary = options
    }

    constructor(providerAuthority: String, providerPackage: String, query: String?, certificates: List<*>) {
        kind = 6
        primary = providerAuthority
        secondary = providerPackage
        tertiary = query
        quaternary = certificates
        // Joins the three values with dashes, and a null query prints as text: authority a,
        // package b and no query give a-b-null.
        quinary = "$providerAuthority-$providerPackage-$query"
    }

    /**
     * Leaves all five slots null; they are set directly before build, which names each one that is
     * still null.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(
        executorProvider: ValueProvider?,
        registryProvider: ValueProvider?,
        instanceProvider: InstanceProvider?,
        firstStoreProvider: ValueProvider?,
        secondStoreProvider: ValueProvider?
    ) {
        kind = 4
        primary = executorProvider
        secondary = registryProvider
        tertiary = instanceProvider
        quaternary = firstStoreProvider
        quinary = secondStoreProvider
    }

    constructor(primaryCamera: CameraSource?, secondaryCamera: CameraSource?, processor: SurfaceProcessor?) {
        kind = 7
        secondary = primaryCamera
        tertiary = secondaryCamera
        // Unlike the other kinds, this one puts the processor in primary and the cameras in
        // secondary and tertiary.
        primary = processor
    }

    fun build(): SurfaceOutputConfig? {
        // Each unset slot appends its name, so one exception lists all of them; with only surface
        // and dynamicRange set, the message is "Missing required properties: sharedSurfaces
        // mirrorMode surfaceGroupId".
        var missing = ""
        if (primary == null) {
            missing = " surface"
        }
        if (secondary == null) {
            missing += " sharedSurfaces"
        }
        if (tertiary == null) {
            missing += " mirrorMode"
        }
        if (quaternary == null) {
            missing += " surfaceGroupId"
        }
        if (quinary == null) {
            missing += " dynamicRange"
        }
        if (missing.isEmpty()) {
            return SurfaceOutputConfig(
                primary as SurfaceEndpoint?,
                secondary as List<*>?,
                tertiary as Int?,
                quaternary as Int?,
                quinary as DynamicRange?
            )
        }
        throw IllegalStateException("Missing required properties:$missing")
    }

    fun toOutputConfig(spec: OutputSpec, map: Map<*, *>, otherMap: Map<*, *>): OutputConfig {
        val handle = primary as CameraHandle?
        val config = secondary as CameraConfig
        val type = config.type
        val graphConfig = tertiary as GraphConfig?
        val options = quinary as SessionOptions?
        val providers = quaternary as CameraProviders
        // Controller and settings are only asserted non-null here; if either is missing, a
        // NullPointerException is thrown before any metadata is read.
        providers.controller!!
        config.settings!!
        // The metadata for this camera id decides the support flag passed to OutputConfig.
        val metadata = (providers.metadataSource as CameraMetadataProvider).getMetadata(config.id)
        val supported = CameraMetadata.isSupported(metadata)
        return OutputConfig(spec, handle, type, map, otherMap, graphConfig, options, supported)
    }

    fun linkOutputEdge(
        primaryCamera: CameraSource?,
        secondaryCamera: CameraSource?,
        primaryEdge: SurfaceEdge,
        secondaryEdge: SurfaceEdge,
        entry: Map.Entry<*, *>
    ) {
        val outputEdge = entry.value as SurfaceEdge?
        Log.d("DualSurfaceProcessorNode", "     -> outputEdge = $outputEdge")
        // Each transform combines one edge's stream resolution with the crop, rotation and
        // mirroring of the matching half of the DualOutConfig key.
        val primarySize: Size = primaryEdge.streamSpec.resolution
        val primaryCrop: Rect = (entry.key as DualOutConfig).primary.cropRect
        // The camera is passed only when its edge carries a camera transform; otherwise the
        // transform gets null.
        val primaryTarget = if (primaryEdge.hasCameraTransform) primaryCamera else null
        val primaryRotation = (entry.key as DualOutConfig).primary.rotation
        val primaryMirroring = (entry.key as DualOutConfig).primary.mirroring
        val primaryTransform =
            OutputTransform(primarySize, primaryCrop, primaryTarget, primaryRotation, primaryMirroring)
        val secondarySize: Size = secondaryEdge.streamSpec.resolution
        val secondaryCrop: Rect = (entry.key as DualOutConfig).secondary.cropRect
        val secondaryTarget = if (secondaryEdge.hasCameraTransform) secondaryCamera else null
        val secondaryRotation = (entry.key as DualOutConfig).secondary.rotation
        val secondaryMirroring = (entry.key as DualOutConfig).secondary.mirroring
        val secondaryTransform =
            OutputTransform(secondarySize, secondaryCrop, secondaryTarget, secondaryRotation, secondaryMirroring)
        // The output format comes from the primary config alone.
        val format = (entry.key as DualOutConfig).primary.format
        outputEdge!!
        // Linking must happen on the main thread on an open edge. Setting linked before the async
        // work makes a second call fail the check even while the first is still pending.
        ThreadChecks.checkMainThread()
        outputEdge.checkNotClosed()
        Preconditions.checkState("Consumer can only be linked once.", !outputEdge.linked)
        outputEdge.linked = true
        val surface = outputEdge.settableSurface
        // When the edge's surface future completes, LinkTransformFunction builds the next future
        // from it with both transforms on the main thread. The listener then hands that future's
        // outcome to the callback.
        val future = Futures.transformAsync(
            surface.getSurface(),
            LinkTransformFunction(outputEdge, surface, format, primaryTransform, secondaryTransform),
            CameraExecutors.mainThreadExecutor()
        )
        val callback = DispatchingCallback(7, this, outputEdge)
        future.addListener(CameraExecutors.mainThreadExecutor(), CallbackListener(0, future, callback))
    }

    fun handleFailure(e: Throwable) {
        val deque = quinary as ArrayDeque<Any?>
        val channel = quaternary as Channel
        // Only a call whose closeOrCancel returns true drains, so leftovers are reported once;
        // items still in the channel join those already in the deque.
        if (channel.closeOrCancel(e, false)) {
            var element = channel.tryReceive()
            // Draining stops at the first FailedResult from tryReceive.
            while (element !is FailedResult) {
                ChannelResults.ensureValue(element)
                deque.addLast(element)
                element = channel.tryReceive()
            }
            if (!deque.isEmpty()) {
                (primary as Function1<Any?, Any?>).invoke(ArrayList(deque))
                deque.clear()
            }
        }
    }

    fun accepts(request: QueuedRequest?): Boolean {
        // Returns false when trySend yields a FailedResult, in which case the request was not
        // queued.
        return (quaternary as Channel).trySend(request) !is FailedResult
    }

    override fun get(): Any {
        // Every call reads all five providers and builds a new DefaultScheduler.
        val executor = (primary as ValueProvider).get() as Executor?
        val registry = (secondary as ValueProvider).get() as Registry?
        val instance = (tertiary as InstanceProvider).get() as InstanceProvider?
        val firstStore = (quaternary as ValueProvider).get() as EventStore?
        val secondStore = (quinary as ValueProvider).get() as EventStore?
        return DefaultScheduler(executor, registry, instance, firstStore, secondStore)
    }

    override fun toString(): String {
        when (kind) {
            6 -> {
                val builder = StringBuilder()
                builder.append(
                    "FontRequest {mProviderAuthority: " + primary + ", mProviderPackage: " + secondary + ", mQuery: " + tertiary + ", mCertificates:"
                )

                val certificates = quaternary as List<*>
                // Each certificate entry is a list of byte arrays; each array is printed
                // Base64-encoded in quotes, and each entry is wrapped in brackets.
                for (i in certificates.indices) {
                    builder.append(" [")

                    val inner = certificates[i] as List<*>
                    for (j in inner.indices) {
                        builder.append(" \"")

                        // `Base64.DEFAULT` output includes line breaks.
                        builder.append(Base64.encodeToString(inner[j] as ByteArray?, Base64.DEFAULT))
                        builder.append("\"")
                    }
                    builder.append(" ]")
                }
                builder.append("}")
                // This suffix is fixed text and follows the closing brace with no separator.
                builder.append("mCertificatesArray: 0")
                return builder.toString()
            }
        }

        // Other kinds fall back to the default Object description.
        return super.toString()
    }

    companion object {
        // Receives items from the channel, drains whatever else is queued and hands each batch to the consumer.
        @JvmStatic
        fun collectBatches(holder: RequestHolder, continuation: ContinuationImpl): CoroutineSingletons? {
            // Uses the kind 9 slots: the request channel, the deque and, further down, the batch
            // consumer.
            val channel = holder.quaternary as Channel
            val deque = holder.quinary as ArrayDeque<Any?>
            // Reuse the caller's frame only when it carries the resume flag.
            val frame: CollectContinuation
            if (continuation is CollectContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
                continuation.label -= Int.MIN_VALUE
                frame = continuation
            } else {
                frame = CollectContinuation(holder, continuation)
            }
            var result = frame.result
            val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
            // lastSize is the deque size just before consume. step picks the loop stage: 0
            // receives, 1 adds the received element, 2 runs after consume.
            var lastSize = 0
            var step = 0
            when (frame.label) {
                0 -> {
                    ResultUtil.throwOnFailure(result)
                    step = 0
                }
                // Resumed after receive: a failure passed in is reported through handleFailure and
                // then rethrown.
                1 -> {
                    try {
                        ResultUtil.throwOnFailure(result)
                        step = 1
                    } catch (e: Throwable) {
                        holder.handleFailure(e)
                        throw e
                    }
                }
                2 -> {
                    // Restores the size recorded before consume suspended, which the after-consume
                    // check compares against.
                    lastSize = frame.savedSize
                    try {
                        ResultUtil.throwOnFailure(result)
                        step = 2
                    } catch (e: Throwable) {
                        holder.handleFailure(e)
                        throw e
                    }
                }
                else -> {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            try {
                while (true) {
                    // After consume, an unchanged size means the consumer took nothing, so the
                    // loop waits for a new element instead of calling it again on the same items.
                    // With 3 queued, taking none gives 3 == 3 and a return to receive, while
                    // taking 2 leaves 1, which is topped up and consumed again.
                    when (step) {
                        0 -> {
                            // The label is set before receive so that resuming from a suspended
                            // receive takes the label 1 branch.
                            frame.label = 1
                            result = channel.receive(frame)
                            if (result === suspended) {
                                return suspended
                            }
                            step = 1
                            continue
                        }
                        1 -> deque.addLast(result)
                        else -> if (lastSize == deque.size) {
                            step = 0
                            continue
                        }
                    }
                    // The deque can only be empty here after consume took everything, so the loop
                    // waits for the next element.
                    if (deque.isEmpty()) {
                        step = 0
                        continue
                    }
                    // Drains everything already queued without suspending, so one consume call
                    // sees all items currently available.
                    var element = channel.tryReceive()
                    while (element !is FailedResult) {
                        ChannelResults.ensureValue(element)
                        deque.addLast(element)
                        element = channel.tryReceive()
                    }
                    lastSize = deque.size
                    val consumer = holder.secondary as BatchConsumer
                    // Saved in the frame because a suspended consume re-enters with label 2, where
                    // lastSize is restored.
                    frame.savedSize = lastSize
                    frame.label = 2
                    if (consumer.consume(deque, frame) === suspended) {
                        return suspended
                    }
                    step = 2
                }
            } catch (e: Throwable) {
                // On any failure the channel is closed and leftover items reach the failure
                // callback before the error is rethrown.
                holder.handleFailure(e)
                throw e
            }
        }
    }
}
