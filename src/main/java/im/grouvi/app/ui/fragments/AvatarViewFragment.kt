/*
 * Shows an avatar full screen, binding its full-size URL together with a thumbnail URL.
 * newInstance stores both URLs in the arguments. onCreate reads them before the base class's
 * onCreateView calls loadImageToDrawee, so the binding sees them.
 */
package im.grouvi.app.ui.fragments

import android.os.Bundle

class AvatarViewFragment : BaseMediaViewFragment() {

    companion object {
        private const val KEY_AVATAR_THUMB = "key_avatar_thumb"
        private const val KEY_AVATAR_PICTURE = "key_avatar_picture"

        fun newInstance(avatarThumb: String, avatar: String): AvatarViewFragment {
            val avatarViewFragment = AvatarViewFragment()
            val bundle = Bundle()
            bundle.putString(KEY_AVATAR_THUMB, avatarThumb)
            bundle.putString(KEY_AVATAR_PICTURE, avatar)
            avatarViewFragment.arguments = bundle
            return avatarViewFragment
        }
    }

    private var avatarThumbUrl: String? = null
    private var avatarUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the arguments or keys are missing, both URLs stay null.
        avatarThumbUrl = arguments?.getString(KEY_AVATAR_THUMB)
        avatarUrl = arguments?.getString(KEY_AVATAR_PICTURE)
    }

    override fun loadImageToDrawee() {
        draweeView.bindMedia(avatarUrl, avatarThumbUrl, true, null,
                false, true)
    }
}
