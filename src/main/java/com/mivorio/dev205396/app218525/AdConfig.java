package com.mivorio.dev205396.app218525;

/**
 * The ad settings held by AdManager; it carries none.
 */
final class AdConfig {
}
