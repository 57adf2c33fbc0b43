package app.widget.clock

/** What hosts a widget's view controllers (the widget's controller). */
interface WidgetHost
