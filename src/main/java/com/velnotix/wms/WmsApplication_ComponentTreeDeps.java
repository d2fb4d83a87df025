/*
 * Empty holder class with no members or behaviour of its own.
 */
package com.velnotix.wms;

public final class WmsApplication_ComponentTreeDeps {
}
