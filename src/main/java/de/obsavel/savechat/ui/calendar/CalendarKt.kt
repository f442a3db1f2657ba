package de.obsavel.savechat.ui.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.ui.components.SaveChatTextField
import de.obsavel.savechat.ui.theme.SaveChatColors

// Body of the event editor dialog's scrollable column:
// the error line, the conversation picker, the title, all-day toggle, time buttons, location and note.
@Composable
private fun EventEditorDialog_lambda_244(fixedChatTitle: String?, errorText: androidx.compose.runtime.MutableState<String?>, colors: SaveChatColors, conversations: androidx.compose.runtime.State<List<Conversation>>, selectedConversationId: androidx.compose.runtime.MutableState<String?>, menuExpanded: androidx.compose.runtime.MutableState<Boolean>, titleText: androidx.compose.runtime.MutableState<String>, startPicker: androidx.compose.runtime.MutableState<Boolean>, startLabel: androidx.compose.runtime.MutableState<String>, allDay: androidx.compose.runtime.MutableState<Boolean>, showStartTime: androidx.compose.runtime.MutableState<Boolean>, startTimeLabel: androidx.compose.runtime.MutableState<String>, endTimeLabel: androidx.compose.runtime.MutableState<String>, locationText: androidx.compose.runtime.MutableState<String>, noteText: androidx.compose.runtime.MutableState<String>): Unit {
        // The height is capped at 520dp so that taller content scrolls inside the column. Without
        // the cap, the column would keep growing and push the dialog past the screen.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // The error line appears only while the error state holds a non-null value.
            val err = EventEditorDialog_lambda_175(errorText)
            if (err != null) {
                Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Kontakt
            if (fixedChatTitle == null) {
                // The Box is what the DropdownMenu positions itself against, so the menu opens at
                // the picker button rather than somewhere else in the column.
                Box {
                    // This is null when nothing is selected or when the selected id is not in the
                    // current list. firstOrNull means a stale id gives null rather than throwing.
                    val conversation = EventEditorDialog_lambda_135(conversations)
                        .firstOrNull { it.id == EventEditorDialog_lambda_138(selectedConversationId) }
                    OutlinedButton(
                        onClick = { EventEditorDialog_lambda_244_lambda_243_lambda_221_lambda_210_lambda_209(menuExpanded) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        EventEditorDialog_lambda_244_lambda_243_lambda_221_lambda_211(conversation, colors, this)
                    }
                    // The menu's visibility and its dismiss handler both go through the same
                    // menuExpanded state as the button's onClick.
                    DropdownMenu(
                        expanded = EventEditorDialog_lambda_169(menuExpanded),
                        onDismissRequest = { EventEditorDialog_lambda_244_lambda_243_lambda_221_lambda_213_lambda_212(menuExpanded) },
                        containerColor = colors.surfaceElevated,
                    ) {
                        // The menu content gets both selectedConversationId and menuExpanded, so a
                        // pick can update the selection and the menu's open state together.
                        EventEditorDialog_lambda_244_lambda_243_lambda_221_lambda_220(conversations, colors, selectedConversationId, menuExpanded, this)
                    }
                }
            }

            // Titel
            SaveChatTextField(
                value = EventEditorDialog_lambda_141(titleText),
                onValueChange = { EventEditorDialog_lambda_244_lambda_243_lambda_223_lambda_222(titleText, it) },
                label = "Was?",
                placeholder = "z. B. Grillen bei Ben",
            )

            // Datum
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // With weight(1f) as the only child, the date button fills the row.
                OutlinedButton(
                    onClick = { EventEditorDialog_lambda_244_lambda_243_lambda_227_lambda_225_lambda_224(startPicker) },
                    modifier = Modifier.weight(1f),
                ) {
                    EventEditorDialog_lambda_244_lambda_243_lambda_227_lambda_226(colors, startLabel, this)
                }
            }

            // Ganztägig-Toggle
            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = EventEditorDialog_lambda_160(allDay),
                    onCheckedChange = { EventEditorDialog_lambda_244_lambda_243_lambda_230_lambda_229_lambda_228(allDay, it) },
                    colors = CheckboxDefaults.colors(checkedColor = colors.accent),
                )
                // This label has no click handler, so only the checkbox itself toggles all-day.
                Text("Ganztägig", color = colors.textPrimary)
            }

            // This reads the same allDay state as the checkbox, so the time row hides and shows on
            // the next recomposition after a toggle.
            if (!EventEditorDialog_lambda_160(allDay)) {
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each time button has weight(1f), so the two split the row evenly.
                    OutlinedButton(
                        onClick = { EventEditorDialog_lambda_244_lambda_243_lambda_238_lambda_232_lambda_231(showStartTime) },
                        modifier = Modifier.weight(1f),
                    ) {
                        EventEditorDialog_lambda_244_lambda_243_lambda_238_lambda_233(colors, startTimeLabel, this)
                    }
                    OutlinedButton(
                        onClick = { EventEditorDialog_lambda_244_lambda_243_lambda_238_lambda_235_lambda_234(showStartTime) },
                        modifier = Modifier.weight(1f),
                    ) {
                        EventEditorDialog_lambda_244_lambda_243_lambda_238_lambda_237(colors, endTimeLabel, this)
                    }
                }
            }

            // Ort
            SaveChatTextField(
                value = EventEditorDialog_lambda_144(locationText),
                onValueChange = { EventEditorDialog_lambda_244_lambda_243_lambda_240_lambda_239(locationText, it) },
                label = "Wo? (optional)",
            )
            // Notiz
            SaveChatTextField(
                value = EventEditorDialog_lambda_147(noteText),
                onValueChange = { EventEditorDialog_lambda_244_lambda_243_lambda_242_lambda_241(noteText, it) },
                label = "Notiz (optional)",
                singleLine = false,
            )
        }
}
