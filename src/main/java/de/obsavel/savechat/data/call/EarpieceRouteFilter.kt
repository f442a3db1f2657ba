/*
 * Suspend predicate that is true only when an active, non-video call is routed to the earpiece.
 */
package de.obsavel.savechat.data.call

internal object EarpieceRouteFilter : suspend (CallState, AudioRoute) -> Boolean {
    override suspend fun invoke(state: CallState, route: AudioRoute): Boolean =
        state is CallState.Active && !state.video && route == AudioRoute.EARPIECE
}
