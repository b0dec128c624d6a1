/*
 * Lists moods, each pairing a state name with a variant that defaults to "off".
 */
package anywhere.sheet

enum class Mood(val stateName: String, val variant: String = "off") {
    Think("idle", "lens"),
    Cheer("victory"),
    Wink("wink"),
    Happy("happy"),
    Sleepy("sleepy"),
    Sad("sad"),
    Idle("idle"),
    Love("love"),
}
