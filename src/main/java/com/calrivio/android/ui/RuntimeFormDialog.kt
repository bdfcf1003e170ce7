package com.calrivio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrivio.android.model.RuntimeFormKind
import com.calrivio.android.model.RuntimeSnapshot

/**
 * The form of the open create action, drawn over every other layer; its fields are sent under
 * their own names.
 */
@Composable
internal fun RuntimeFormDialog(snapshot: RuntimeSnapshot, onClose: () -> Unit, onSubmit: (Map<String, String>) -> Unit) {
    val form = snapshot.formState ?: return
    val fields = when (form.kind) {
        RuntimeFormKind.CREATE_CONVERSATION -> listOf("title")
        RuntimeFormKind.CREATE_COMMUNITY -> listOf("name", "description")
        RuntimeFormKind.START_THREAD -> listOf("title", "body")
        RuntimeFormKind.CREATE_CALENDAR -> listOf("name", "timezone")
    }
    val values = remember(form.action) { mutableStateMapOf<String, String>() }
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xB3000000)).safeDrawingPadding().padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        RuntimeCard {
            Text(form.title, color = PrimaryText, fontSize = 15.sp)
            fields.forEach { field ->
                OutlinedTextField(
                    value = values[field].orEmpty(),
                    onValueChange = { values[field] = it },
                    label = { Text(field.replaceFirstChar { it.titlecase() }) },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = PrimaryText,
                        unfocusedTextColor = PrimaryText,
                        focusedLabelColor = PanelTint,
                        unfocusedLabelColor = SecondaryText
                    )
                )
            }
            form.error?.let { Text(it, color = PanelTint, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                RuntimeButton("Submit", enabled = !form.isSubmitting) { onSubmit(fields.associateWith { values[it].orEmpty() }) }
                RuntimeButton("Cancel", onClick = onClose)
            }
        }
    }
}
