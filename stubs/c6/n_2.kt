// Stand-in for the runtime's Unit instance (short name); it is core.UnitValue.INSTANCE.
package c6

object n_2 {
    @JvmField val a: Unit = core.UnitValue.INSTANCE
}
