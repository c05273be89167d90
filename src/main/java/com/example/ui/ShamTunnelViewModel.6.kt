package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ShamTunnelViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(ShamTunnelUiState())

    /**
     * Resets invoice fields and the pending tap flag only; form visibility and deposit messages
     * are left as they are.
     */
    fun resetCurrentInvoice() {
        _uiState.update {
            it.copy(
                invoiceImage = null,
                invoiceLoading = false,
                invoiceError = null,
                invoiceAmountInput = "",
                manualDepositTapNextInvoice = false,
                topUpInputError = null
            )
        }
    }

    fun openManualDepositForm() {
        _uiState.update {
            it.copy(
                manualDepositMessage = null,
                manualDepositErrorMessage = null,
                invoiceError = null,
                isManualDepositFormVisible = true,
                manualDepositTapNextInvoice = false,
                topUpInputError = null
            )
        }
        // The form changes which checks apply to the top-up input.
        validateCurrentTopUpInput(true)
    }

    /**
     * Unlike opening, closing leaves invoiceError and manualDepositTapNextInvoice unchanged.
     */
    fun closeManualDepositForm() {
        _uiState.update {
            it.copy(
                manualDepositMessage = null,
                manualDepositErrorMessage = null,
                isManualDepositFormVisible = false,
                topUpInputError = null
            )
        }
        // Runs after the update, so any error it reports replaces the one cleared above instead of
        // being overwritten by it.
        validateCurrentTopUpInput(false)
    }

}
