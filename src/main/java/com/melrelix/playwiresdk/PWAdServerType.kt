/*
 * Lists the ad server types a PWAdServerConfig can name; Amazon is the only one.
 */
package com.melrelix.playwiresdk

internal enum class PWAdServerType {
    Amazon
}
