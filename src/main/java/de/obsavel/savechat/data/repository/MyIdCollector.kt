package de.obsavel.savechat.data.repository

import kotlinx.coroutines.flow.FlowCollector

private class MyIdCollector(private val repository: ChatRepository) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each emitted id replaces the previous one; the last value wins.
        repository._myId.value = value
    }
}
