package widgetbase

/** Which option groups a widget's configuration screen offers. */
class WidgetConfigurationOptions {
    @JvmField var optionsEnabled = false
    @JvmField var extraOptionsEnabled = false
}
