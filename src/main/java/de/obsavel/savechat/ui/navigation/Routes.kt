/*
 * Defines the route patterns registered for each screen, plus builder functions that fill their
 * placeholders. Each builder's output matches its pattern. Overview URI-encodes the title so that
 * spaces or slashes stay in one path segment. Gallery fills a missing argument with "none", so the
 * {arg} segment is never empty.
 */
package de.obsavel.savechat.ui.navigation

import android.net.Uri

/** Bildschirm-Routen. */
object Routes {
    const val SPLASH = "splash"
    const val WELCOME = "welcome"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val HOME = "home"

    const val SHARE = "share"
    const val CHAT = "chat/{conversationId}?m={messageId}"
    const val CONTACT = "contact/{userId}"
    const val STARRED = "starred"
    const val OVERVIEW = "overview/{conversationId}/{title}"
    const val GALLERY = "gallery/{mode}/{arg}"
    const val VIEWER = "viewer/{conversationId}/{messageId}"
    const val SEARCH = "search"
    const val PROFILE = "profile"
    const val NEW_GROUP = "newgroup"
    const val GROUP_INFO = "group/{conversationId}"
    /** Beitritt über einen Token. */
    const val JOIN = "join/{token}"

    /**
     * chat("a") gives chat/a and chat("a", "b") gives chat/a?m=b, and both match CHAT.
     */
    fun chat(id: String, messageId: String? = null): String =
        if (messageId == null) "chat/$id" else "chat/$id?m=$messageId"

    fun contact(userId: String) = "contact/$userId"
    fun overview(conversationId: String, title: String) =
        "overview/$conversationId/${Uri.encode(title)}"

    fun viewer(conversationId: String, messageId: String) = "viewer/$conversationId/$messageId"
    fun groupInfo(id: String) = "group/$id"
    fun join(token: String) = "join/$token"
    /** Galerie im Schrägstrich-Format; ohne Argument wird „none" verwendet. */
    fun gallery(mode: String, arg: String = "none") = "gallery/$mode/$arg"
}
