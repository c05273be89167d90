/*
 * PLAIN STAND-IN for the payment wallet's ledger behind invoice verification, not a real payment
 * service. It answers unpaid, always: no operation number is known to it until code among the tests
 * records one with [StubBilling.markPaid]. Nothing else sets a payment.
 */
package com.example.stub

class StubBilling {

    private val payments = HashMap<String, Int>()
    private val used = HashSet<String>()

    /** Test-only: the wallet received [usdCents] under operation number [reference]. */
    @Synchronized
    fun markPaid(reference: String, usdCents: Int) {
        payments[reference.trim()] = usdCents
    }

    enum class Lookup { UNPAID, ALREADY_USED, AMOUNT_MISMATCH, PAID }

    /** Looks the operation number up for a payment of [usdCents]; a matching one is spent and cannot credit twice. */
    @Synchronized
    fun claim(reference: String, usdCents: Int): Lookup {
        val ref = reference.trim()
        if (ref in used) return Lookup.ALREADY_USED
        val cents = payments[ref] ?: return Lookup.UNPAID
        if (cents < usdCents) return Lookup.AMOUNT_MISMATCH
        used += ref
        return Lookup.PAID
    }
}
