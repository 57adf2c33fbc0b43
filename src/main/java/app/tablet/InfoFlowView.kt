package app.tablet

import main.MainModel

/**
 * The flow of the screen's passing notes for the main view [model]: the notes put in it stack in
 * a column, newest last.
 */
class InfoFlowView(private val model: MainModel) : StackBox(true, 0f)
