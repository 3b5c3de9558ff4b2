/*
 * Builds the customer portal screen from one JSON object. It clears the given LinearLayout and
 * appends eight sections in a fixed order: summary, invoices, quotes, orders, the new quote form,
 * receipts, messages and preferences. Each section reads its own key with opt* lookups, so missing
 * keys fall back to empty objects or arrays, empty strings, zero or the stated defaults. Cards,
 * headings and inputs all come from the private helpers at the bottom, which size everything
 * through dp. Buttons read their inputs only when clicked and hand the values to PortalCallbacks;
 * nothing here stores or changes data.
 */
package com.meldavia.shop

import android.content.Context
import android.graphics.Color
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Holds no state besides context and callbacks, so render can be called again with fresh data to
 * rebuild the whole screen.
 */
class PortalRenderer(private val context: Context, private val callbacks: PortalCallbacks) {

    fun render(root: LinearLayout, data: JSONObject) {
        // This must run first, or a second render would stack a full copy of the screen below the
        // old one.
        root.removeAllViews()

        // optJSONObject gives null for a missing or non-object value. The empty JSONObject lets
        // every later optString and optBoolean fall back to its default instead of failing.
        val customer = data.optJSONObject("customer") ?: JSONObject()
        val settings = data.optJSONObject("settings") ?: JSONObject()

        // 1. Customer Summary & Storefront Banner
        renderSummaryCard(root, customer, settings, data)

        // 2. Invoices & Deposits
        val invoices = data.optJSONArray("invoices") ?: JSONArray()
        renderInvoicesSection(root, invoices)

        // 3. Custom Quotes
        val quotes = data.optJSONArray("quotes") ?: JSONArray()
        renderQuotesSection(root, quotes)

        // 4. Online Store Orders
        val orders = data.optJSONArray("orders") ?: JSONArray()
        renderOrdersSection(root, orders)

        // 5. Submit New Quote Request
        renderNewQuoteCard(root)

        // 6. Payment Receipts
        val receipts = data.optJSONArray("receipts") ?: JSONArray()
        renderReceiptsSection(root, receipts)

        // 7. Shop Messages
        val messages = data.optJSONArray("messages") ?: JSONArray()
        renderMessagesSection(root, messages)

        // 8. Profile & Notifications Preferences
        renderPreferencesCard(root, customer)
    }

    /**
     * Takes the whole data object so it can count quotes and orders. These counts use the raw
     * array length, so non-object entries are counted here even though the quote and order
     * sections skip them.
     */
    private fun renderSummaryCard(root: LinearLayout, customer: JSONObject, settings: JSONObject, data: JSONObject) {
        val card = makeCard()
        card.addView(makeTitle(customer.optString("name", "Customer Portal")))
        val welcome = settings.optString("welcome")
        // The welcome line is optional: an absent or empty value adds no view.
        if (welcome.isNotEmpty()) card.addView(makeSubtext(welcome))
        
        card.addView(makeSubtext(
            "Quotes: ${data.optJSONArray("quotes")?.length() ?: 0} · " +
            "Orders: ${data.optJSONArray("orders")?.length() ?: 0} · " +
            "Deposit terms: ${customer.optString("deposit_label", "Standard")}"
        ))

        val storefrontBtn = makeButton("Browse Online Parts & Fabrication Store", "#c45c26")
        storefrontBtn.setOnClickListener { callbacks.onOpenStorefront() }
        card.addView(storefrontBtn)

        root.addView(card)
    }

    private fun renderInvoicesSection(root: LinearLayout, invoices: JSONArray) {
        root.addView(makeSectionHeading("Invoices & Required Deposits"))
        // An empty array gets a placeholder card and an early return. Non-object entries are
        // skipped by continue, so an array holding only non-objects shows just the heading.
        if (invoices.length() == 0) {
            root.addView(makeEmptyCard("No invoices on file yet."))
            return
        }
        for (i in 0 until invoices.length()) {
            val inv = invoices.optJSONObject(i) ?: continue
            root.addView(buildInvoiceCard(inv))
        }
    }

