/*
 * Keeps PIN input to its first six digits, dropping other characters: "12a3456789" becomes
 * "123456".
 */
package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState

internal class PinDigitsFilterAction(
    private val pin: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        pin.value = it.filter { c -> c.isDigit() }.take(6)
    }
}
