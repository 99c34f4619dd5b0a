package com.mivorio.dev205396.app218525;

/**
 * The AdMob banner network. No AdMob ad view is bundled (AdFallbackChain's admobIndex is -1), so it
 * shows no banner, creates no view and has no layout.
 */
final class AdMobNetwork extends AdNetwork {
}
