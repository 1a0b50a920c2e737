/*
 * Submits a user report about the current series episode and turns the outcome into the contents
 * of a result dialog. The episode's id, title, working URL and analytics tracker are read from
 * state at call time and sent tagged as a series episode. Once the call returns, the submitting
 * flag and report dialog are cleared, then one branch per ReportResult subtype fills the dialog's
 * title, message, icon and colour and opens it.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.network.ReportResult
import com.example.kayaliott.network.ReportType

suspend fun sendEpisodeReport(
    reportManager: ChannelReportManager,
    reportType: ReportType,
    currentEpisodeId: MutableState<String>,
    currentEpisodeTitle: MutableState<String>,
    analyticsTracker: MutableState<UnifiedAnalyticsTracker?>,
    workingUrl: MutableState<String>,
    isSubmittingReport: MutableState<Boolean>,
    showReportDialog: MutableState<Boolean>,
    reportResultTitle: MutableState<String>,
    reportResultMessage: MutableState<String>,
    reportResultIcon: MutableState<String>,
    reportResultColor: MutableState<Color>,
    showReportResultDialog: MutableState<Boolean>
) {
    // The episode id is held as a string; a non-numeric id such as "abc" is sent as 0 instead of
    // failing.
    val result = reportManager.submitReport(
        reportType = reportType,
        channelId = currentEpisodeId.value.toIntOrNull() ?: 0,
        channelTitle = currentEpisodeTitle.value,
        analyticsTracker = analyticsTracker.value,
        additionalData = null,
        channelType = "series_episode",
        workingUrl = workingUrl.value
    )

    // These are reset before the branch below runs, so the report dialog is closed before the
    // result dialog opens.
    isSubmittingReport.value = false
    showReportDialog.value = false

    // Show result dialog
    when (result) {
        is ReportResult.Success -> {
            // Every branch sets all five fields, so nothing from an earlier report carries over;
            // only the message comes from the result itself, the rest is fixed per outcome.
            reportResultTitle.value = "Thank You!"
            reportResultMessage.value = result.message
            reportResultIcon.value = "\u2705"
            reportResultColor.value = Color(0xFF4CAF50)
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
