// Stand-in for the runtime's shared local reference; Kotlin's Ref.ObjectRef does the work.
package ref

typealias ObjectRef = kotlin.jvm.internal.Ref.ObjectRef<Any?>
