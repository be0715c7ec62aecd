package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState

// Écran de compte (onboarding) : sélectionne l'onglet « je crée un compte »
// et efface le message d'erreur.
class OnboardingCreateTabReset(
    private val tab: MutableState<Int>,
    private val err: MutableState<String>
) : () -> Unit {

    /**
     * Clearing err on a tab switch keeps the other tab's failure from showing here.
     */
    override fun invoke() {
        tab.value = 0
        err.value = ""
    }
}
