/*
 * Plain Exception subclass whose only content is the detail message passed in.
 */
package im.grouvi.app.core

class TransferFailedException(detailMessage: String): Exception(detailMessage)
