/*
 * Submits a movie report through ChannelReportManager and turns the outcome into Compose state for
 * the report dialogs. It suspends until submitReport returns, then clears the submitting flag and
 * closes the report dialog. It then fills the title, message, icon and colour for whichever
 * ReportResult came back. Each branch sets the same five fields, so the result dialog always shows
 * values from this call.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.network.ReportResult
import com.example.kayaliott.network.ReportType

/**
 * Submit a report for the current movie
 */
suspend fun moviePlayerReportSubmission(
    reportManager: ChannelReportManager,
    reportType: ReportType,
    currentMovieId: MutableState<Int>,
    currentMovieTitle: MutableState<String>,
    analyticsTracker: MutableState<UnifiedAnalyticsTracker?>,
    workingUrl: MutableState<String?>,
    isSubmittingReport: MutableState<Boolean>,
    showReportDialog: MutableState<Boolean>,
    reportResultTitle: MutableState<String>,
    reportResultMessage: MutableState<String>,
    reportResultIcon: MutableState<String>,
    reportResultColor: MutableState<Color>,
    showReportResultDialog: MutableState<Boolean>
) {
    // Values are read from the state holders at call time, so later changes to the current movie
    // do not alter this report.
    val result = reportManager.submitReport(
        reportType,
        currentMovieId.value,
        currentMovieTitle.value,
        analyticsTracker.value,
        null,
        "movie",
        workingUrl.value
    )

    // These resets run before branching, so every returned outcome ends the submitting state, but
    // they are skipped if submitReport throws.
    isSubmittingReport.value = false
    showReportDialog.value = false

    // Show result to user
    when (result) {
        is ReportResult.Success -> {
            // The message passes through from the result unchanged; only the title, icon and
            // colour are fixed per outcome.
            reportResultTitle.value = "Thank You!"
            reportResultMessage.value = result.message
            reportResultIcon.value = "\u2705"
            reportResultColor.value = Color(0xFF4CAF50)
            // Every branch sets this flag last, after the dialog's content fields.
            showReportResultDialog.value = true
        }
        is ReportResult.RateLimited -> {
            reportResultTitle.value = "Please Wait"
            reportResultMessage.value = result.message
            reportResultIcon.value = "\u23f1\ufe0f"
            reportResultColor.value = Color(0xFFFFA500)
            showReportResultDialog.value = true
        }
        is ReportResult.NetworkError -> {
            // NetworkError and AuthError share this colour value, so only the title and icon tell
            // them apart.
            reportResultTitle.value = "Connection Error"
            reportResultMessage.value = result.message
            reportResultIcon.value = "\ud83d\udce1"
            reportResultColor.value = Color(0xFFFF5252)
            showReportResultDialog.value = true
        }
        is ReportResult.ServerError -> {
            reportResultTitle.value = "Server Error"
            reportResultMessage.value = result.message
            reportResultIcon.value = "\u26a0\ufe0f"
            reportResultColor.value = Color(0xFFFF9800)
            showReportResultDialog.value = true
        }
        is ReportResult.AuthError -> {
            reportResultTitle.value = "Authentication Error"
            reportResultMessage.value = result.message
            reportResultIcon.value = "\ud83d\udd12"
            reportResultColor.value = Color(0xFFFF5252)
            showReportResultDialog.value = true
        }
    }
}
