package layout

/** How a container places its children. */
typealias Layout = LayoutBase
