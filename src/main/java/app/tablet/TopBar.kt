package app.tablet

/** The bar along the top of the screen (styled as "TopBar"). */
typealias TopBar = TopBarView
