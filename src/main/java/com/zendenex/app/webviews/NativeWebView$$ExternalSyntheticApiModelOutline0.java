/*
 * Declares an empty final class with no fields or methods.
 */
package com.zendenex.app.webviews;

public final class NativeWebView$$ExternalSyntheticApiModelOutline0 {
}
