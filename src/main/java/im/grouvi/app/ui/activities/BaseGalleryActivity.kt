/*
 * Base activity for media picking screens that keeps the list of chosen MediaEntry objects and
 * passes it in and out as a JSON string under the "selected_images" extra. Subclasses call
 * initSelectedEntries to read the incoming list. Fragments then change the list through the
 * MediaFragment.OnAction callbacks, and each change refreshes the send button and counter through
 * onChangeSelectedItems. The list goes back to the caller through setResult on send, on back press
 * and after a system picker result. onCreate subscribes to MediaLoader.subject so that each
 * emitted Gallery reaches loadData on the main thread, and onDestroy drops that subscription and
 * the list.
 */
package im.grouvi.app.ui.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.toJsonString
import im.grouvi.app.gallery.MediaLoader
import im.grouvi.app.gallery.MediaManager
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.fragments.MediaFragment

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * Klasa bazowa dla aktywności galerii i pojedynczego wpisu
 * obsługująca udostępnianie danych trwałych między fragmentami i inne czynności
 * zatwierdzające zestaw wybranych obrazów
 */

abstract class BaseGalleryActivity : im.grouvi.app.ui.activities.ToolbarActivityOld(), MediaFragment.OnAction {

    companion object {
        private const val TAG = "BaseGalleryActivity"

    }

    protected var textSendItemsCount: TextView? = null

    protected var selectModeMultiple = false

    /**
     * Null stands for no list: the counting and lookup methods treat it as zero entries, and
     * onChangeSelectedItems(entry, isSelected) creates a new list on the first change.
     */
    protected var selectedEntries: MutableList<im.grouvi.app.entity.MediaEntry>? = ArrayList()

    private var subscriptionMediaLoader: Subscription? = null

    /**
     * pobierz przekazaną listę plików
     */
    protected fun initSelectedEntries() {

        if (intent == null) {
            return
        }

        val selectedEntriesJson = intent.getStringExtra("selected_images")

        // A JsonParseException leaves the list null rather than empty.
        this.selectedEntries = try {
            GsonFactory.gson.fromJson<MutableList<im.grouvi.app.entity.MediaEntry>>(
                    selectedEntriesJson,
                    object : TypeToken<List<im.grouvi.app.entity.MediaEntry>>(){}.type
            )
        } catch (e: JsonParseException) {
            e.printStackTrace()
            null
        }

        if (this.selectedEntries != null)
            Log.d(TAG, "initSelectedEntries: ${this.selectedEntries!!.size}")
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The subscription is kept so that onDestroy can end it. observeOn moves delivery to the
        // main thread, so loadData may touch views.
        this.subscriptionMediaLoader = MediaLoader
                .subject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { loadData(it) }
    }

    abstract protected fun loadData(gallery: im.grouvi.app.entity.Gallery)

    override fun setContentView(contentViewId: Int) {
        super.setContentView(contentViewId)

        // The mode is read when the layout is set, because the single select branch below needs
        // the layout's views. A missing extra means single select.
        this.selectModeMultiple = intent.getBooleanExtra("select_mode_multiples", false)

        if (!this.selectModeMultiple) {
            (findViewById<TextView>(R.id.media_send)).setText(R.string.apply)
            // poza GalleryItemActivity ukryj przycisk akcji galerii
            if(this !is GalleryItemActivity) {
                (findViewById<View>(R.id.media_gallery_action)).visibility = View.GONE
            }

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // A result from a system picker makes the picked file the only selected entry and
            // returns it. On cancel or an unresolved path the activity still finishes, with
            // whatever result was set before.
            MediaManager.RequestCode.PICKER_GALLERY_PHOTO, MediaManager.RequestCode.PICKER_GALLERY_VIDEO -> {

                if (resultCode == RESULT_OK) {

                        val uri = data!!.data
                        val mediaType = MediaHelper.extractMediaType(uri)

                        // pobierz pełną ścieżkę
                        val path = MediaHelper.getPath(uri)

                        if (path != null) {
                            // A fresh list makes the returned result hold exactly the one picked
                            // entry, also when no selection was passed in.
                            selectedEntries = ArrayList()

                            try {
                                val selectedEntry = im.grouvi.app.entity.MediaEntry(mediaType, path)
                                selectedEntries!!.add(selectedEntry)

                                setResult(RESULT_OK, getSelectedEntriesIntent())
                            }
                            catch (e: Exception) {
                                AlertDialogFragment
                                        .newAlertMessage(R.string.can_not_read_file)
                                        .show(supportFragmentManager, "alert_message")
                                // Returning here skips finish() below, so the activity stays open
                                // with the alert shown.
                                return
                            }

                        }
                }

                finish()
            }
            else -> {

                // Any other request code comes from a child gallery screen. RESULT_OK means the
                // child already confirmed, so its data is forwarded and this screen closes as
                // well. A cancelled child, for example one closed by back press, still sends its
                // list, and that list is taken over here.
                if (resultCode == RESULT_OK) {
                    // base gallery zaraz będzie niszczona
                    setResult(RESULT_OK, data)
                    finish()

                } else {
                    if (data != null) {
                        updateSelectedEntries(data)
                    }

                }
            }
        }
    }

