package de.obsavel.savechat.ui.navigation

/** Navigations-Reiter. Die Reihenfolge in [DEFAULT] entspricht der Deklarations-Reihenfolge. */
enum class Tab(val label: String) {
    CHATS("Chats"),
    CALLS("Anrufe"),
    CONTACTS("Kontakte"),
    CALENDAR("Kalender"),
    BACKUP("Backup"),
    SETTINGS("Einstellungen");

    companion object {
        /** Die sechs Standard-Reiter. */
        val DEFAULT = listOf(CHATS, CALLS, CONTACTS, CALENDAR, BACKUP, SETTINGS)

        /** Fest, nicht editierbar – bleiben immer sichtbar. */
        val FIXED = setOf(CHATS, SETTINGS)

        /**
         * Effektive Reiter-Liste aus der gespeicherten Reihen-Liste (Namen) bestimmen.
         * Chats steht immer ganz links, Einstellungen ganz rechts; unbekannte Namen werden
         * übergangen, ohne gespeicherte Liste gilt [DEFAULT]. Backup erscheint nur, wenn
         * [backupEnabled] true ist.
         */
        fun resolve(saved: List<String>?, backupEnabled: Boolean): List<Tab> {
            // A null list falls back to DEFAULT, but an empty saved list leaves only Chats and
            // Settings. Tabs missing from the saved list stay hidden.
            val orderList = saved
                ?.mapNotNull { name -> values().find { it.name == name } }
                ?: DEFAULT
            // Drops Chats and Settings wherever they were saved, so they can only sit at the ends.
            val middle = orderList.filter { it != CHATS && it != SETTINGS }
            // distinct keeps the first of duplicate names. For example,
            // ["BACKUP","X","CALLS","BACKUP"] with Backup off gives [CHATS, CALLS, SETTINGS].
            return (listOf(CHATS) + middle + listOf(SETTINGS))
                .distinct()
                .filter { tab -> tab != BACKUP || backupEnabled }
        }
    }
}
