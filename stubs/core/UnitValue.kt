// Stand-in for the runtime's Unit instance; it is kotlin.Unit.
package core

object UnitValue {
    @JvmField val INSTANCE: Unit = Unit
}
