/*
 * Builds a handler that only hides the add field by setting adding to false.
 */
package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState

fun numberListCloseAction(adding: MutableState<Boolean>) = { adding.value = false }