    private fun buildInvoiceCard(inv: JSONObject): LinearLayout {
        val card = makeCard()
        val num = inv.optString("number")
        val status = inv.optString("status")
        // optInt gives 0 for a missing key, so a missing total shows as $0.00. A value of 12550
        // shows as $125.50.
        val total = cents(inv.optInt("total_cents"))
        val balance = cents(inv.optInt("balance_cents"))
        
        card.addView(makeTitle("$num · $status"))
        card.addView(makeSubtext("Total $total · Balance $balance · Due ${inv.optString("due_on")}"))
        
        // The deposit note always comes before the pay box. The pay box appears only when can_pay
        // is explicitly true.
        appendDepositNote(card, inv)
        if (inv.optBoolean("can_pay", false)) {
            appendInvoicePayBox(card, num, inv.optInt("suggested_pay_cents"))
        }
        
        return card
    }

    private fun appendDepositNote(card: LinearLayout, inv: JSONObject) {
        val depDue = inv.optInt("deposit_due_cents")
        // Only a positive amount adds the highlight; zero, negative or missing adds nothing.
        if (depDue > 0) {
            card.addView(makeHighlight("Required deposit due now: ${cents(depDue)}"))
        }
    }

    private fun appendInvoicePayBox(card: LinearLayout, number: String, suggestedCents: Int) {
        // Prefills dollars from cents, so 4999 becomes "49.99" and a missing value becomes "0.00".
        // Locale.US keeps a period as the decimal separator whatever the device locale is, which
        // matches the decimal input type set below.
        val amountStr = String.format(Locale.US, "%.2f", suggestedCents / 100.0)
        val amountEdit = makeInput("Amount (USD)", amountStr)
        amountEdit.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        
        val payBtn = makeButton("Pay Invoice / Deposit", "#c45c26")
        // The amount is read when the button is clicked, so any edits made after render are what
        // get sent. The trimmed text is passed as typed and is not converted back to cents here.
        payBtn.setOnClickListener {
            val amount = amountEdit.text.toString().trim()
            callbacks.onPayInvoice(number, amount)
        }
        card.addView(amountEdit)
        card.addView(payBtn)
    }

    private fun renderQuotesSection(root: LinearLayout, quotes: JSONArray) {
        root.addView(makeSectionHeading("Custom Welding Quotes"))
        if (quotes.length() == 0) {
            root.addView(makeEmptyCard("No quotes yet. Submit a quote request below."))
            return
        }
        for (i in 0 until quotes.length()) {
            val q = quotes.optJSONObject(i) ?: continue
            root.addView(buildQuoteCard(q))
        }
    }

    private fun buildQuoteCard(q: JSONObject): LinearLayout {
        val card = makeCard()
        val qNumber = q.optString("number")
        val revision = q.optInt("revision")
        val status = q.optString("status")
        
        // Shows number, revision and status on one line; a missing revision shows as 0.
        card.addView(makeTitle("$qNumber rev $revision · $status"))
        card.addView(makeSubtext("Total ${cents(q.optInt("total_cents"))} · Required deposit ${cents(q.optInt("deposit_cents"))}"))
        card.addView(makeSubtext(q.optString("notes")))

        val lines = q.optJSONArray("lines") ?: JSONArray()
        appendQuoteLines(card, lines)

        if (q.optBoolean("can_request_change", false)) {
            // The change form is keyed by the numeric id, not the displayed number. A missing id
            // passes 0.
            appendQuoteChangeForm(card, q.optInt("id"))
        }
        return card
    }

    private fun appendQuoteLines(card: LinearLayout, lines: JSONArray) {
        for (j in 0 until lines.length()) {
            val ln = lines.optJSONObject(j) ?: continue
            // For example, description "Hitch", qty_label "2 hrs" and 15000 cents give "• Hitch (2
            // hrs) — $150.00".
            val line = "• ${ln.optString("description")} (${ln.optString("qty_label")}) — ${cents(ln.optInt("amount_cents"))}"
            card.addView(makeSubtext(line))
        }
    }

