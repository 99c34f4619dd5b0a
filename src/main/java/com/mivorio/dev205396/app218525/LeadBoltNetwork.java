package com.mivorio.dev205396.app218525;

/**
 * The LeadBolt banner network of the fallback chain (leadBoltEnabled is false). No LeadBolt SDK is bundled, so it
 * shows no banner, creates no view and has no layout.
 */
final class LeadBoltNetwork extends AdNetwork {
}
