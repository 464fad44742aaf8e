/*
 * Declares an empty class whose instances are used here as keys paired with WebViews.
 */
package com.lorvemex.android.sdk

class WebViewContext
