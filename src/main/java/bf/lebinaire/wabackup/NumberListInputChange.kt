/*
 * Builds the text-field callback that writes each edited value into input.
 */
package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState

fun numberListInputChange(input: MutableState<String>) = { it: String -> input.value = it }
