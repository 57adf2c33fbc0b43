package oh

/** The advanced settings keep no state of their own: each row acts at once (AdvancedActivity). */
class AdvancedSettingsViewModel : ViewModelBase()
