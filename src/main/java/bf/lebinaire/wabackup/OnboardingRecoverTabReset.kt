package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState

// Écran de compte (onboarding) : sélectionne l'onglet « j'ai déjà un compte »
// (récupération) et efface le message d'erreur.
class OnboardingRecoverTabReset(
    private val tab: MutableState<Int>,
    private val err: MutableState<String>
) : () -> Unit {

    /**
     * Any tab value other than 0 is sent to recovery by onboardingRegisterRequest.
     */
    override fun invoke() {
        tab.value = 1
        err.value = ""
    }
}
