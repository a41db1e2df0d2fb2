/*
 * Socket warning payload holding a uuid and one warning string.
 */
package im.grouvi.app.entity

class SocketWarningMessage {
	var uuid: String? = null
	var warning: String? = null
}
