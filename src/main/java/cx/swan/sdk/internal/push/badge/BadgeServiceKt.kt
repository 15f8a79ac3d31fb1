@file:JvmName("BadgeServiceKt")

package cx.swan.sdk.internal.push.badge

/**
 * Default notifier used when callers don't supply one.
 * Kept internal so it doesn't leak into the public API.
 */
internal val noOpBadgeChangeNotifier: BadgeService.BadgeChangeNotifier =
    BadgeService.BadgeChangeNotifier { /* no-op */ }
