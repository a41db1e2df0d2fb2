package im.grouvi.app.ui.fragments

/**
 * Android package names that identify these apps on the device.
 */
const val FM_PACKAGE = "com.facebook.orca" // facebook messenger
const val FB_PACKAGE = "com.facebook.katana" // facebook
const val TW_PACKAGE = "com.twitter.android" // twitter
const val WA_PACKAGE = "com.whatsapp" // whatsapp
