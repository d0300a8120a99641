/*
 * Lists the three import branches a caller can choose between.
 */
package com.belneto.whatsappcompanion.desktop

enum class ImportBranch {
    CONNECTED_ACCOUNT,
    WECHAT_FILE,
    FLORE_ACCOUNT,
}
