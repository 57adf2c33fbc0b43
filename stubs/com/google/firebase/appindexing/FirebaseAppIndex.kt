// Stands in for Firebase App Indexing, which can't be had here: the index and the user actions are
// kept in memory (documents by url, the actions that are running).
package com.google.firebase.appindexing

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** A document of the index: its name and url. */
class Indexable(val name: String?, val url: String?)

/** A user action (e.g. viewing a page): its name and url. */
class Action(val type: String, val name: String?, val url: String?)

class FirebaseAppIndex private constructor() {
    val documents = LinkedHashMap<String?, Indexable>()

    fun update(vararg indexables: Indexable): Task<Void> {
        for (it in indexables) documents[it.url] = it
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseAppIndex()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAppIndex = instance
    }
}

class FirebaseUserActions private constructor() {
    val running = ArrayList<Action>()

    fun start(action: Action): Task<Void> {
        running.add(action)
        return Tasks.forResult(null)
    }

    fun end(action: Action): Task<Void> {
        running.remove(action)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseUserActions()

        @JvmStatic
        fun getInstance(context: Context): FirebaseUserActions = instance
    }
}
