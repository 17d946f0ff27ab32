package app.counter

/** One item carried to a [c0_2] target. */
class n0_2(@JvmField val value: Any?)
