package id.aldetec.app

/**
 * Private at top level, so only this file can use it. createdAt stays an unparsed String.
 */
private data class AppAnnouncement(
    val id: String,
    val title: String,
    val body: String,
    val type: String,
    val createdAt: String,
    val isRead: Boolean
)
