package menu

import app.menu.OverflowMenuItem
import config.AppConfig

/** The rows of the surprise menu: the landscape surprises and the partner apps, each with its emoji. */
class SurpriseListModel {
    val items: List<OverflowMenuItem> by lazy {
        listOf("football" to "Football", "fiesta" to "Fiesta", "amelie" to "Amelie", "fillwords" to "Fillwords", "snow_globus" to "Snow Globus")
            .map { (id, title) ->
                OverflowMenuItem(id).also {
                    it.title = AppConfig.get(title)
                    it.emoji = EMOJI[id]
                }
            }
    }

    companion object {
        private val EMOJI = mapOf("football" to "\u26BD", "fiesta" to "\uD83C\uDF89", "amelie" to "\uD83C\uDF39", "fillwords" to "\uD83D\uDD24", "snow_globus" to "\u2744")
    }
}
