/*
 * Holds the main menu's fixed Chinese labels as compile-time constants. They are grouped as
 * account actions, the clear-media confirm dialog, the about dialog's fields, the update check and
 * the dialog buttons. Because each is a const val, its text is inlined into every caller, so
 * changing a label means recompiling the files that use it.
 */
package com.belneto.whatsappcompanion.desktop

/**
 * Menu and dialog labels of the main menu (storage, about and update dialogs).
 */
internal object UiText {
    const val AccountSettings = "账号设置"
    const val AccountManagement = "账号管理"
    const val MigrationInvite = "迁移邀请"
    const val ImportMigrationPackage = "导入迁移包"
    const val AboutFloreChat = "关于 Flore Chat"
    const val CheckForUpdates = "检查更新"
    const val SignOutMenu = "退出登录"

    const val StorageManagement = "存储管理"
    const val ClearChatMedia = "清除聊天媒体"
    const val ClearChatMediaTitle = "清除聊天媒体？"
    const val ClearChatMediaMessage = "将删除保存在本机的聊天图片、视频和文件。消息本身不受影响，需要时可以重新下载。"
    const val ClearChatMediaConfirm = "清除"

    const val AboutVersion = "版本"
    const val AboutMacPlatform = "macOS 平台"
    const val AboutLatestRelease = "最新版本"
    const val AboutReleaseFeed = "更新源"

    const val CheckingForUpdatesTitle = "正在检查更新"
    const val CheckingForUpdatesMessage = "正在获取最新版本信息…"
    const val OpenDownloadPage = "打开下载页"

    const val Cancel = "取消"
    const val Close = "关闭"
}
