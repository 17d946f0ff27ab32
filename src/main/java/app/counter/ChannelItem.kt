package app.counter

/** One item carried to a [ChannelTarget]. */
class ChannelItem(@JvmField val value: Any?)
