/*
 * The constant's name is sent as report_type, and label is the button text.
 */
package com.example.kayaliott.network

/** The kinds of problem a viewer can report. */
enum class ReportType(val label: String) {
    NOT_PLAYING("Not playing"),
    BUFFERING("Keeps buffering"),
    NO_AUDIO("No sound"),
    POOR_QUALITY("Poor picture"),
    WRONG_CONTENT("Wrong content")
}
