/*
 * Wraps an upstream frame flow so each collector sees only "points" frames; every collect call
 * starts its own upstream collection through PointsFilterCollector.
 */
package de.obsavel.savechat.ui.chats

import de.obsavel.savechat.data.model.SocketFrame
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PointsFilterFlow(private val upstream: Flow<SocketFrame>) : Flow<SocketFrame> {
    override
    suspend fun collect(collector: FlowCollector<SocketFrame>) =
        upstream.collect(PointsFilterCollector(collector))
}