    private fun appendQuoteChangeForm(card: LinearLayout, quoteId: Int) {
        val changeIn = makeInput("Ask for a change on this quote…", "")
        val changeBtn = makeButton("Send Change Request", "#1a1c1e")
        changeBtn.setOnClickListener {
            val msg = changeIn.text.toString().trim()
            // Blank or whitespace-only text shows a toast and returns before the callback. The
            // field is not cleared after sending; it keeps its text until the next render.
            if (msg.isEmpty()) {
                toast("Enter the change you want.")
                return@setOnClickListener
            }
            callbacks.onRequestQuoteChange(quoteId, msg)
        }
        card.addView(changeIn)
        card.addView(changeBtn)
    }

    private fun renderOrdersSection(root: LinearLayout, orders: JSONArray) {
        root.addView(makeSectionHeading("Storefront Orders & Tracking"))
        if (orders.length() == 0) {
            root.addView(makeEmptyCard("No online storefront orders yet."))
            return
        }
        for (i in 0 until orders.length()) {
            val o = orders.optJSONObject(i) ?: continue
            root.addView(buildOrderCard(o))
        }
    }

    private fun buildOrderCard(o: JSONObject): LinearLayout {
        val card = makeCard()
        val num = o.optString("number")
        val status = o.optString("status")
        val pay = o.optString("payment_status")
        // A missing or empty tracking number shows "Shop processing".
        val track = o.optString("tracking_number").ifEmpty { "Shop processing" }
        
        card.addView(makeTitle("$num · $status ($pay)"))
        card.addView(makeSubtext("${o.optString("fulfillment")} · Total ${cents(o.optInt("total_cents"))} · Tracking: $track"))
        return card
    }

    /**
     * Built whatever the data holds, so the quote request form is always on screen.
     */
    private fun renderNewQuoteCard(root: LinearLayout) {
        root.addView(makeSectionHeading("Request a New Quote"))
        val card = makeCard()
        val details = makeInput("Describe welding, trailer repair, or custom fabrication needed…", "")
        
        val textUpdatesCb = CheckBox(context)
        textUpdatesCb.text = "Text me updates about this quote"
        
        val submitBtn = makeButton("Submit Quote Request", "#c45c26")
        submitBtn.setOnClickListener {
            val txt = details.text.toString().trim()
            if (txt.isEmpty()) {
                toast("Describe your project first.")
                return@setOnClickListener
            }
            // The checkbox state is read at click time, so it reflects the box as the user left
            // it.
            callbacks.onSubmitQuoteRequest(txt, textUpdatesCb.isChecked)
        }
        
        card.addView(details)
        card.addView(textUpdatesCb)
        card.addView(submitBtn)
        root.addView(card)
    }

    private fun renderReceiptsSection(root: LinearLayout, receipts: JSONArray) {
        root.addView(makeSectionHeading("Payment Receipts"))
        if (receipts.length() == 0) {
            root.addView(makeEmptyCard("No payment receipts yet."))
            return
        }
        // All receipts share one card with one row each, unlike invoices, quotes and messages,
        // which get a card per entry.
        val card = makeCard()
        for (i in 0 until receipts.length()) {
            val r = receipts.optJSONObject(i) ?: continue
            // For example, 2500 cents paid by card against invoice INV-7 appears as "<number> ·
            // $25.00 · card (INV-7)".
            card.addView(makeSubtext("${r.optString("number")} · ${cents(r.optInt("amount_cents"))} · ${r.optString("method")} (${r.optString("invoice_number")})"))
        }
        root.addView(card)
    }

    private fun renderMessagesSection(root: LinearLayout, messages: JSONArray) {
        root.addView(makeSectionHeading("Shop Messages"))
        if (messages.length() == 0) {
            root.addView(makeEmptyCard("No messages from the shop yet."))
            return
        }
        for (i in 0 until messages.length()) {
            val m = messages.optJSONObject(i) ?: continue
            // Each message gets its own card with the subject as its title.
            val card = makeCard()
            card.addView(makeTitle(m.optString("subject")))
            card.addView(makeSubtext(m.optString("body")))
            root.addView(card)
        }
    }

