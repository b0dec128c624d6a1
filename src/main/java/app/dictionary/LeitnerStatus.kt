/*
 * Pairs a box name with a review day count that may be null.
 */
package app.dictionary

 data class LeitnerStatus(
    val box: String,
    val daysToReview: Int?,
)
