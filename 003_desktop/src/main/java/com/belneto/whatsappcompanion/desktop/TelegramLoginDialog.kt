/*
 * Shows one dialog for every Telegram sign-in step, driven by fields of DesktopChatState. The
 * current step sets the label, the masking and which submit callback runs. The typed value resets
 * whenever the step changes. While the state reports busy, the field, both buttons and outside
 * dismissal are all disabled, and any error from the state appears under the field.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Telegram sign-in for one account, step by step: phone number, then the code Telegram sends,
 * then the account password when it has one. Shown while a Telegram login is open.
 */
@Composable
internal fun TelegramLoginDialog(
    state: DesktopChatState,
    onPhoneSubmit: (String) -> Unit,
    onCodeSubmit: (String) -> Unit,
    onPasswordSubmit: (String) -> Unit,
) {
    // Nothing is drawn until a login session id exists.
    if (state.telegramLoginSessionId == null) return
    val step = state.telegramLoginStep
    // Keyed by step, so after a phone number is sent and the step becomes Code, the field starts
    // empty.
    var value by remember(step) { mutableStateOf("") }
    // Outside clicks are ignored while busy, so a running request cannot be left without its
    // dialog.
    AlertDialog(
        onDismissRequest = { if (!state.telegramLoginBusy) state.dismissTelegramLogin() },
        title = { Text("Telegram") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    label = {
                        Text(
                            when (step) {
                                // Any step that is not Code or Password is treated as the phone
                                // step.
                                TelegramLoginStep.Code -> "Code"
                                TelegramLoginStep.Password -> "Password"
                                else -> "Phone number"
                            },
                        )
                    },
                    singleLine = true,
                    enabled = !state.telegramLoginBusy,
                    visualTransformation = if (step == TelegramLoginStep.Password) {
                        // Masks the password and leaves the phone number and code readable.
                        PasswordVisualTransformation()
                    } else {
                        androidx.compose.ui.text.input.VisualTransformation.None
                    },
                )
                // A null error shows nothing.
                state.telegramLoginError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    when (step) {
                        // The code and phone number are trimmed, but the password goes to
                        // onPasswordSubmit exactly as typed, including any edge spaces.
                        TelegramLoginStep.Code -> onCodeSubmit(value.trim())
                        TelegramLoginStep.Password -> onPasswordSubmit(value)
                        else -> onPhoneSubmit(value.trim())
                    }
                },
                enabled = !state.telegramLoginBusy && value.isNotBlank(),
            ) { Text("Continue") }
        },
        dismissButton = {
            TextButton(onClick = { state.dismissTelegramLogin() }, enabled = !state.telegramLoginBusy) { Text("Cancel") }
        },
    )
}
