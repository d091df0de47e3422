/*
 * An empty marker type with no data, so its class alone is what identifies it.
 */
package com.zenvavan.communicatorgo.pw;

public class GetExtensionsEvent {
}
