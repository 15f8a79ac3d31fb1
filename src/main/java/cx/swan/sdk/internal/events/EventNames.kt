/*
 * Holds event names as compile-time string constants grouped by area, plus a runtime RESERVED set
 * of four upper-case names that sits apart from the camelCase constants. Callers compare or send
 * the string values, so two constants only match when their literals are identical.
 */
package cx.swan.sdk.internal.events

/**
 * Canonical event name constants.
 */
object EventNames {
    // ── Account ───────────────────────────────────────────────────────────────
    const val APP_LAUNCHED         = "appLaunched"
    /**
     * Only the string value is the event name. A const val literal is inlined into each caller at
     * compile time, so a changed value reaches other modules only after they are recompiled.
     */
    const val APP_UPDATED          = "appUpdated"
    const val ACCOUNT_DELETION     = "accountDeletion"
    const val FORGOT_PASSWORD      = "forgotPassword"

    // ── User session ─────────────────────────────────────────────────────────
    const val USER_LOGIN           = "userLogin"
    const val USER_LOGOUT          = "userLogout"
    /**
     * SEARCH, SCREEN and SHARE are one-word names whose values are just the lower-case constant
     * name.
     */
    const val SEARCH               = "search"
    const val SCREEN               = "screen"
    const val SHARE                = "share"

    // ── Product lifecycle ─────────────────────────────────────────────────────
    const val PRODUCT_VIEWED                = "productViewed"
    const val PRODUCT_CLICKED               = "productClicked"
    const val PRODUCT_LIST_VIEWED           = "productListViewed"
    const val PRODUCT_RATED_OR_REVIEWED     = "productRatedOrReviewed"
    const val PRODUCT_REVIEW                = "productReview"
    const val PRODUCT_QUANTITY_SELECTED     = "productQuantitySelected"
    const val PRODUCT_ADDED_TO_ADD_TO_CART  = "productAddedToaddTocart"
    const val PRODUCT_REMOVED_FROM_ADD_TO_CART = "productRemovedFromAddToCart"
    const val CLEAR_CART                    = "clearCart"
    const val CART_VIEWED                   = "cartViewed"
    const val SELECT_CATEGORY               = "selectCategory"
    const val CATEGORY_VIEWED_PAGE          = "categoryViewedPage"

    // ── Wishlist ──────────────────────────────────────────────────────────────
    const val PRODUCT_ADDED_TO_WISHLIST       = "productAddedToWishlist"
    /**
     * These wishlist names are separate strings from the cart add and remove names above, so a
     * wishlist event never equals a cart event.
     */
    const val PRODUCT_REMOVED_FROM_WISHLIST   = "productRemovedFromWishlist"
    const val WISHLIST_PRODUCT_ADDED_TO_CART  = "wishlistProductAddedToCart"

    // ── Offer ─────────────────────────────────────────────────────────────────
    const val OFFER_AVAILED = "offerAvailed"

    // ── Order / checkout ──────────────────────────────────────────────────────
    const val CHECKOUT_STARTED      = "checkoutStarted"
    const val CHECKOUT_COMPLETED    = "checkoutCompleted"
    const val CHECKOUT_CANCELED     = "checkoutCanceled"
    const val PAYMENT_INFO_ENTERED  = "paymentInfoEntered"
    const val PURCHASED             = "purchased"
    const val SHIPPED               = "shipped"
    const val ORDER_COMPLETED       = "orderCompleted"
    const val ORDER_REFUNDED        = "orderRefunded"
    /**
     * ORDER_CANCELLED and CHECKOUT_CANCELED above are spelled differently, so they are distinct
     * strings and never compare equal.
     */
    const val ORDER_CANCELLED       = "orderCancelled"
    const val ORDER_EXPERIANCE_RATING = "orderExperianceRating"

    // Reserved names
    val RESERVED: Set<String> = setOf("SWAN_NOTIFICATION_ACK", "PUSH_SUBSCRIBE", "PUSH_UNSUBSCRIBE", "PROFILE_ENRICH")
}
