package com.melrelix.playwiresdk.ads

/**
 * Base of the ads the SDK loads; ad delegates receive it in adImpressed and adClicked.
 */
open class PMAd internal constructor()
