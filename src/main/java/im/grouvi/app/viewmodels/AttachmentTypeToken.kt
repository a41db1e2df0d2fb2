/*
 * Captures the Attachment type so Gson can resolve it at runtime.
 */
package im.grouvi.app.viewmodels

import com.google.gson.reflect.TypeToken

import im.grouvi.app.entity.attachment.Attachment

private class AttachmentTypeToken : TypeToken<Attachment>()
