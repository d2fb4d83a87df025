/*
 * Wraps Material3's OutlinedTextField as the app's shared text input. Value, callbacks, keyboard
 * settings and visual transformation pass straight through; the wrapper only adds a text label and
 * an optional monospace style.
 */
package com.velnotix.wms.ui.components

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Text field of the app: an outlined field with a label; isMono sets a monospace font for codes.
 */
@Composable
fun BISTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    isMono: Boolean = false,
) {
    // The field keeps no text state of its own. The caller owns value and must write the new text
    // back through onValueChange, or typing shows no change. The monospace style is a copy of the
    // ambient LocalTextStyle, so theme size and colour are kept.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier,
        singleLine = singleLine,
        enabled = enabled,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        textStyle = LocalTextStyle.current.let { if (isMono) it.copy(fontFamily = FontFamily.Monospace) else it },
    )
}
