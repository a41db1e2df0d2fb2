/*
 * Message delivery status that Gson reads and writes by its lowercase names, with a lookup from
 * those same raw strings.
 */
package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

/**
 * Status for sent and received messages
 */
enum class Status(val rawValue: String) {
	@SerializedName("uploading")
	UPLOADING("uploading"),
	@SerializedName("pending")
	PENDING("pending"),
	@SerializedName("sent")
	SENT("sent"),
	@SerializedName("delivered")
	DELIVERED("delivered"),
	@SerializedName("failed")
	FAILED("failed");

	val isUploading: Boolean
		get() = this == UPLOADING

	val isPending: Boolean
		get() = this == PENDING

	/**
	 * A delivered message also counts as sent.
	 */
	val isSent: Boolean
		get() = this == SENT || this == DELIVERED

	val isDelivered: Boolean
		get() = this == DELIVERED

	val isFailed: Boolean
		get() = this == FAILED

	companion object {

		private val map: Map<String, Status> = Status.values().associateBy(Status::rawValue)

		/**
		 * The lookup is exact and case-sensitive: "sent" gives SENT, while "SENT" or any unknown
		 * string gives null.
		 */
		fun fromRawValue(rawValue: String): Status? = map[rawValue]
	}
}
