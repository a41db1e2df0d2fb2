/*
 * First step of creating a group: it collects a name and an optional avatar file and passes both
 * to a CreateGroupViewModel scoped to the hosting activity. The view model sends name errors back
 * through LiveData, and they are shown on the name field. The create button cleans up the name,
 * stores both values in the view model and then calls next(). Avatar picking opens a
 * MediaPickerFragment, whose results arrive through onMediaSelectSuccess and onImageRemove and
 * update avatarFilePath.
 */
package im.grouvi.app.ui.fragments

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import im.grouvi.app.R
import im.grouvi.app.listeners.AfterTextChangeListener
import im.grouvi.app.ui.activities.AppActivity
import im.grouvi.app.viewmodels.CreateGroupViewModel

import java.io.File

class CreateGroupStepOneFragment : AppFragment(), View.OnClickListener {
    private lateinit var avatarImageView: SimpleDraweeView
    private lateinit var nameLayout: TextInputLayout
    private lateinit var nameEditText: EditText
    private lateinit var createGroupButton: TextView
    /**
     * Null when there is no activity in onCreate; then no errors are shown and nothing is handed
     * off.
     */
    private var viewModel: CreateGroupViewModel? = null
    /**
     * An empty string means no avatar, and it decides whether the picker offers removal.
     */
    private var avatarFilePath: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = activity?.let { ViewModelProviders.of(it).get(CreateGroupViewModel::class.java) }
        // Each emitted message becomes the name field's error; a null value hides it.
        viewModel?.nameErrorLiveData?.observe(this, Observer {
            nameLayout.error = it
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val containerView = inflater.inflate(R.layout.fragment_create_group_step_one, null)
        avatarImageView = containerView.findViewById(kg.jia.R.id.avatar_image_view)
        avatarImageView.setOnClickListener { selectAvatar() }
        nameLayout = containerView.findViewById(R.id.name_layout)
        nameEditText = containerView.findViewById(R.id.name_edit_text)
        nameEditText.addTextChangedListener(object : AfterTextChangeListener() {
            override fun afterTextChanged(s: Editable) {
                // Any edit clears an error set by the view model; the counter limit is read again
                // each time, and is 0 when there is no view model.
                nameLayout.error = null
                nameLayout.counterMaxLength = viewModel?.nameMaxLength ?: 0
            }
        })
        createGroupButton = containerView.findViewById(R.id.create_group_button)
        createGroupButton.setText(R.string.main_groups_create_group_next)
        createGroupButton.setOnClickListener(this)
        return containerView
    }

    private fun selectAvatar() {
        // Throws ClassCastException if the host activity is not an AppActivity.
        val context = activity as AppActivity
        context.performWithPermission(WRITE_EXTERNAL_STORAGE, Runnable {
            // Removal is offered only while an avatar path is set.
            val removeVisible = !TextUtils.isEmpty(avatarFilePath)
            val text = nameEditText.text.toString()
            val args = Bundle()
            args.putBoolean("select_mode_multiples", false)
            args.putInt("picker_fragment_mode", MediaPickerFragment.MODE_USER_PROFILE_ATTACH)
            args.putBoolean("allow_image_remove", removeVisible)
            // The name typed so far seeds the picker's web search, but only when it is not empty.
            if (!TextUtils.isEmpty(text)) {
                args.putString("search_web_text", text)
            }
            val fragment = MediaPickerFragment()
            fragment.arguments = args
            val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
            // Added with no container, under the tag "select_media"; commitAllowingStateLoss lets
            // the commit go through even after the activity has saved its state.
            fragmentTransaction?.add(fragment, "select_media")
            fragmentTransaction?.commitAllowingStateLoss()
        })
    }

    /**
     * The path is shown through a file Uri and kept for the next() hand-off.
     */
    fun onMediaSelectSuccess(filePath: String) {
        this.avatarFilePath = filePath
        avatarImageView.setImageURI(Uri.fromFile(File(avatarFilePath)))
    }

    fun onImageRemove() {
        avatarImageView.setImageURI(Uri.EMPTY)
        this.avatarFilePath = ""
    }

    /**
     * Example: "  My\n  Group  " loses its newline to give "  My  Group  ". Collapsing runs of two
     * or more whitespace characters gives " My Group ", and trimming gives "My Group". A single
     * tab inside the text survives unchanged.
     */
    override fun onClick(v: View) {
        if (v == createGroupButton) {
            var text = nameEditText.text.toString()
            text = text.replace("\n".toRegex(), "")
            text = text.replace("[\\s]{2,}".toRegex(), " ")
            text = text.trim()
            // Written back with the cursor at the end, so the field shows exactly what was
            // submitted.
            nameEditText.setText(text)
            nameEditText.setSelection(nameEditText.length())
            // Both values are set before next() so the view model reads the current input.
            viewModel?.name = text
            viewModel?.avatarFilePath = avatarFilePath
            viewModel?.next()
        }
    }
}
