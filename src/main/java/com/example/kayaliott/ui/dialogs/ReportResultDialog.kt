/*
 * Tapping OK and dismissing the dialog any other way both call onDismiss, so the caller closes it
 * in one place.
 */
package com.example.kayaliott.ui.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** Tells how a report ended: [icon] is an emoji, [iconColor] colours the title. */
@Composable
fun ReportResultDialog(title: String, message: String, icon: String, iconColor: Color, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Text(icon, fontSize = 36.sp) },
        title = { Text(title, color = iconColor) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } }
    )
}
