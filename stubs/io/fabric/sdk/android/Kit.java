/*
 * Stand-in for the Fabric SDK's kit base type (Fabric is not served by any registry): the type
 * that Fabric.with takes, here with no members.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
