/*
 * Plays a video embed in a bottom-anchored dialog. onCreateDialog parses the message, channel and
 * video attachment from JSON arguments, then sizes the WebView for the current orientation, wires
 * the buttons and clients, and loads generated iframe HTML. When the page asks for full screen,
 * the chrome client hides the dialog and moves the page's view into a container on the activity's
 * content root; hiding reverses this. onPause blanks and destroys the WebView, detaches the
 * container and dismisses the dialog. It relies on onCreateDialog having run first, because
 * fullScreenContainer is lateinit.
 */
package im.grouvi.app.ui.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.LinkPreviewType
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.TextHelper

class BottomWebViewFragment : BottomSliderDialogFragment() {
    private val TAG = "BottomWebViewFragment"
    /**
     * Holds the view passed to onShowCustomView while full screen is active; null means not full
     * screen, and both chrome callbacks test it before acting.
     */
    private var customView: View? = null
    private var message: ContentMessage? = null
    private var channel: Channel? = null
    /**
     * Comes from its own argument, or else from the message's video preview; the sizing and HTML
     * methods dereference it with !!, so one of the two sources must yield it.
     */
    private var videoAttachment: VideoPreviewAttachment? = null
    private lateinit var fullScreenContainer: FrameLayout
    /**
     * Reused buffer that both sizing methods fill through getMetrics before reading width and
     * height.
     */
    private val displayMetrics = DisplayMetrics()
    /**
     * Looked up only when a channel was parsed; otherwise it stays null and every visibility
     * toggle on it does nothing.
     */
    private var videoButtonsView: FrameLayout? = null

    override fun onPause() {
        super.onPause()

        // Loading about:blank replaces the embedded page before the WebView is destroyed.
        this.webView?.stopLoading()
        this.webView?.loadUrl("about:blank")
        this.webView?.destroy()

        fullScreenContainer.visibility = View.GONE
        // The container was added to the activity's content view rather than to the dialog, so it
        // must be removed from that parent explicitly.
        fullScreenContainer.removeView(customView)
        (fullScreenContainer.parent as? ViewGroup)?.removeView(fullScreenContainer)

        // Dismissing here means the sheet never comes back after a resume with a destroyed
        // WebView.
        dismiss()
    }

    /**
     * Lazy, so onCreateDialog and every helper below share one inflated layout.
     */
    override val containerView: ViewGroup by lazy {
        View.inflate(context, R.layout.fragment_bottom_sheet_webview, null) as ViewGroup
    }

    private var webView: WebView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The builder is null when no activity is attached; the final return then falls back to
        // the base dialog.
        val builder = activity?.let { AlertDialog.Builder(it, R.style.BottomDialog) }

        builder?.setView(containerView)

        // A parse failure prints the stack trace and yields null instead of failing dialog
        // creation.
        message = arguments?.getString(keyMessage)?.let {
            try {
                GsonFactory.gson.fromJson<ContentMessage>(it, object : TypeToken<ContentMessage>() {}.type)
            } catch (e: JsonParseException) { e.printStackTrace(); return@let null }
        }

        channel = arguments?.getString(keyChannel)?.let {
            try {
                GsonFactory.gson.fromJson<Channel>(it, object : TypeToken<Channel>() {}.type)
            } catch (e: JsonParseException) { e.printStackTrace(); return@let null }
        }

        // Falls back to the message's video preview when this argument is absent or does not
        // parse.
        videoAttachment = arguments?.getString(keyVideoPreviewAttachment)?.let {
            try {
                GsonFactory.gson.fromJson<VideoPreviewAttachment>(it, object : TypeToken<VideoPreviewAttachment>() {}.type)
            } catch (e: JsonParseException){ e.printStackTrace(); return@let null }
        } ?: message?.getPreviewAttachment(LinkPreviewType.VIDEO) as? VideoPreviewAttachment


        val dialog = builder?.create()

        dialog?.window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        // The transparent window background lets the layout's own background show at the bottom of
        // the screen.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Assigned before the setup calls below, which all use webView and some dereference it
        // with !!.
        webView = containerView.findViewById<View>(R.id.webview) as WebView

        videoButtonsView = if(channel != null) containerView.findViewById<View>(R.id.video_links_view) as FrameLayout else null

