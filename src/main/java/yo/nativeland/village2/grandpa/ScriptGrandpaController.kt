package yo.nativeland.village2.grandpa

/**
 * The script of the village grandpa (his behaviour, app.character.DogBehavior: he waits between
 * his doings, and while the horse carries him on its cart or sleigh it is paused), under the name
 * the horse's scripts give it.
 */
typealias ScriptGrandpaController = app.character.DogBehavior
