/*
 * Parses the JSON argument into category items, hands them to the view model and shows their
 * titles in a plain list. A tapped row passes its item to the view model's openCategory. Parsing
 * runs on each onCreateView, so the model gets the categories again whenever the view is
 * recreated.
 */
package j9

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import catalog.CategoryItem
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import w9.CategoriesViewModel

/**
 * Lists the landscape categories passed in the "categoryItem" argument (JSON array of {id, title});
 * a tap opens the category.
 */
class CategoriesFragment : Fragment() {
    /**
     * A provider scoped to this fragment gives back the same view model on every read.
     */
    private val model: CategoriesViewModel
        get() = ViewModelProvider(this).get(CategoriesViewModel::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        // A missing argument parses as an empty array, giving an empty list.
        val categories = parseCategories(arguments?.getString("categoryItem") ?: "[]")
        model.setCategories(categories)
        val list = ListView(requireContext())
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, categories.map { it.title })
        // The position indexes categories directly, because the adapter's titles were mapped from
        // it in the same order.
        list.setOnItemClickListener { _, _, position, _ -> model.openCategory(categories[position]) }
        return list
    }

    private fun parseCategories(json: String): List<CategoryItem> =
        Json.parseToJsonElement(json).jsonArray.map {
            val o = it.jsonObject
            val id = o["id"]?.jsonPrimitive?.content ?: ""
            // A missing title falls back to the id, so {"id":"city"} shows as "city".
            CategoryItem(id, o["title"]?.jsonPrimitive?.content ?: id)
        }
}
