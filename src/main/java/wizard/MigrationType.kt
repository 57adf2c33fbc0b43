package wizard

/** What a MigrationWizard does: MIGRATION moves the legacy landscapes into the app's storage. */
enum class MigrationType {
    MIGRATION
}
