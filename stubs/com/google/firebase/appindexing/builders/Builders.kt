// Stands in for Firebase App Indexing's builders, which can't be had here.
package com.google.firebase.appindexing.builders

import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.Indexable

object Actions {
    @JvmStatic
    fun newView(name: String, url: String): Action = Action("ViewAction", name, url)
}

object Indexables {
    @JvmStatic
    fun digitalDocumentBuilder(): IndexableBuilder = IndexableBuilder()
}

class IndexableBuilder {
    private var name: String? = null
    private var url: String? = null

    fun setName(name: String): IndexableBuilder = apply { this.name = name }
    fun setUrl(url: String): IndexableBuilder = apply { this.url = url }
    /**
     * Only name and url are kept, unlike App Indexing, whose document also keeps its type.
     */
    fun build(): Indexable = Indexable(name, url)
}
