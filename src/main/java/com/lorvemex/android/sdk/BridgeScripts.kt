package com.lorvemex.android.sdk

internal class BridgeScripts(val source: String) {

    companion object {
        /**
         * Object literal whose postMessage forwards the string to the dynamicName object's
         * postMessage.
         */
        val bridgeScript = BridgeScripts(
            "{\"${Scripting.Names.interfaceToNativeName}\": {\"${Scripting.Names.postMessageName}\": function(str) {" +
                "${Scripting.Names.dynamicName}[\"post\" + \"Message\"](str);}}}"
        )

        val nullBridgeScript =
            BridgeScripts("{\"${Scripting.Names.interfaceToNativeName}\": null}")
    }

}
