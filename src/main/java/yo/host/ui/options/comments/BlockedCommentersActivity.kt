/*
 * Shows the account names kept as a string set in the "comments" preferences and removes an
 * account when its row is tapped. onCreate picks the preference key from the intent's mode, then
 * reads and sorts the set into a mutable list that backs the adapter. Each tap removes the name
 * from that list, writes the rest back and refreshes the rows. key must be set before readAccounts
 * or writeAccounts runs.
 */
package yo.host.ui.options.comments

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import config.AppConfig
import o9.ExtraKeys

/**
 * The commenters' accounts the user blocked (or, in [ExtraKeys.bannedMode], those banned), kept in
 * the app's preferences; tapping an account lifts the block.
 */
class BlockedCommentersActivity : AppCompatActivity() {
    private lateinit var key: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing mode extra is null, so it opens the blocked list.
        val banned = intent.getStringExtra(ExtraKeys.mode) == ExtraKeys.bannedMode
        key = if (banned) "banned_commenters" else "blocked_commenters"
        title = AppConfig.localize(if (banned) "Banned accounts" else "Blocked accounts")
        val list = ListView(this)
        val empty = TextView(this)
        empty.text = AppConfig.localize("No accounts")
        list.emptyView = empty
        // The adapter shows this very list, so removing from it changes the rows.
        val accounts = readAccounts().sorted().toMutableList()
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, accounts)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            accounts.removeAt(position)
            // The remaining names replace the stored set as a whole.
            writeAccounts(accounts.toSet())
            adapter.notifyDataSetChanged()
        }
        // the empty view shows only in the window, beside the list
        val content = FrameLayout(this)
        content.addView(list)
        content.addView(empty)
        setContentView(content)
    }

    /**
     * A null from getStringSet becomes an empty set.
     */
    private fun readAccounts(): Set<String> = getSharedPreferences(PREFS, MODE_PRIVATE).getStringSet(key, emptySet()) ?: emptySet()

    private fun writeAccounts(accounts: Set<String>) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putStringSet(key, accounts).apply()
    }

    companion object {
        const val PREFS = "comments"
    }
}