    private fun renderPreferencesCard(root: LinearLayout, customer: JSONObject) {
        root.addView(makeSectionHeading("Profile & Notification Preferences"))
        val card = makeCard()
        val nameIn = makeInput("Name", customer.optString("name"))
        val phoneIn = makeInput("Phone", customer.optString("phone"))
        val addrIn = makeInput("Address", customer.optString("address"))
        
        val emailBillsCb = CheckBox(context)
        emailBillsCb.text = "Email invoices, quotes & receipts"
        // When the key is missing, bill emails default to on, while news and SMS (below) default
        // to off.
        emailBillsCb.isChecked = customer.optBoolean("email_bills", true)
        
        val emailNewsCb = CheckBox(context)
        emailNewsCb.text = "Email shop news"
        emailNewsCb.isChecked = customer.optBoolean("email_news", false)
        
        val smsOkCb = CheckBox(context)
        smsOkCb.text = "Text messages about jobs & bills"
        smsOkCb.isChecked = customer.optBoolean("sms_ok", false)
        
        val saveBtn = makeButton("Save Profile & Preferences", "#1a1c1e")
        saveBtn.setOnClickListener {
            // Sends all six values on every save, including unchanged ones; text fields are
            // trimmed and checkboxes are read at click time.
            callbacks.onSavePreferences(
                nameIn.text.toString().trim(),
                phoneIn.text.toString().trim(),
                addrIn.text.toString().trim(),
                emailBillsCb.isChecked,
                emailNewsCb.isChecked,
                smsOkCb.isChecked
            )
        }
        
        card.addView(nameIn)
        card.addView(phoneIn)
        card.addView(addrIn)
        card.addView(emailBillsCb)
        card.addView(emailNewsCb)
        card.addView(smsOkCb)
        card.addView(saveBtn)
        root.addView(card)
    }

    // ── UI Helpers ──────────────────────────────────────────────────

    private fun makeCard(): LinearLayout {
        // Each card is a white vertical stack at full width. The 10dp bottom margin is the only
        // gap between stacked cards.
        val c = LinearLayout(context)
        c.orientation = LinearLayout.VERTICAL
        c.setBackgroundColor(Color.WHITE)
        c.setPadding(dp(14), dp(12), dp(14), dp(12))
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.bottomMargin = dp(10)
        c.layoutParams = lp
        return c
    }

    private fun makeEmptyCard(text: String): LinearLayout {
        val card = makeCard()
        card.addView(makeSubtext(text))
        return card
    }

    /**
     * Section headings carry top and bottom padding, while titles inside cards have none.
     */
    private fun makeSectionHeading(text: String) = TextView(context).apply {
        this.text = text
        textSize = 16f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(Color.parseColor("#1a1c1e"))
        setPadding(0, dp(8), 0, dp(4))
    }

    private fun makeTitle(text: String) = TextView(context).apply {
        this.text = text
        textSize = 15f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(Color.parseColor("#1a1c1e"))
    }

    private fun makeSubtext(text: String) = TextView(context).apply {
        this.text = text
        textSize = 13f
        setTextColor(Color.parseColor("#5c646c"))
        setPadding(0, dp(3), 0, dp(2))
    }

    private fun makeHighlight(text: String) = TextView(context).apply {
        this.text = text
        textSize = 13f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(Color.parseColor("#c45c26"))
        setPadding(0, dp(4), 0, dp(4))
    }

    /**
     * The initial text is the value itself, not just a hint, so it is what gets read back if the
     * user does not edit it.
     */
    private fun makeInput(hintText: String, initial: String) = EditText(context).apply {
        hint = hintText
        setText(initial)
        textSize = 14f
    }

    /**
     * hexColor must be a string that Color.parseColor accepts. isAllCaps is false so labels keep
     * their case, and the 6dp top margin separates the button from the input above it.
     */
    private fun makeButton(label: String, hexColor: String) = Button(context).apply {
        text = label
        isAllCaps = false
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.parseColor(hexColor))
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.topMargin = dp(6)
        layoutParams = lp
    }

    /**
     * Divides as a double, so 1999 gives "$19.99" and -100 gives "$-1.00".
     */
    private fun cents(c: Int): String = String.format(Locale.US, "$%.2f", c / 100.0)
    private fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    /**
     * Multiplies by screen density and truncates toward zero; at density 2.75, dp(14) = 38.5,
     * which becomes 38.
     */
    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()
}
