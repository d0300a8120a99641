/*
 * Declares the macOS Security framework keychain functions that JNA binds by name; each returns an
 * OSStatus where 0 means success.
 */
package com.belneto.whatsappcompanion.desktop

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

/**
 * Byte arrays are passed with explicit lengths, so the names need no terminator.
 */
internal interface MacOsSecurityLibrary : Library {
    fun SecKeychainFindGenericPassword(
        keychainOrArray: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray,
        passwordLength: IntByReference,
        passwordData: PointerByReference,
        itemRef: PointerByReference?
    ): Int

    fun SecKeychainAddGenericPassword(
        keychain: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray,
        passwordLength: Int,
        passwordData: ByteArray,
        itemRef: PointerByReference?
    ): Int

    /**
     * Releases the password buffer returned through passwordData by the find call.
     */
    fun SecKeychainItemFreeContent(attributeList: Pointer?, data: Pointer?): Int
}
