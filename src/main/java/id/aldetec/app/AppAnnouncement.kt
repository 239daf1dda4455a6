package id.aldetec.app

/**
 * Internal, so visible across this module. createdAt stays an unparsed String.
 */
internal data class AppAnnouncement(
    val id: String,
    val title: String,
    val body: String,
    val type: String,
    val createdAt: String,
    val isRead: Boolean
)
