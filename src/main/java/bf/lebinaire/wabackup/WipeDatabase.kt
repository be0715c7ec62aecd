package bf.lebinaire.wabackup

import androidx.fragment.app.FragmentActivity

// wipes the local database
suspend fun wipeDatabase(ctx: FragmentActivity) {
    // Does not switch dispatcher itself; the caller's coroutine context decides the thread.
    Db.get(ctx).wipe(ctx)
}
