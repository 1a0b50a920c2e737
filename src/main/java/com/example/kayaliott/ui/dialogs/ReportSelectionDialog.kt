/*
 * Lists every ReportType in declaration order as a button that passes its type to
 * onReportSelected, and the caller sends the report and sets isSubmitting. While isSubmitting is
 * true, a spinner replaces the buttons, so no second type can be picked during a send, but Cancel
 * stays available.
 */
package com.example.kayaliott.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.example.kayaliott.network.ReportType

/** Asks what is wrong with [channelName]; shows a progress mark while the report is sent. */
@Composable
fun ReportSelectionDialog(
    channelName: String,
    remainingReports: Int,
    onReportSelected: (ReportType) -> Unit,
    onDismiss: () -> Unit,
    isSubmitting: Boolean
) {
    // The confirm slot is left empty because choosing a type is the confirming action.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Report a Problem") },
        text = {
            Column {
                Text(channelName, fontWeight = FontWeight.Bold)
                Text("$remainingReports reports left this hour")
                if (isSubmitting) {
                    CircularProgressIndicator()
                } else {
                    ReportType.entries.forEach { type ->
                        TextButton(onClick = { onReportSelected(type) }) { Text(type.label) }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
