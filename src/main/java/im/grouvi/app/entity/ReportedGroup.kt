/*
 * A group channel that also carries the reports filed against it.
 */
package im.grouvi.app.entity

class ReportedGroup : GroupChannel() {
	var reports: List<Report> = listOf()
}
