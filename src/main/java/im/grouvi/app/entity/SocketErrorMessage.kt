/*
 * Socket error payload holding a uuid and its list of error strings.
 */
package im.grouvi.app.entity

class SocketErrorMessage {
	var uuid: String? = null
	var errors: List<String>? = null
}
