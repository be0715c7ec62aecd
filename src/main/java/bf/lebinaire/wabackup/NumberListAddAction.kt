/*
 * Builds the add handler: it normalizes the typed number and closes the add field in every case.
 */
package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState

/**
 * Results shorter than six characters are dropped, and distinct keeps a number that is already
 * listed only once.
 */
fun numberListAddAction(
  input: MutableState<String>,
  numbers: List<String>,
  onChange: (List<String>) -> Unit,
  adding: MutableState<Boolean>,
) = {
  val n = normNumber(input.value)
  if (n.length >= 6) onChange((numbers + n).distinct())
  adding.value = false
}
