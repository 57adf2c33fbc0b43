package yo.window

import game.GameScene
import main.MainModel

/** Holds the game running over the window's landscape (on top of the view's content, at its size); a new game finishes the old one. */
class GameController(private val view: MainModel) {
    private var game: GameScene? = null

    /** The game being played; none once it finished (its Exit). */
    fun getGame(): GameScene? = game?.takeIf { !it.isFinishing }

    fun setGame(value: GameScene?) {
        if (game === value) return
        game?.finish()
        game = value
        if (value == null) return
        val content = view.getContent()
        value.setSize(content.width, content.height)
        // resumed first: its layout (on joining the stage) places the shoe that resume makes
        value.resume()
        content.addChild(value)
    }
}
