package com.melrelix.playwiresdk

/**
 * Strategy designating the order of ad requests and display of ads to be managed during an Ad unit.
 */
internal enum class PWAdBidStrategyType {
    /**
     * The only value, so an exhaustive when over this type needs just one branch.
     */
    Priority
}
