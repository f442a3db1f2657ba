/*
 * Lists four session states as plain enum constants without extra data.
 */
package de.obsavel.savechat.data.repository

enum class SessionState {
    VALID,
    OFFLINE,
    EXPIRED,
    LOGGED_OUT,
}
