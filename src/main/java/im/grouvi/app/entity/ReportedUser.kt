/*
 * A user that also carries the reports filed against them.
 */
package im.grouvi.app.entity

class ReportedUser : User() {
	var reports: List<Report> = listOf()
}
