/*
 * Holds one report: its id, reason text, update time and reporter.
 */
package im.grouvi.app.entity

import java.util.Date

class Report {
	var id: Long = 0
	var reason: String = ""
	var updatedAt: Date = Date()
	var reporter: User = User()
}
