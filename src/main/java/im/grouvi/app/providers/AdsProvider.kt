/*
 * Works out how many ads fit into a list of numberOfItems rows and at which positions they go.
 * refreshAdsData must run first, because the position and unit-id lists start empty. For example,
 * with base positions [3, 10], two unit ids and 5 items, only 3 fits, so there is 1 ad at [3].
 */
package im.grouvi.app.providers

class AdsProvider(private val adUnitIdsBase: List<String>,
                  private val adPositionsBase: List<Int>,
                  private val lastAdAtTheBottom: Boolean = false) {

    var numberOfAds = 0

    private var adPositions = listOf<Int>()
    private var adUnitIds = listOf<String>()

    val firstAdPosition get() = adPositions.getOrNull(0)
    val secondAdPosition get() = adPositions.getOrNull(1)

    /**
     * Indexes directly, so it is only valid while numberOfAds is at least 1 (at least 2 for
     * secondAdUnitId).
     */
    val firstAdUnitId get() = adUnitIds[0]
    val secondAdUnitId get() = adUnitIds[1]

    fun refreshAdsData(numberOfItems: Int) {
        val countPossibleAdPositions = adPositionsBase.count { numberOfItems >= it }
        numberOfAds = Math.min(countPossibleAdPositions, adUnitIdsBase.size)

        // Takes the leading entries, which relies on adPositionsBase being ascending.
        adPositions = adPositionsBase.subList(0, numberOfAds)
        if (lastAdAtTheBottom && numberOfAds > 1) {
            // Move the last ad to the very end of the list
            val secondAdPosition = numberOfItems + numberOfAds - 1
            adPositions = adPositions.dropLast(1) + secondAdPosition
        }

        adUnitIds = adUnitIdsBase.subList(0, numberOfAds)
    }

    fun hasAdAtPosition(position: Int) = adPositions.contains(position)

    /**
     * For positions [3, 13] and position 10, this returns 1.
     */
    fun getNumberOfAdsBeforePosition(position: Int) = adPositions.count { it < position }
}
