/*
 * Shows the pay button's caption, the USSD code preceded by the word Composer.
 */
package bf.lebinaire.wabackup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.PayScreenButtonLabel(
    ussd: String
) { Text("Composer $ussd") }
