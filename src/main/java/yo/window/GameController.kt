package yo.window

import game.GameScene
import main.MainModel

/** Holds the game running over the window's landscape; a new game finishes the old one. */
class GameController(private val view: MainModel) {
    private var game: GameScene? = null

    fun getGame(): GameScene? = game

    fun setGame(value: GameScene?) {
        if (game === value) return
        game?.finish()
        game = value
        value?.resume()
    }
}
