/*
 * Defines the five actions the portal screen reports back: opening the storefront, paying an
 * invoice, quote changes, new quote requests and saved preferences.
 */
package com.meldavia.shop

/**
 * Callbacks from the portal renderer.
 */
interface PortalCallbacks {
    fun onOpenStorefront()
    fun onPayInvoice(invoiceNumber: String, amountDollars: String)
    fun onRequestQuoteChange(quoteId: Int, message: String)
    fun onSavePreferences(name: String, phone: String, address: String, bills: Boolean, news: Boolean, sms: Boolean)
    fun onSubmitQuoteRequest(details: String, smsOptIn: Boolean)
}
