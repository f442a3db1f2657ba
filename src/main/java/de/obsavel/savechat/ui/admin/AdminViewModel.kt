package de.obsavel.savechat.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Report
import de.obsavel.savechat.data.remote.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {

    private val api: ApiClient = ServiceLocator.api

    // Nur im Speicher gehalten und bei lock() geleert.
    private var password: String = ""

    private val _unlocked = MutableStateFlow(false)
    val unlocked: StateFlow<Boolean> = _unlocked.asStateFlow()

    private val _reports = MutableStateFlow<List<Report>>(emptyList())
    val reports: StateFlow<List<Report>> = _reports.asStateFlow()

    private val _openCount = MutableStateFlow(0)
    val openCount: StateFlow<Int> = _openCount.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _showHandled = MutableStateFlow(false)
    val showHandled: StateFlow<Boolean> = _showHandled.asStateFlow()

    fun toggleShowHandled() {
        _showHandled.value = !_showHandled.value
    }

    fun clearError() {
        _error.value = null
    }

    fun unlock(input: String) {
        viewModelScope.launch {
            _loading.value = true
            // The password is stored only after the server accepts it; a failed attempt leaves the
            // unlock state and any earlier password unchanged.
            runCatching { api.adminReports(input) }
                .onSuccess { response ->
                    password = input
                    _unlocked.value = true
                    _reports.value = response.reports
                    _openCount.value = response.openCount
                    _error.value = null
                }
                .onFailure { _error.value = "Falsches Passwort oder Server nicht erreichbar." }
            // Runs on success and failure alike, because runCatching swallows the exception.
            _loading.value = false
        }
    }

    fun refresh() {
        // While locked, no request is sent with the cleared password.
        if (!_unlocked.value) return
        viewModelScope.launch {
            _loading.value = true
            runCatching { api.adminReports(password) }
                .onSuccess { response ->
                    _reports.value = response.reports
                    _openCount.value = response.openCount
                }
                .onFailure { _error.value = "Konnte nicht aktualisiert werden." }
            _loading.value = false
        }
    }

    fun setHandled(report: Report, handled: Boolean) {
        // The list changes at once, before the server confirms the change.
        _reports.value = _reports.value.map {
            if (it.id == report.id) it.copy(handled = handled) else it
        }
        // Counted from the local list, e.g. three reports with one handled gives 2.
        _openCount.value = _reports.value.count { !it.handled }
        viewModelScope.launch {
            runCatching { api.setReportHandled(password, report.id, handled) }
                .onFailure {
                    _error.value = "Änderung nicht gespeichert."
                    // Reloads the server's state to undo the local change; this does nothing if
                    // locked meanwhile.
                    refresh()
                }
        }
    }

    fun lock() {
        password = ""
        _unlocked.value = false
        _reports.value = emptyList()
    }
}
