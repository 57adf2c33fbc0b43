package app.features

/**
 * An item of a feature list that is shown by its title (like MenuItemModel's title); each kind
 * says what its title is, e.g. BannerAdInfo uses its ad unit id.
 */
abstract class VillageLandscape2 {
    abstract fun getTitle(): String
}
