/*
 * Empty abstract class with no members, usable only as a supertype.
 */
package com.obnomex.p4pnext.billing;

public abstract class Marker {
}
