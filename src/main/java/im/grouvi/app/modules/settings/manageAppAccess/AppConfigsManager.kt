/*
 * Serves the module's config reads and writes through ApiClient.service.
 */
package im.grouvi.app.modules.settings.manageAppAccess

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.AppConfigs

import io.reactivex.Completable
import io.reactivex.Flowable

class AppConfigsManager : AppAccessModule.AppConfigsManagerInterface {
    override val appConfigs: Flowable<AppConfigs>
        get() = ApiClient.service.getAppConfigs()

    override fun updateAppConfig(key: String, onlyAuthorizedUsers: Boolean): Completable {
        // Holds a single entry, e.g. {"only_authorized_users": true}.
        val options: MutableMap<String, Any> = HashMap()
        options[key] = onlyAuthorizedUsers
        return ApiClient.service.updateAppConfig(options)
    }
}
