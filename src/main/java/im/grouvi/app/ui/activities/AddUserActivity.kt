/*
 * Form screen for creating or editing a user, driven by AddUserViewModel. Before onCreate, the
 * optional user and contact arrive as JSON extras and are decoded into the view model. onCreate
 * binds the views, clears each field's error as it is edited, and observes view-model events for
 * validation errors, progress, a taken phone number and the initial field values. The OK menu item
 * hands the entered text to viewModel.saveUser. Dialog buttons and the country picker result come
 * back through the listener and onActivityResult callbacks.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.Country
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.CountryHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.viewmodels.AddUserViewModel

class AddUserActivity : ToolbarActivity(), AlertDialogFragment.Listener {

    /**
     * Bound by initUI from activity_add_user; as lateinit fields, reading any of them before
     * initUI has run throws UninitializedPropertyAccessException.
     */
    private lateinit var firstNameLayout: TextInputLayout
    private lateinit var lastNameLayout: TextInputLayout
    private lateinit var descriptionLayout: TextInputLayout
    private lateinit var phoneNumberLayout: TextInputLayout
    private lateinit var firstNameEditText: EditText
    private lateinit var lastNameEditText: EditText
    private lateinit var descriptionEditText: EditText
    private lateinit var countryTextView: TextView
    private lateinit var dialCodeEditText: EditText
    private lateinit var phoneNumberEditText: EditText

    private lateinit var scrollView: ScrollView

    private lateinit var countryWrapper: View
    private lateinit var deleteContactWrapper: View
    private lateinit var deleteContactButton: View

    private lateinit var viewModel: AddUserViewModel

    /**
     * initUI reads viewModel.isEdit, so this hook must have run viewModel.init before onCreate
     * calls initUI.
     */
    override fun onPreCreate() {
        super.onPreCreate()

        viewModel = ViewModelProviders.of(this).get(AddUserViewModel::class.java)

        // A missing extra gives null, and so does malformed JSON: the JsonParseException is logged
        // and swallowed, and the screen then starts without that user.
        val user: User? = intent?.extras?.getString(keyUser)?.let {
            try {
                GsonFactory.gson.fromJson<User>(it, object : TypeToken<User>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }

        val contact: Contact? = intent?.extras?.getString(keyContact)?.let {
            try {
                GsonFactory.gson.fromJson<Contact>(it, object : TypeToken<Contact>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }

        // Bundle.getBoolean returns false when the key is absent, so true is only the fallback
        // when the intent has no extras at all. start always puts this key, so screens opened
        // through it get the caller's value.
        val deletable = intent?.extras?.getBoolean(keyDeletable) ?: true

        viewModel.init(user, contact, deletable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user)

        // Views must be bound before initPhoneNumber and the observers below, because their
        // callbacks write straight into these fields.
        initUI()

        viewModel.initPhoneNumber()

        // Each of these four watchers clears its field's error as soon as the text changes, so a
        // validation message stays up only until the user edits that field.
        firstNameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                firstNameLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
        lastNameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                lastNameLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
        descriptionEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                descriptionLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
        phoneNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                phoneNumberLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // A successful save publishes the user on AppSession.unregisteredUserUpdated before the
        // screen closes with RESULT_OK, so other subscribers see the change.
        viewModel.crudSuccessLiveEvent.observe(this, object : Observer<User> {
            override fun onChanged(user: User?) {
                AppSession.unregisteredUserUpdated.onNext(user)
                setResult(Activity.RESULT_OK, Intent())
                finish()
            }
        })

        viewModel.generalErrorLiveEvent.observe(this, object : Observer<String> {
            override fun onChanged(message: String?) {
                if (message != null) AlertDialogFragment.newAlertMessage(message).show(supportFragmentManager, "error_alert")
            }
        })

        viewModel.firstNameErrorLiveEvent.observe(this, object : Observer<Int> {
            override fun onChanged(messageId: Int?) {
                if (messageId != null) firstNameLayout.error = App.s(messageId)
            }
        })

        viewModel.lastNameErrorLiveEvent.observe(this, object : Observer<Int> {
            override fun onChanged(messageId: Int?) {
                if (messageId != null) lastNameLayout.error = App.s(messageId)
            }
        })

        viewModel.phoneNumberErrorLiveEvent.observe(this, object : Observer<Int> {
            override fun onChanged(messageId: Int?) {
                if (messageId != null) phoneNumberLayout.error = App.s(messageId)
            }
        })

        // Unlike the other field errors, a description error also scrolls, passing the
        // ScrollView's own bottom coordinate to scrollTo.
        viewModel.descriptionErrorLiveEvent.observe(this, object : Observer<Int> {
            override fun onChanged(messageId: Int?) {
                if (messageId != null) {
                    descriptionLayout.error = App.s(messageId)
                    scrollView.scrollTo(0, scrollView.bottom)
                }
            }
        })

        // A null value is ignored; only true or false toggles the progress bar.
        viewModel.progressBarLiveEvent.observe(this, object : Observer<Boolean> {
            override fun onChanged(show: Boolean?) {
                if (show != null) {
                    if (show) {
                        showProgressBar()
                    } else {
                        hideProgressBar()
                    }
                }
            }
        })

        // The user object is only checked for null. The dialog carries actionGoToProfile, and
        // onPositiveButtonClick then opens the profile for viewModel.existingUserId.
        viewModel.pidIsTakenErrorLiveEvent.observe(this, object : Observer<User> {
            override fun onChanged(existingUser: User?) {
                if (existingUser != null)
                    AlertDialogFragment.newInstance(App.s(R.string.settings_admin_add_user_add_manually_phone_number_has_been_taken_window_message), null, R.string.settings_admin_add_user_add_manually_phone_number_has_been_taken_window_open, R.string.alert_cancel, actionGoToProfile)
                            .show(supportFragmentManager, "error_alert")
            }
        })

        // Field values are written only when the view model signals it, not in onCreate, so the
        // view model controls when the form is filled.
        viewModel.initFieldsLiveEvent.observe(this, object : Observer<Unit> {
            override fun onChanged(t: Unit?) {
                initFields()
            }
        })
    }

    private fun initUI() {
        if (viewModel.isEdit) {
            setToolbarTitle(R.string.settings_admin_add_user_user_edit_title)
        } else {
            setToolbarTitle(R.string.settings_admin_add_user_add_manually_title)
        }

        scrollView = findViewById(R.id.scroll_view)

        firstNameEditText = findViewById(R.id.first_name_edit_text)
        lastNameEditText = findViewById(R.id.last_name_edit_text)
        firstNameLayout = findViewById(R.id.first_name_layout)
        lastNameLayout = findViewById(R.id.last_name_layout)
        descriptionEditText = findViewById(R.id.description_edit_text)
        descriptionLayout = findViewById(R.id.description_layout)
        countryTextView = findViewById(R.id.country_text_view)
        countryWrapper = findViewById(R.id.country_wrapper)
        // The country row and the dial-code field both open the same picker, so the dial code is
        // chosen through the picker rather than typed.
        countryWrapper.setOnClickListener(onCountrySelect)
        dialCodeEditText = findViewById(R.id.dial_code_edit_text)
        dialCodeEditText.setOnClickListener(onCountrySelect)
        phoneNumberLayout = findViewById(R.id.phone_number_layout)
        phoneNumberEditText = findViewById(R.id.phone_number_edit_text)
        deleteContactWrapper = findViewById(R.id.delete_wrapper)
        deleteContactButton = findViewById(R.id.delete_contact_button)
    }

    /**
     * Fills the form from the view model. The dial code, phone number and country ISO code are
     * applied only when non-null, so a null leaves whatever the field already shows.
     */
    private fun initFields() {
        firstNameEditText.setText(viewModel.firstName)
        lastNameEditText.setText(viewModel.lastName)
        descriptionEditText.setText(viewModel.description)

        viewModel.dialCode?.let { dialCodeEditText.setText(it) }
        viewModel.phoneNumber?.let { phoneNumberEditText.setText(it) }
        viewModel.countryIsoCode?.let { showCurrentCountryNameAndCode(it) }

        // The delete row appears only when editing an existing user and the caller allowed
        // deletion; otherwise it is GONE and its button gets no listener.
        if (viewModel.isEdit && viewModel.isDeletable) {
            deleteContactWrapper.visibility = View.VISIBLE
            deleteContactButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showDeleteContactWarning()
                }
            })
        } else {
            deleteContactWrapper.visibility = View.GONE
        }
    }

    /**
     * Dispatches on the action code given to the dialog: 1 opens the existing user's profile, 2
     * deletes through the view model. Any other code, or null, does nothing.
     */
    override fun onPositiveButtonClick(actionType: Int?) {
        when (actionType) {
            actionGoToProfile -> {
                ProfileActivity.start(this, userId = viewModel.existingUserId)
            }
            actionDeleteContact -> {
                viewModel.deleteUser()
            }
        }
    }

    /**
     * Cancelling the taken-number dialog forgets the existing user id. Cancelling the delete
     * dialog needs no cleanup.
     */
    override fun onNegativeButtonClick(actionType: Int?) {
        when (actionType) {
            actionGoToProfile -> {
                viewModel.existingUserId = null
            }
        }
    }

    /**
     * The menu is inflated before calling super, and returning true makes the menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ok_menu, menu)
        super.onCreateOptionsMenu(menu)
        return true
    }

    /**
     * Every selection falls through to super, including the OK button after saveUser has been
     * called.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.ok_button -> {
                // Names are trimmed, but the description and phone number are passed as typed.
                val firstName = firstNameEditText.text.toString().trim()
                val lastName = lastNameEditText.text.toString().trim()
                val description = descriptionEditText.text.toString()
                // The field shows the code with a leading plus, as setCountry writes it; for
                // example "+1" becomes "1" before saving.
                val dialCode = dialCodeEditText.text.toString().replace("+", "")
                val phoneNumber = phoneNumberEditText.text.toString()

                viewModel.saveUser(firstName, lastName, description, dialCode, phoneNumber)
            }
        }

        return super.onOptionsItemSelected(menuItem)
    }

    private fun showCurrentCountryNameAndCode(countryISOCode: String) {
        // Unknown ISO codes fall back to the United States
        val country: Country = CountryHelper.getCountry(countryISOCode) ?: run {
            // Fallback country with dial code 1, which setCountry shows as "+1".
            val temp = Country()
            temp.name = "United States"
            temp.isoCode = "us"
            temp.dialCode = 1
            temp
        }
        setCountry(country)
    }

    /**
     * Shows the country name, and writes the numeric dial code with a "+" prefix into the
     * dial-code field.
     */
    private fun setCountry(country: Country) {
        countryTextView.setText(country.name)
        val dialCode = country.dialCode.toString()
        dialCodeEditText.setText("+$dialCode")
    }

    /**
     * Only a successful result for request code 1 is handled. Cancelling the picker, or sending
     * malformed or missing JSON, leaves the current country unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            requestPickCountry -> {
                if (resultCode == Activity.RESULT_OK) {
                    val json = data?.getStringExtra(SelectCountryActivity.keyCountry)
                    val country: Country? = json?.let {
                        try {
                            GsonFactory.gson.fromJson<Country>(it, object : TypeToken<Country>() {}.type)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                            null
                        }
                    }

                    if (country != null) {
                        setCountry(country)
                    }
                }
            }
        }
    }

    /**
     * As a property initializer, this listener is created when the activity is constructed, so it
     * already exists when initUI attaches it.
     */
    private val onCountrySelect = object : View.OnClickListener {
        override fun onClick(p0: View?) {
            val intent = Intent(this@AddUserActivity, SelectCountryActivity::class.java)
            startActivityForResult(intent, requestPickCountry)
        }
    }

    /**
     * Tagged with actionDeleteContact, so only the positive button in onPositiveButtonClick
     * triggers deleteUser.
     */
    private fun showDeleteContactWarning() {
        AlertDialogFragment.newInstance(App.s(R.string.settings_admin_add_user_user_delete_message), null, R.string.alert_delete, R.string.alert_cancel, actionDeleteContact)
                .show(supportFragmentManager, "action_delete_contact")
    }

    companion object {
        /**
         * User and contact are passed as JSON strings and decoded again in onPreCreate. The
         * deletable flag is always put, so it reaches the view model even when no user is given.
         */
        fun start(context: Context, withUser: User? = null, withContact: Contact? = null, deletable: Boolean = true) {
            val intent = Intent(context, AddUserActivity::class.java)
            if (withUser != null) intent.putExtra(keyUser, withUser.toJsonString())
            if (withContact != null) intent.putExtra(keyContact, withContact.toJsonString())
            intent.putExtra(keyDeletable, deletable)
            context.startActivity(intent)
        }

        /**
         * Dialog action codes, sent through AlertDialogFragment and read back in the button
         * callbacks.
         */
        private const val actionGoToProfile = 1
        private const val actionDeleteContact = 2

        private const val keyDeletable = "key_deletable"
        private const val keyUser = "key_user"
        private const val keyContact = "key_contact"

        /**
         * Request code for the country picker. It shares the value 1 with actionGoToProfile, but
         * the two travel through separate callbacks, so they never meet.
         */
        private const val requestPickCountry = 1
    }
}
