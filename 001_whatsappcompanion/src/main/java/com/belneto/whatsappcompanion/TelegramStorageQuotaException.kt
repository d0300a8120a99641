package com.belneto.whatsappcompanion

/**
 * Raised when the account's storage quota would be exceeded.
 */
class TelegramStorageQuotaException(val quota: TelegramStorageQuota) :
    Exception("storage_quota_exceeded")
