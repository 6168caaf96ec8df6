/*
 * Connects a WebView page to Google Play Billing. JavaScript calls the @JavascriptInterface
 * methods to start a lifetime, monthly or annual purchase, read prices and status, or restore
 * purchases, and results go back by injecting a script that dispatches on an event name to
 * window.LicenseManager. initialize() must run first: it builds the BillingClient that the other
 * paths read and, once connected, starts a purchase restore and a fetch of all three product
 * details into the cached fields. Completed purchases arrive in onPurchasesUpdated and pass
 * through handlePurchase, which acknowledges them and sets isProfessional and purchaseType for the
 * query methods to return. All coroutines run on the main dispatcher in one supervisor scope that
 * destroy() cancels.
 */
package com.nortavia.app

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Google Play Billing bridge exposed to the WebView's JavaScript.
 *
 * Handles lifetime (non-consumable), monthly and annual subscription purchases,
 * acknowledgement, restore and price lookups; results are reported to
 * window.LicenseManager in the page.
 */
class GooglePlayBillingBridge(
    private val activity: Activity,
    private val webView: WebView
) : PurchasesUpdatedListener {

    /**
     * Product ids are matched against Purchase.products and used in the detail queries; the
     * lifetime id is queried as INAPP and the other two as SUBS.
     */
    companion object {
        private const val TAG = "GooglePlayBilling"

        // Product IDs must match Google Play Console setup
        private const val LIFETIME_PRODUCT_ID = "nortavia_professional_v1"
        private const val SUBSCRIPTION_PRODUCT_ID = "nortavia_professional_monthly"
        private const val ANNUAL_SUBSCRIPTION_PRODUCT_ID = "nortavia_annual_v1"
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings, and
     * Dispatchers.Main runs coroutine bodies on the main thread; the billing calls that suspend on
     * results are moved to IO with withContext.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Null until initialize() and again after destroy(); every use goes through ?. so calls made
     * outside that window do nothing or yield null.
     */
    private var billingClient: BillingClient? = null
    /**
     * Mirrors the last setup or disconnect callback; ensureConnected() also checks
     * billingClient.isReady before relying on it.
     */
    private var isConnected = false
    /**
     * Set true by handlePurchase or queryExistingPurchases; no code in this class sets it back to
     * false, so it stays true for the life of the object.
     */
    private var isProfessional = false
    // Purchase tier: "none", "subscription" (monthly), "annual_subscription" or "lifetime".
    private var purchaseType: String = "none"

    // Cached product details
    private var lifetimeProductDetails: ProductDetails? = null
    /**
     * Filled only by queryAllProductDetails; a null value makes the matching launch method fetch
     * details again before reporting unavailability.
     */
    private var subscriptionProductDetails: ProductDetails? = null
    private var annualSubscriptionProductDetails: ProductDetails? = null

    /**
     * Initialize the Google Play Billing client.
     */
    fun initialize() {
        Log.d(TAG, "Initializing Google Play Billing v3.0")

        // Auto service reconnection lets the client restore its connection after a disconnect.
        // Enabling pending purchases for one-time products and prepaid plans means purchases can
        // arrive in PENDING state, which handlePurchase reports without granting access.
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enableAutoServiceReconnection()
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .enablePrepaidPlans()
                    .build()
            )
            .build()

        // Connection setup is asynchronous, so initialize() returns before billing is ready; the
        // launch methods cover that gap by calling ensureConnected().
        connectToGooglePlay()
    }

    /**
     * Starts the first connection; on success it launches the restore and the product prefetch as
     * two separate coroutines, so neither waits for the other.
     */
    private fun connectToGooglePlay() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Connected to Google Play Billing")
                    isConnected = true

                    // Query existing purchases on reconnect
                    scope.launch { queryExistingPurchases() }
                    // Pre-fetch product details
                    scope.launch { queryAllProductDetails() }
                } else {
                    Log.w(TAG, "Billing setup failed: ${billingResult.responseCode} - ${billingResult.debugMessage}")
                    isConnected = false
                }
            }

            // Clearing the flag makes the next ensureConnected() call start a new connection
            // instead of relying on a stale value.
            override fun onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected")
                isConnected = false
                // Auto-reconnect handled by enableAutoServiceReconnection()
            }
        })
    }

    /**
     * Returns true at once when the flag and isReady agree; otherwise it calls startConnection and
     * suspends until setup finishes or the service disconnects, resuming with the outcome.
     */
    private suspend fun ensureConnected(): Boolean {
        if (isConnected && billingClient?.isReady == true) return true
        return suspendCancellableCoroutine { cont ->
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // OK yields true; any other setup code yields false, which callers turn into
                    // an error event or a silent return.
                    isConnected = result.responseCode == BillingClient.BillingResponseCode.OK
                    // The isActive check stops a later callback from resuming a coroutine that was
                    // already resumed or cancelled; the empty lambda is the cancellation handler
                    // of this resume overload.
                    if (cont.isActive) cont.resume(isConnected) { }
                }
                override fun onBillingServiceDisconnected() {
                    isConnected = false
                    if (cont.isActive) cont.resume(false) { }
                }
            })
        }
    }

    // ── Purchase Flow ──────────────────────────────────────────────────────────

    @JavascriptInterface
    fun launchBillingFlow(productId: String) {
        // productId is only logged: this path always buys the cached lifetime product. Steps run
        // in order: connect, fetch details if missing, build params for a one-time product, which
        // needs no offer token, then open the Play dialog. Each failure emits onPurchaseError and
        // stops; the outcome of a dialog that does open arrives later in onPurchasesUpdated.
        Log.d(TAG, "launchBillingFlow for: $productId")
        scope.launch {
            if (!ensureConnected()) {
                notifyJavaScript("onPurchaseError", "Unable to connect to Google Play.")
                return@launch
            }

            if (lifetimeProductDetails == null) {
                // Fetches details for all three products, not only this one; if the fetch fails
                // the field stays null and the next check reports unavailability.
                queryAllProductDetails()
            }

            // Copied into a local val so the null check smart-casts, since the field is a mutable
            // var.
            val productDetails = lifetimeProductDetails
            if (productDetails == null) {
                notifyJavaScript("onPurchaseError", "Purchases aren't available yet. Please try again later.")
                return@launch
            }

            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            )

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            // launchBillingFlow is called on the UI thread with the activity; a non-OK result
            // means the dialog did not open, not that a purchase failed.
            activity.runOnUiThread {
                val result = billingClient?.launchBillingFlow(activity, billingFlowParams)
                if (result?.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Failed to launch billing: ${result?.responseCode}")
                    notifyJavaScript("onPurchaseError", "Failed to open purchase dialog.")
                }
            }
        }
    }

    /**
     * Same sequence as launchBillingFlow, applied to the monthly subscription product, with
     * productId again only logged. Subscriptions also need an offer token, so the first entry of
     * subscriptionOfferDetails is used; the order of that list decides which base plan or offer is
     * bought.
     */
    @JavascriptInterface
    fun launchSubscription(productId: String) {
        Log.d(TAG, "launchSubscription for: $productId")
        scope.launch {
            if (!ensureConnected()) {
                notifyJavaScript("onPurchaseError", "Unable to connect to Google Play.")
                return@launch
            }

            if (subscriptionProductDetails == null) {
                queryAllProductDetails()
            }

            val productDetails = subscriptionProductDetails
            if (productDetails == null) {
                notifyJavaScript("onPurchaseError", "Purchases aren't available yet. Please try again later.")
                return@launch
            }

            // Subscriptions need the offer token from the first base plan / offer
            val offerDetails = productDetails.subscriptionOfferDetails?.firstOrNull()
            // A null or empty offer list stops the flow before any params are built.
            if (offerDetails == null) {
                notifyJavaScript("onPurchaseError", "Subscription offer not available.")
                return@launch
            }

            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerDetails.offerToken)
                    .build()
            )

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            activity.runOnUiThread {
                val result = billingClient?.launchBillingFlow(activity, billingFlowParams)
                if (result?.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Failed to launch subscription: ${result?.responseCode}")
                    notifyJavaScript("onPurchaseError", "Failed to open subscription dialog.")
                }
            }
        }
    }

    /**
     * Mirrors launchSubscription for the annual product, with the same first-offer rule and the
     * same error events; only the cached field and the messages differ.
     */
    @JavascriptInterface
    fun launchAnnualSubscription(productId: String) {
        Log.d(TAG, "launchAnnualSubscription for: $productId")
        scope.launch {
            if (!ensureConnected()) {
                notifyJavaScript("onPurchaseError", "Unable to connect to Google Play.")
                return@launch
            }
            // As in the other launch methods, a missing detail triggers a fetch of all three
            // products.
            if (annualSubscriptionProductDetails == null) queryAllProductDetails()
            val productDetails = annualSubscriptionProductDetails
            if (productDetails == null) {
                notifyJavaScript("onPurchaseError", "Purchases aren't available yet. Please try again later.")
                return@launch
            }
            val offerDetails = productDetails.subscriptionOfferDetails?.firstOrNull()
            if (offerDetails == null) {
                notifyJavaScript("onPurchaseError", "Annual subscription offer not available.")
                return@launch
            }
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerDetails.offerToken)
                    .build()
            )
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
            activity.runOnUiThread {
                val result = billingClient?.launchBillingFlow(activity, billingFlowParams)
                if (result?.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Failed to launch annual subscription: ${result?.responseCode}")
                    notifyJavaScript("onPurchaseError", "Failed to open annual subscription dialog.")
                }
            }
        }
    }

    // ── Purchase Listener ──────────────────────────────────────────────────────

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Receives the result of each launched flow. OK hands every purchase to handlePurchase in
        // its own coroutine, so a null list on OK produces no event at all. USER_CANCELED and
        // every other code end the flow and notify the page directly.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.d(TAG, "Purchase successful, processing ${purchases?.size ?: 0} purchase(s)")
                purchases?.forEach { purchase ->
                    scope.launch { handlePurchase(purchase) }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.d(TAG, "User canceled purchase")
                notifyJavaScript("onPurchaseCanceled", "")
            }
            else -> {
                Log.e(TAG, "Purchase failed: ${billingResult.responseCode} - ${billingResult.debugMessage}")
                notifyJavaScript("onPurchaseError", billingResult.debugMessage ?: "Purchase failed")
            }
        }
    }

    /**
     * Grants access for one purchase. States other than PURCHASED stop here: PENDING emits
     * onPurchasePending and the rest are silent. Unknown products are logged and ignored. A
     * purchase not yet acknowledged is acknowledged before the tier is stored and reported; a
     * failed acknowledgement is only logged, and access is still granted.
     */
    private suspend fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                notifyJavaScript("onPurchasePending", "")
            }
            return
        }

        // A purchase can list several products. These checks are independent, and the order in the
        // when below sets the tier: lifetime wins over annual, and annual over monthly. For
        // example, a purchase listing both the monthly and annual ids becomes annual_subscription.
        val isLifetime = purchase.products.contains(LIFETIME_PRODUCT_ID)
        val isSubscription = purchase.products.contains(SUBSCRIPTION_PRODUCT_ID)
        val isAnnual = purchase.products.contains(ANNUAL_SUBSCRIPTION_PRODUCT_ID)

        if (!isLifetime && !isSubscription && !isAnnual) {
            Log.w(TAG, "Purchase does not contain expected product: ${purchase.products}")
            return
        }

        // Acknowledge the purchase if not yet acknowledged
        if (!purchase.isAcknowledged) {
            val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            // Uses the suspending acknowledgePurchase extension on IO; a null billingClient gives
            // a null result, which falls into the failure log below.
            val ackResult = withContext(Dispatchers.IO) {
                billingClient?.acknowledgePurchase(acknowledgeParams)
            }

            if (ackResult?.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Purchase acknowledged successfully")
            } else {
                Log.e(TAG, "Failed to acknowledge: ${ackResult?.responseCode}")
            }
        }

        isProfessional = true
        purchaseType = when {
            isLifetime -> "lifetime"
            isAnnual -> "annual_subscription"
            else -> "subscription"
        }
        Log.d(TAG, "Professional access granted via $purchaseType")

        // The event data is the purchase tier, which the JS uses to set the licence type.
        notifyJavaScript("onPurchaseComplete", purchaseType)

        // For lifetime purchases, also fire onLifetimePurchaseComplete
        // so the JS can present the cross-platform key offer.
        if (isLifetime) {
            Log.d(TAG, "CR-2026-664: Firing onLifetimePurchaseComplete for cross-platform key offer")
            // Fires after onPurchaseComplete, so the page sets the licence before the key offer,
            // which the script then delays a further 2.5 seconds.
            notifyJavaScript("onLifetimePurchaseComplete", purchase.purchaseToken)
        }
    }

    // ── Query Purchases ────────────────────────────────────────────────────────

    private suspend fun queryExistingPurchases() {
        // Restores state from Play. Lifetime INAPP purchases are checked first, and subscriptions
        // only when isProfessional is still false, including when it was already true from an
        // earlier purchase. Only PURCHASED entries for the known ids count, and the first match
        // wins. Unacknowledged matches go through handlePurchase, which also emits
        // onPurchaseComplete to the page.
        if (!ensureConnected()) return

        // Check for lifetime purchases (non-consumable = INAPP)
        val lifetimeResult = withContext(Dispatchers.IO) {
            // queryPurchasesAsync is the suspending extension; a null client gives a null result,
            // which the OK check below treats as no purchases.
            billingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        }

        if (lifetimeResult?.billingResult?.responseCode == BillingClient.BillingResponseCode.OK) {
            val lifetimePurchase = lifetimeResult.purchasesList.firstOrNull { purchase ->
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                        purchase.products.contains(LIFETIME_PRODUCT_ID)
            }
            if (lifetimePurchase != null) {
                isProfessional = true
                purchaseType = "lifetime"
                Log.d(TAG, "Existing lifetime purchase found")
                // Acknowledge if needed
                if (!lifetimePurchase.isAcknowledged) {
                    // handlePurchase repeats the state and product checks, acknowledges the
                    // purchase, sets the same tier again and notifies the page.
                    handlePurchase(lifetimePurchase)
                }
            }
        }

        // Lifetime takes precedence: once access is held, the subscription query is skipped and
        // purchaseType keeps its value.
        if (isProfessional) return

        // Check for active subscriptions
        val subResult = withContext(Dispatchers.IO) {
            billingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            )
        }

        if (subResult?.billingResult?.responseCode == BillingClient.BillingResponseCode.OK) {
            // An active monthly or annual subscription grants Professional
            val activeSub = subResult.purchasesList.firstOrNull { purchase ->
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                        (purchase.products.contains(SUBSCRIPTION_PRODUCT_ID) ||
                         purchase.products.contains(ANNUAL_SUBSCRIPTION_PRODUCT_ID))
            }
            if (activeSub != null) {
                isProfessional = true
                // A purchase listing both subscription ids counts as annual, which matches the
                // order used in handlePurchase.
                val isAnnualSub = activeSub.products.contains(ANNUAL_SUBSCRIPTION_PRODUCT_ID)
                purchaseType = if (isAnnualSub) "annual_subscription" else "subscription"
                Log.d(TAG, "Active $purchaseType found")
                if (!activeSub.isAcknowledged) {
                    handlePurchase(activeSub)
                }
            }
        }
    }

    // ── Product Details ────────────────────────────────────────────────────────

    private suspend fun queryAllProductDetails() {
        // Runs three single-product queries one after another. Each replaces its cached field only
        // on an OK response: a failed query keeps the previous value, while an OK response with no
        // details sets the field to null. It is reached from setup and from the launch methods.
        if (!ensureConnected()) return

        // Query lifetime product
        val lifetimeResult = queryProductDetailsV8(
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(LIFETIME_PRODUCT_ID)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )
                )
                .build()
        )
        if (lifetimeResult.first?.responseCode == BillingClient.BillingResponseCode.OK) {
            lifetimeProductDetails = lifetimeResult.second?.productDetailsList?.firstOrNull()
            logUnfetched("lifetime", lifetimeResult.second)
            Log.d(TAG, "Lifetime product: ${lifetimeProductDetails?.title ?: "not found"}")
        }

        // Query subscription product
        val subResult = queryProductDetailsV8(
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(SUBSCRIPTION_PRODUCT_ID)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                )
                .build()
        )
        if (subResult.first?.responseCode == BillingClient.BillingResponseCode.OK) {
            subscriptionProductDetails = subResult.second?.productDetailsList?.firstOrNull()
            logUnfetched("subscription", subResult.second)
            Log.d(TAG, "Subscription product: ${subscriptionProductDetails?.title ?: "not found"}")
        }

        // Query annual subscription product
        val annualResult = queryProductDetailsV8(
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(ANNUAL_SUBSCRIPTION_PRODUCT_ID)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                )
                .build()
        )
        if (annualResult.first?.responseCode == BillingClient.BillingResponseCode.OK) {
            annualSubscriptionProductDetails = annualResult.second?.productDetailsList?.firstOrNull()
            logUnfetched("annual", annualResult.second)
            Log.d(TAG, "Annual subscription product: ${annualSubscriptionProductDetails?.title ?: "not found"}")
        }
    }

    // Logs the products Play could not return details for.
    private fun logUnfetched(label: String, result: QueryProductDetailsResult?) {
        // A null result, as when queryProductDetailsV8 had no client, logs nothing.
        result?.unfetchedProductList?.forEach { product ->
            Log.w(TAG, "Unfetched $label product: ${product.productId} statusCode=${product.statusCode}")
        }
    }

    /**
     * Wraps the callback-based queryProductDetailsAsync in a suspend call that returns the raw
     * BillingResult and result. Both are null when no client exists, so the callers' OK checks
     * fail and the caches are left unchanged.
     */
    private suspend fun queryProductDetailsV8(
        params: QueryProductDetailsParams
    ): Pair<BillingResult?, QueryProductDetailsResult?> {
        val client = billingClient ?: return Pair(null, null)
        return suspendCancellableCoroutine { cont ->
            client.queryProductDetailsAsync(params) { billingResult, result ->
                if (cont.isActive) cont.resume(Pair(billingResult, result))
            }
        }
    }

    // ── JavaScript Interface: Queries ──────────────────────────────────────────

    @JavascriptInterface
    fun getLifetimePrice(): String {
        // Returns "" while details are not loaded or the product has no one-time offer, so the
        // page receives an empty string rather than null.
        return lifetimeProductDetails?.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
    }

    @JavascriptInterface
    fun getSubscriptionPrice(): String {
        // Reads the first pricing phase of the first offer, the same offer launchSubscription
        // buys; if that offer begins with a trial or introductory phase, this is that phase's
        // price rather than the recurring one.
        return subscriptionProductDetails?.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.firstOrNull()
            ?.formattedPrice ?: ""
    }

    /**
     * Alias for getLifetimePrice, so it returns the same string, including "" before details load.
     */
    @JavascriptInterface
    fun getPremiumPrice(): String {
        return getLifetimePrice()
    }

    @JavascriptInterface
    fun isPremium(): Boolean {
        return isProfessional
    }

    /**
     * Reduces the state to two words; the tier itself is returned separately by getPurchaseType.
     */
    @JavascriptInterface
    fun queryPurchaseStatus(): String {
        Log.d(TAG, "queryPurchaseStatus: isProfessional=$isProfessional")
        return if (isProfessional) "professional" else "free"
    }

    /**
     * Returns the purchase tier so the JavaScript side can tell
     * lifetime, subscription and free states apart.
     */
    @JavascriptInterface
    fun getPurchaseType(): String = purchaseType

    // ── JavaScript Interface: Restore ──────────────────────────────────────────

    @JavascriptInterface
    fun restorePurchases() {
        // Awaits queryExistingPurchases, then reports onRestoreSuccess with the tier when
        // isProfessional is true, and onRestoreEmpty otherwise. If the connection fails the query
        // returns early, and the event then reflects only the state already held.
        Log.d(TAG, "restorePurchases called")
        scope.launch {
            queryExistingPurchases()
            if (isProfessional) {
                notifyJavaScript("onRestoreSuccess", purchaseType)
            } else {
                notifyJavaScript("onRestoreEmpty", "")
            }
        }
    }

    // ── JavaScript Bridge ──────────────────────────────────────────────────────

    private fun notifyJavaScript(event: String, data: String) {
        // Builds and runs one script per event. The data is escaped for a quoted JS string, and
        // backslashes are escaped first so the ones added for quotes and line breaks are not
        // doubled: it's becomes it\'s, and a line break becomes the two characters \n. The event
        // name is inserted without escaping, so it is one of the fixed literals passed in this
        // class.
        val escapedData = data.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r")
        // onPurchaseComplete and onRestoreSuccess map the tier: lifetime gives type pro with
        // lifetime true; subscription or annual_subscription give type subscription with lifetime
        // false; professional or an empty string also map to pro. Without _applyLiveActivation the
        // page falls back to _setState('professional'), and no case runs when
        // window.LicenseManager is absent.
        val js = """
            (function() {
                console.log('[GooglePlayBilling] Event: $event, data: $escapedData');
                if (window.LicenseManager) {
                    switch('$event') {
                        case 'onPurchaseComplete':
                            // CR-2026-1374: data = product kind; populate details+type+state
                            // via the single live-activation writer. Legacy fallback: builds
                            // whose bridge still sends 'professional' (or older JS without the
                            // applier) keep the pre-1374 behavior.
                            if (typeof window.LicenseManager._applyLiveActivation === 'function') {
                                var _k = '$escapedData';
                                window.LicenseManager._applyLiveActivation({
                                    source: 'google_play',
                                    type: (_k === 'lifetime' || _k === 'professional' || _k === '') ? 'pro' : 'subscription',
                                    lifetime: (_k === 'lifetime')
                                });
                            } else {
                                window.LicenseManager._setState('professional');
                            }
                            window.LicenseManager._onProfessionalActivated();
                            window.LicenseManager._showSuccessToast('Professional upgrade successful! All features unlocked.');
                            break;
                        case 'onPurchaseCanceled':
                            console.log('[GooglePlayBilling] Purchase canceled by user');
                            break;
                        case 'onPurchaseError':
                            window.LicenseManager._showErrorToast('$escapedData');
                            break;
                        case 'onPurchasePending':
                            window.LicenseManager._showSuccessToast('Purchase pending. Features unlock once payment is confirmed.');
                            break;
                        case 'onRestoreSuccess':
                            // CR-2026-1374: same applier + legacy fallback as onPurchaseComplete.
                            if (typeof window.LicenseManager._applyLiveActivation === 'function') {
                                var _rk = '$escapedData';
                                window.LicenseManager._applyLiveActivation({
                                    source: 'google_play',
                                    type: (_rk === 'lifetime' || _rk === 'professional' || _rk === '') ? 'pro' : 'subscription',
                                    lifetime: (_rk === 'lifetime')
                                });
                            } else {
                                window.LicenseManager._setState('professional');
                            }
                            window.LicenseManager._onProfessionalActivated();
                            window.LicenseManager._showSuccessToast('Professional access restored successfully.');
                            break;
                        case 'onRestoreEmpty':
                            window.LicenseManager._showErrorToast('No previous purchase found.');
                            break;
                        case 'onLifetimePurchaseComplete':
                            // CR-2026-664: Show cross-platform key delivery offer.
                            // data is the purchaseToken, passed to the backend for audit.
                            if (window.LicenseManager && typeof window.LicenseManager.showCrossPlatformKeyOffer === 'function') {
                                setTimeout(function() {
                                    window.LicenseManager.showCrossPlatformKeyOffer('$escapedData');
                                }, 2500);
                            }
                            break;
                    }
                }
            })();
        """.trimIndent()
        // evaluateJavascript is called on the UI thread; posting here lets notifyJavaScript be
        // called from any coroutine or billing callback.
        activity.runOnUiThread {
            webView.evaluateJavascript(js, null)
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    fun destroy() {
        // Cancels the scope first, so coroutines launched afterwards are cancelled at once, then
        // ends the connection and clears the client. The cached product details, isProfessional
        // and purchaseType are kept, so the getters keep returning their last values.
        Log.d(TAG, "Destroying GooglePlayBillingBridge")
        scope.cancel()
        billingClient?.endConnection()
        billingClient = null
        isConnected = false
    }
}
