/*
 * Holds one similar app as parsed by Gson, with its icon read from the android_icon JSON field.
 */
package im.grouvi.app.modules.similarApp

import com.google.gson.annotations.SerializedName

data class SimilarApp(
    val id: Int,
    val appName: String,
    val description: String,
    @SerializedName("android_icon")
    val icon: String,
    val url: String
)
