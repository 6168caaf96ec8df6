/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, with its KTX calls), a service
 * that can't run here. Only the members this app calls. The store answers unpaid: it connects,
 * holds no product and no purchase until a test's own call adds one (PlayStoreStandIn), ends every
 * billing flow as cancelled because nothing is bought here, and marks a purchase acknowledged
 * when asked.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** The stand-in store's contents. Nothing in the app adds to it; tests do. */
object PlayStoreStandIn {
    internal val products = mutableListOf<ProductDetails>()
    internal val purchases = mutableListOf<Purchase>()

    @Synchronized
    fun addProduct(product: ProductDetails) {
        products.add(product)
    }

    @Synchronized
    fun addPurchase(purchase: Purchase) {
        purchases.add(purchase)
    }

    @Synchronized
    fun clear() {
        products.clear()
        purchases.clear()
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String? = "")

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var isReady: Boolean = false
        private set

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }
        fun enableAutoServiceReconnection(): Builder = this
        fun enablePendingPurchases(params: PendingPurchasesParams): Builder = this
        /**
         * The client builds with no purchases listener and with pending purchases never enabled,
         * unlike Play Billing, whose build() throws in either case.
         */
        fun build(): BillingClient = BillingClient(listener)
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        // isReady turns true at once, before the posted setup callback runs, so queries made right
        // after startConnection already succeed; in Play Billing the client is ready only after
        // setup has finished.
        isReady = true
        main.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * The listener runs on the calling thread before this method returns, unlike Play Billing,
     * which answers later.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) {
        if (!isReady) {
            responseListener.onProductDetailsResponse(
                BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), QueryProductDetailsResult(emptyList(), emptyList())
            )
            return
        }
        val found = mutableListOf<ProductDetails>()
        val missing = mutableListOf<UnfetchedProduct>()
        synchronized(PlayStoreStandIn) {
            for (wanted in params.productList) {
                val match = PlayStoreStandIn.products.firstOrNull {
                    it.productId == wanted.productId && it.productType == wanted.productType
                }
                if (match != null) found.add(match) else missing.add(UnfetchedProduct(wanted.productId, ITEM_NOT_FOUND))
            }
        }
        responseListener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(found, missing))
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected")
        if (params.productDetailsParamsList.isEmpty()) return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product")
        // Nothing can be bought here: the flow ends as the user closing it.
        main.post { listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Cancelled"), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    internal fun purchasesOfType(productType: String): List<Purchase> = synchronized(PlayStoreStandIn) {
        PlayStoreStandIn.purchases.filter { it.productType == productType }
    }

    internal fun acknowledge(token: String): BillingResult = synchronized(PlayStoreStandIn) {
        val purchase = PlayStoreStandIn.purchases.firstOrNull { it.purchaseToken == token }
            ?: return BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with that token")
        // This sets the flag on the stored Purchase object itself, so a Purchase a caller already
        // holds now reads as acknowledged; in Play Billing a Purchase stays as it was parsed, and
        // only a new query shows the acknowledgement.
        purchase.isAcknowledged = true
        BillingResult(BillingResponseCode.OK)
    }

    companion object {
        private const val ITEM_NOT_FOUND = 3

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts(): Builder = this
        fun enablePrepaidPlans(): Builder = this
        fun build(): PendingPurchasesParams = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class Purchase(
    val products: List<String>,
    val purchaseToken: String,
    val purchaseState: Int,
    val productType: String,
) {
    @Volatile
    var isAcknowledged: Boolean = false
        internal set

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails(
    val productId: String,
    val productType: String,
    val title: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)

    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(val formattedPrice: String)
}

class UnfetchedProduct(val productId: String, val statusCode: Int)

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>, val unfetchedProductList: List<UnfetchedProduct>)

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String): Builder = apply { id = productId }
            fun setProductType(productType: String): Builder = apply { type = productType }
            fun build(): Product = Product(id, type)
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var list: List<Product> = emptyList()
        fun setProductList(productList: List<Product>): Builder = apply { list = productList }
        /**
         * This builds from an empty list or from one that mixes product types, unlike Play
         * Billing, which throws in both cases.
         */
        fun build(): QueryProductDetailsParams = QueryProductDetailsParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            private var token: String? = null
            fun setProductDetails(productDetails: ProductDetails): Builder = apply { details = productDetails }
            fun setOfferToken(offerToken: String): Builder = apply { token = offerToken }
            fun build(): ProductDetailsParams = ProductDetailsParams(details ?: error("ProductDetails is required"), token)
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var list: List<ProductDetailsParams> = emptyList()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>): Builder = apply { this.list = list }
        fun build(): BillingFlowParams = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(productType: String): Builder = apply { type = productType }
        fun build(): QueryPurchasesParams = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String): Builder = apply { token = purchaseToken }
        fun build(): AcknowledgePurchaseParams = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

/** KTX: the purchases the store holds of the requested type. */
suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    if (!isReady) PurchasesResult(BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), emptyList())
    else PurchasesResult(BillingResult(BillingClient.BillingResponseCode.OK), purchasesOfType(params.productType))

/** KTX: marks the purchase with that token acknowledged. */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    if (!isReady) BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) else acknowledge(params.purchaseToken)
