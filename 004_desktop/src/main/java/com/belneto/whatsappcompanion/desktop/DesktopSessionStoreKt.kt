/*
 * Holds the envelope constants and restrictSessionFilePermissions, which limits the session file
 * to the current user. On Windows it replaces the file's ACL with a single ALLOW entry for the
 * user.name principal. Elsewhere it sets POSIX mode 0600 (owner read and write). Exceptions
 * propagate to the caller.
 */
@file:JvmName("DesktopSessionStoreKt")

package com.belneto.whatsappcompanion.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermission

/**
 * Load compares this value exactly, so changing it makes existing files load as null.
 */
internal const val FORMAT_VERSION = 2

private const val ENCRYPTION_DPAPI = "dpapi"

private const val ENCRYPTION_KEYRING_AES_GCM = "keyring-aes-gcm"

private const val ENCRYPTION_NONE = "none"

internal val ENTROPY = "FloreChatDesktop/v1".toByteArray(Charsets.UTF_8)

private val WINDOWS_OWNER_PERMISSIONS = setOf(
    AclEntryPermission.READ_DATA,
    AclEntryPermission.WRITE_DATA,
    AclEntryPermission.APPEND_DATA,
    AclEntryPermission.READ_NAMED_ATTRS,
    AclEntryPermission.WRITE_NAMED_ATTRS,
    AclEntryPermission.READ_ATTRIBUTES,
    AclEntryPermission.WRITE_ATTRIBUTES,
    AclEntryPermission.DELETE,
    AclEntryPermission.READ_ACL,
    AclEntryPermission.WRITE_ACL,
    AclEntryPermission.SYNCHRONIZE,
)

fun restrictSessionFilePermissions(file: File, windows: Boolean) {
    val path = file.toPath()
    if (windows) {
        // If user.name is unset, an empty name is looked up, and a failed lookup throws.
        val owner = path.fileSystem.userPrincipalLookupService.lookupPrincipalByName(
            System.getProperty("user.name") ?: "",
        )
        val aclView = Files.getFileAttributeView(path, AclFileAttributeView::class.java)
            ?: error("ACL file attribute view is unavailable")
        val entry = AclEntry.newBuilder()
            .setType(AclEntryType.ALLOW)
            .setPrincipal(owner)
            .setPermissions(WINDOWS_OWNER_PERMISSIONS)
            .build()
        // setAcl replaces the whole list, so every other entry, including inherited ones, is
        // dropped.
        aclView.setAcl(listOf(entry))
    } else {
        // On a file system without POSIX attributes this throws UnsupportedOperationException.
        Files.setPosixFilePermissions(
            path,
            setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
        )
    }
}
