/*
 * Supplies the fixed reason lists offered when a group is deleted or a user is reported, each
 * pairing a code with a localized title read through App.s. Both arrays are built lazily on first
 * access, so titles are resolved then and reused afterwards.
 */
package im.grouvi.app.entity

import im.grouvi.app.App
import im.grouvi.app.R

/**
 * The sealed base lets either reason kind be handled through the shared code and title.
 */
sealed class Reasons {
	abstract val code: String
	abstract val title: String

	data class GroupDeleteReason(override val code: String, override val title: String): Reasons()
	data class ReportReason(override val code: String, override val title: String): Reasons()


	companion object {
		val groupDeleteReasons by lazy {
			arrayOf(
					GroupDeleteReason("", App.s(R.string.group_deleted_reason_no_reason)),
					GroupDeleteReason("adult_content", App.s(R.string.group_deleted_reason_adult_content)),
					GroupDeleteReason("copyright_violation", App.s(R.string.group_deleted_reason_copyright_violation)),
					GroupDeleteReason("terms_violation", App.s(R.string.group_deleted_reason_terms_violation))
			)
		}

		val reportReasons by lazy {
			arrayOf(
					ReportReason("sexual_content", App.s(R.string.main_contacts_contact_info_report_user_sexual_content)),
					ReportReason("violent_content", App.s(R.string.main_contacts_contact_info_report_user_violent_content)),
					ReportReason("hateful_content", App.s(R.string.main_contacts_contact_info_report_user_hateful_content)),
					ReportReason("harmful_acts", App.s(R.string.main_contacts_contact_info_report_user_harmful_acts)),
					ReportReason("child_abuse", App.s(R.string.main_contacts_contact_info_report_user_child_abuse)),
					ReportReason("spam", App.s(R.string.main_contacts_contact_info_report_user_spam)),
					ReportReason("infringes_rights", App.s(R.string.main_contacts_contact_info_report_user_infringes_rights))
			)
		}

		/**
		 * Finds the report reason with an exactly matching code and falls back to an empty string
		 * for an unknown code; for example, "spam" yields the spam title.
		 */
		fun getReportReasonDescription(reasonCode: String): String {
			return reportReasons.firstOrNull { it.code == reasonCode }?.title ?: ""
		}
	}
}
