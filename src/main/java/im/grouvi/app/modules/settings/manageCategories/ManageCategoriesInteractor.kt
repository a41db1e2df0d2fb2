/*
 * Keeps an in-memory list of PostCategory loaded from the data manager, flips their active flags
 * by position and saves the names of the active ones, reporting every outcome to the delegate.
 * Both lateinit properties, delegate and dataManager, must be set before any call. The positions
 * used by toggleItem are indices into the list passed to didRetrieveItems.
 */
package im.grouvi.app.modules.settings.manageCategories

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.PostCategory
import im.grouvi.app.modules.settings.manageCategories.ManageCategoriesModule.CategoriesManagerInterface
import im.grouvi.app.modules.settings.manageCategories.ManageCategoriesModule.CategoryItem
import im.grouvi.app.modules.settings.manageCategories.ManageCategoriesModule.InteractorDelegateInterface
import im.grouvi.app.modules.settings.manageCategories.ManageCategoriesModule.InteractorInterface

import io.reactivex.disposables.CompositeDisposable

import rx.subscriptions.CompositeSubscription

class ManageCategoriesInteractor : InteractorInterface {
    override lateinit var delegate: InteractorDelegateInterface
    override lateinit var dataManager: CategoriesManagerInterface

    protected val subscriptions = CompositeSubscription()
    /**
     * Collects the subscriptions made through subscribeAsync; clear() disposes them while leaving
     * the container usable.
     */
    protected val disposables = CompositeDisposable()

    private val categories: MutableList<PostCategory> = mutableListOf()

    override fun clear() {
        subscriptions.unsubscribe()
        disposables.clear()
    }

    override fun retrieveCategories() {
        dataManager.categories.subscribeAsync(disposables, { categories ->
            this.categories.addAll(categories)

            delegate.didRetrieveItems(this.categories.map { CategoryItem(it.active, it.name) })
        }, {
            delegate.failureRetrieveItems(it)
        })
    }

    override fun toggleItem(position: Int) {
        // Position must be a valid index into categories, otherwise the list throws; for example,
        // an inactive entry 3 becomes active and the delegate receives (3, true).
        categories[position].active = !categories[position].active

        delegate.itemStatusUpdated(position, categories[position].active)
    }

    override fun saveChanges() {
        dataManager.saveChanges(getActiveCategoryNames(categories)).subscribeAsync(disposables, {
            delegate.didSaveChanges()
        }, {
            delegate.failureSaveChanges(it)
        })
    }

    /**
     * Keeps input order and skips inactive entries: [A active, B inactive, C active] gives [A, C],
     * and an empty list gives an empty result.
     */
    fun getActiveCategoryNames(categoryList: List<PostCategory>): List<String> = mutableListOf<String>().apply {
        for (category in categoryList) {
            if (category.active) {
                add(category.name)
            }
        }
    }
}
