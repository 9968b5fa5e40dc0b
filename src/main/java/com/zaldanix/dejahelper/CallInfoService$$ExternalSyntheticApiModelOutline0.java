package com.zaldanix.dejahelper;

/**
 * Final and empty; it declares no fields or methods.
 */
public final class CallInfoService$$ExternalSyntheticApiModelOutline0 {
}
