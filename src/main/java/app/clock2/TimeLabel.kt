package app.clock2

/** The time label of the time indicator: the clock label (styled as "TimeLabel"). */
typealias TimeLabel = ClockLabel
