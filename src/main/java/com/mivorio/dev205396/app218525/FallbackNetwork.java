package com.mivorio.dev205396.app218525;

/**
 * The last network of the fallback chain (fallbackNetworkIndex is -1). It
 * shows no banner, creates no view and has no layout.
 */
final class FallbackNetwork extends AdNetwork {
}
