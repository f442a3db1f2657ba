package de.obsavel.savechat.data.call

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each proximity value from the flow to manager.setProximity.
 */
internal class ProximityCollector(private val manager: CallManager) : FlowCollector<Boolean> {
    override suspend fun emit(proximity: Boolean) = manager.setProximity(proximity)
}
