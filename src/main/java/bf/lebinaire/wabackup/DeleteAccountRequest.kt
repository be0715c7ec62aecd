package bf.lebinaire.wabackup

import androidx.fragment.app.FragmentActivity

// asks the server to delete the account
suspend fun deleteAccountRequest(ctx: FragmentActivity): Api.Res =
    Api.call(ctx, "DELETE", "/api/account")
