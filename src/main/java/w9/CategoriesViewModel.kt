package w9

import androidx.lifecycle.ViewModel
import catalog.CategoryItem
import catalog.LandscapeItem
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.FunctionSignal

/** State of the landscape categories page: its categories and what the user does there. */
class CategoriesViewModel : ViewModel() {
    /** A handler the page asks to do something; set by whoever hosts the page. */
    class Request<T> {
        private var handler: EventListener<T>? = null

        fun request(h: EventListener<T>) {
            handler = h
        }

        fun call(value: T) {
            handler?.onEvent(value)
        }
    }

    var categories: List<CategoryItem> = emptyList()
        private set
    val categoriesListSetSignal = FunctionSignal<List<CategoryItem>?>()
    val openCategorySignal = FunctionSignal<CategoryItem?>()
    val setSelectedCategoryRequest = Request<LandscapeItem?>()
    val goBackEvent = FunctionSignal<CategoryItem?>()
    val selectItemEvent = FunctionSignal<LandscapeItem?>()

    fun setCategories(list: List<CategoryItem>) {
        categories = list
        categoriesListSetSignal.dispatch(list)
    }

    fun openCategory(category: CategoryItem) = openCategorySignal.dispatch(category)

    fun selectItem(item: LandscapeItem) {
        setSelectedCategoryRequest.call(item)
        selectItemEvent.dispatch(item)
    }

    fun goBack(category: CategoryItem) = goBackEvent.dispatch(category)
}
