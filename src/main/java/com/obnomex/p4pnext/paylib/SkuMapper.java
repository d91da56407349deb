/*
 * Translates SKUs both ways between app-local and store identifiers.
 */
package com.obnomex.p4pnext.paylib;

public interface SkuMapper {
    String toStoreSku(String local);
    String toLocalSku(String store);
}
