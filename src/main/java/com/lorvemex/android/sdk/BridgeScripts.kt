/*
 * Holds two JavaScript object-literal sources under the configured interface name: one whose
 * function forwards its string argument to another named object, and one that sets that name to
 * null.
 */
package com.lorvemex.android.sdk

internal class BridgeScripts(val source: String) {

    companion object {
        val bridgeScript = BridgeScripts(
            "{\"${ScanningParams.NameConstants.PrefixNames.interfaceToNativeName}\": {\"${ScanningParams.NameConstants.PrefixNames.postMessageName}\": function(str) {" +
                "${ScanningParams.NameConstants.PrefixNames.dynamicName}[\"post\" + \"Message\"](str);}}}"
        )

        val nullBridgeScript =
            BridgeScripts("{\"${ScanningParams.NameConstants.PrefixNames.interfaceToNativeName}\": null}")
    }

}
