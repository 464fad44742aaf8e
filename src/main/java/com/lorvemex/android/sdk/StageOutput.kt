/*
 * Declares an empty class with no properties or behaviour.
 */
package com.lorvemex.android.sdk

class StageOutput