        setWebViewByOrientation(this.resources.configuration.orientation)
        setVideoButtons()
        setWebviewClient()
        setWebViewSettings()

        setFullscreenContainer()

        // The inherited processOnTouch's boolean result is returned from onTouch, so returning
        // true marks the event consumed.
        this.webView?.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(p0: View?, event: MotionEvent): Boolean {
                return  processOnTouch(event)
            }
        })
        // The HTML is loaded only after the settings have enabled JavaScript and the clients are
        // set.
        this.webView?.loadData(getIframe(), "text/html", "utf-8");

        return dialog ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Resizes the WebView and toggles the buttons when the orientation changes without the
        // dialog being recreated.
        newConfig?.let { setWebViewByOrientation(newConfig.orientation) }
    }

    /**
     * Creates a full-size, hidden container on the activity's content root; on Lollipop and later
     * it fits system windows.
     */
    private fun setFullscreenContainer(){
        fullScreenContainer = FrameLayout(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fullScreenContainer.fitsSystemWindows = true
        }

        this.activity?.findViewById<ViewGroup>(android.R.id.content)?.addView(fullScreenContainer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        fullScreenContainer.visibility = View.GONE
    }

    private fun setVideoButtons(){
        // The buttons are hidden in landscape, where the WebView fills the screen.
        videoButtonsView?.visibility = if(this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) View.GONE else View.VISIBLE

        containerView.findViewById<View>(R.id.copy_link)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                videoAttachment?.url?.let { TextHelper.copyTextToClipboard(it) }
            }
        })

        containerView.findViewById<View>(R.id.forward_button)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                forwardMessage()
            }
        })
    }

    /**
     * Forwards the message's own video preview rather than videoAttachment, and then requests
     * portrait orientation.
     */
    private fun forwardMessage(){
        (message?.getPreviewAttachment(LinkPreviewType.VIDEO) as? Attachment)?.let {
            BottomForwardFragment.show(it, channel, this.activity as AppCompatActivity)
        }

        this.activity?.requestedOrientation = Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Every value other than portrait, including undefined, takes the landscape sizing.
     */
    private fun setWebViewByOrientation(orientation: Int){
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            setWebviewForPortaitMode()
            videoButtonsView?.visibility = View.VISIBLE
        }else {
            setWebViewFonLandscapeMode()
            videoButtonsView?.visibility = View.GONE
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebViewSettings(){
        // The !! requires webView to have been assigned, which onCreateDialog does before this
        // call.
        with(this.webView!!) {
            setBackgroundColor(Color.BLACK)
            settings.javaScriptEnabled = true
            settings.builtInZoomControls = false
            settings.domStorageEnabled = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                settings.mediaPlaybackRequiresUserGesture = false
            }

            settings.userAgentString?.let { settings.userAgentString = it.replace("Android", "") }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Both the mixed-content mode and setAcceptThirdPartyCookies exist only from API
                // 21, hence the version check.
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                CookieManager.getInstance().setAcceptThirdPartyCookies(this@BottomWebViewFragment.webView, true)
            }
        }
    }

    private fun setWebviewClient(){
        webView?.let{ webView ->
            webView.webChromeClient = object : WebChromeClient() {

                // A second request while a view is already shown is refused by reporting it hidden
                // at once.
                override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                    if(customView != null){
                        callback.onCustomViewHidden()
                        return
                    }

                    customView = view

                    // Without a dialog, customView is still recorded but the view is not placed in
                    // the container.
                    this@BottomWebViewFragment.dialog?.let {
                        it.hide()
                        fullScreenContainer.visibility = View.VISIBLE
                        fullScreenContainer.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }

                    // On Lollipop and higher paint the status bar black while in full screen
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        this@BottomWebViewFragment.activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                        this@BottomWebViewFragment.activity?.window?.statusBarColor = Color.BLACK
                    }

                }

                // Returns early when nothing is shown, so a stray hide does not reshow the dialog.
                override fun onHideCustomView() {
                    super.onHideCustomView()
                    if(customView == null)
                        return

                    this@BottomWebViewFragment.dialog!!.show()
                    fullScreenContainer.visibility = View.GONE
                    fullScreenContainer.removeView(customView)
                    customView = null

                    // On Lollipop and higher restore the status bar color after full screen
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        this@BottomWebViewFragment.activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                        this@BottomWebViewFragment.activity?.window?.statusBarColor = App.c(R.color.color_primary_dark)
                    }

                }

                // super may return null, but the override's return type is non-null, so a 1x1
                // bitmap is returned instead.
                override fun getDefaultVideoPoster(): Bitmap {
                    val bm = super.getDefaultVideoPoster();
                    if(bm == null){
                        return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565)
                    }
                    return bm;
                }

            }
        }

        // This client only forwards onPageFinished to the base class, passing the fragment's
        // WebView.
        webView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(this@BottomWebViewFragment.webView, url)
            }
        }
    }

    /**
     * The height follows the embed's aspect ratio across the full screen width. For example, a
     * 1080-px-wide screen and a converted embed size of 640x360 give 1080*360/640 = 607.5, which
     * truncates to 607. A ratio above 1, as with 360x640, caps the height at half the screen
     * height. A zero width makes the ratio infinite, so the half-height branch is taken. If both
     * sizes are zero the height is NaN, and toInt turns NaN into 0.
     */
    private fun setWebviewForPortaitMode(){
        this.activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels.toFloat()
        val screenHeight = displayMetrics.heightPixels.toFloat()

        val videoWidth = LayoutHelper.dp(videoAttachment!!.embedWidth.toFloat()).toFloat()
        val videoHeight = LayoutHelper.dp(videoAttachment!!.embedHeight.toFloat()).toFloat()

        var webHeight = screenWidth * videoHeight / videoWidth

        if (videoHeight / videoWidth > 1) {
            webHeight = (screenHeight * 0.5).toInt().toFloat()
        }

        this.webView?.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, webHeight.toInt())
    }

    /**
     * Uses the full display width and the display height less 25 dp converted through
     * LayoutHelper.dp.
     */
    private fun setWebViewFonLandscapeMode(){
        this.activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels - LayoutHelper.dp(25f)

        this.webView?.layoutParams = FrameLayout.LayoutParams(width, height)
    }

    /**
     * Builds the page from an optional vine script, CSS that stretches the iframe over its
     * container, a black margin-free body, and an iframe whose src is embedSource with ?autoplay=1
     * appended.
     */
    private fun getIframe(): String{
        var html = "<html>"
        // Vine embeds need their trailing script, with protocol-relative URLs turned into https
        if(videoAttachment?.source == "vine"){
            html += videoAttachment!!.embedHtml!!.substring(videoAttachment!!.embedHtml!!.lastIndexOf("<script")).replace("//", "https://")
        }

        html += "<style>\n" +
                ".video-container iframe { position: absolute; top:0; left: 0; width: 100%; height: 100%; }\n</style>"

        html += "<body style=\"margin: 0; padding: 0; background: #000;\"><div class=\"video-container\">"
        // htmlEncode escapes quotes, ampersands and angle brackets, so the URL stays inside the
        // src attribute.
        html += "<iframe id=\"iframe_name\" src=\"${TextUtils.htmlEncode("${videoAttachment!!.embedSource}?autoplay=1")}\" "
        html += "frameborder=\"0\" allowfullscreen style=\"background: #000;\"></iframe></div></body></html>"
        return html
    }

    /**
     * These keys are shared by create, which writes the arguments, and onCreateDialog, which reads
     * them back.
     */
    companion object{
        const val keyMessage = "message"
        const val keyChannel = "channel"
        const val keyVideoPreviewAttachment = "video_preview_attachment"

        /**
         * Each argument is stored as a JSON string; when the video attachment string does not
         * yield one, onCreateDialog uses the message's video preview.
         */
        fun create(message: ContentMessage, channel: Channel?, videoPreviewAttachment: VideoPreviewAttachment? = null) = BottomWebViewFragment().apply {
            arguments = Bundle().also {
                it.putString(keyMessage, message.toJsonString())
                it.putString(keyChannel, channel.toJsonString())
                it.putString(keyVideoPreviewAttachment, videoPreviewAttachment.toJsonString())
            }
        }
    }
}