    /**
     * Replaces the whole list with the one in the extra and refreshes the button and counter.
     * Without the extra nothing changes.
     */
    protected open fun updateSelectedEntries(intent: Intent?) {

        if (intent == null || !intent.hasExtra("selected_images"))
            return

        // pobierz zaktualizowaną listę zaznaczonych obrazów
        this.selectedEntries = try {
            GsonFactory.gson.fromJson<MutableList<im.grouvi.app.entity.MediaEntry>>(
                    intent.getStringExtra("selected_images"),
                    object : TypeToken<List<im.grouvi.app.entity.MediaEntry>>(){}.type
            )
        } catch (e: JsonParseException) {
            e.printStackTrace()
            null
        }

        onChangeSelectedItems()
    }


    override fun onBackPressed() {
        // Back press reports RESULT_CANCELED but still carries the current list, which a parent
        // BaseGalleryActivity takes over in updateSelectedEntries.
        setResult(RESULT_CANCELED, getSelectedEntriesIntent())
        super.onBackPressed()
    }

    open fun onClick(view: View) {
        when(view.id) {
            R.id.media_cancel -> {
                // Cancel finishes with RESULT_OK and no data intent, so the caller receives no
                // list.
                setResult(RESULT_OK, null)
                finish()
            }

            R.id.media_send -> {
                setResult(RESULT_OK, getSelectedEntriesIntent())
                finish()
            }
        }
    }

    protected fun getSelectedEntriesIntent(): Intent {
        val resultIntent = Intent()
        resultIntent.putExtra("selected_images", selectedEntries.toJsonString())

        return resultIntent
    }

    override fun getSelectedEntriesList(): MutableList<im.grouvi.app.entity.MediaEntry>? {
        return selectedEntries
    }

    override fun updateSelectedEntriesIntent() {
        // Writes into this activity's own launch intent, so a later initSelectedEntries reads the
        // current list.
        intent.putExtra("selected_images", selectedEntries.toJsonString())
    }

    /**
     * The `!!` relies on onCreate having set the subscription before the activity is destroyed.
     */
    override fun onDestroy() {

        // usuń subskrypcję MediaLoader
        subscriptionMediaLoader!!.unsubscribe()
        subscriptionMediaLoader = null

        textSendItemsCount = null

        selectedEntries = null

        super.onDestroy()
    }

    /**
     * In multiple mode with 3 entries, the send button is enabled and the counter shows "3". With
     * 0 entries the button is disabled and the counter is hidden. textSendItemsCount must be
     * assigned before this runs in multiple mode.
     */
    fun onChangeSelectedItems() {

        if (this.selectModeMultiple) {
            val count = selectedEntries?.size ?: 0

            findViewById<View>(R.id.media_send).isEnabled = count > 0
            textSendItemsCount!!.visibility = if (count > 0) View.VISIBLE else View.GONE
            textSendItemsCount!!.text = count.toString()
        }
        else {
            findViewById<View>(R.id.media_send).isEnabled = true
        }

    }

    override fun onChangeSelectedItems(entry: im.grouvi.app.entity.MediaEntry, isSelected: Boolean) {
        // przy pierwszym wywołaniu zainicjuj listę wpisów
        selectedEntries = selectedEntries ?: ArrayList()

        // indexOf compares with equals. Selecting an entry that is already listed, or deselecting
        // one that is absent, therefore leaves the list unchanged.
        val index = selectedEntries!!.indexOf(entry)

        if (index >= 0) {
            if (!isSelected) selectedEntries!!.remove(entry)
        }
        else if (isSelected){
            selectedEntries!!.add(entry)
        }

        onChangeSelectedItems()
    }

    override fun countSelectedItems() : Int {
        return selectedEntries?.size ?: 0
    }

    override fun isSelectedEntry(entry: im.grouvi.app.entity.MediaEntry) : Boolean {

        if (selectedEntries != null)
            Log.d(TAG, "isSelectedEntry indexOf: ${selectedEntries!!.indexOf(entry)}")

        if (selectedEntries == null || selectedEntries!!.indexOf(entry) < 0)
            return false

        return true
    }

}
