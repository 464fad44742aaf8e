/*
 * Either a numeric weight or the one shared Unweighted instance.
 */
package com.lorvemex.android.sdk

internal sealed class Weighting {
	class Weighted(val weight: Double) : Weighting()

	class Unweighted private constructor() : Weighting() {
		companion object {
			val UNWEIGHTED = Unweighted()
		}
	}

}
