package weatherlist

/** What a provider row shows once its weather is in: the temperature text. */
class RowInfo {
    @JvmField
    var temperature: String? = null
}
