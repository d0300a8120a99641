/*
 * Holds the user-facing update text in Chinese: button labels, plus titles and details for the
 * available, downloading, ready, verify-failure, download-failure, install-start-failure and
 * up-to-date states. Constants are fixed text, and the functions put version strings or a download
 * percentage into their templates.
 */
package com.belneto.whatsappcompanion.desktop

/**
 * User-facing update copy.
 */
internal object DesktopUpdateCopy {
    const val buttonDownloadInstall = "下载并安装"
    const val downloadingTitle = "正在下载新版本"
    const val buttonCancel = "取消"
    const val buttonInstallNow = "关闭并安装"

    const val verifyFailedTitle = "安装包校验失败"
    const val verifyFailedDetail = "下载的文件和官网公布的不一致，已删除。可以稍后重试，或打开下载页手动下载。"
    const val downloadFailedTitle = "下载失败"
    const val downloadFailedDetail = "下载没有完成，请稍后重试，或打开下载页手动下载。"
    const val installStartFailedTitle = "无法启动安装"
    const val installStartFailedDetail = "安装程序没能启动，Nimbus Talk 不会关闭。请稍后重试，或打开下载页手动下载。"

    const val readyTitle = "准备安装"
    fun availableDetail(
        latest: String,
        current: String,
    ) = "新版本 $latest 已可用（当前 $current）。"

    /**
     * The percent sign is added after the number, so 42 becomes "已下载 42%".
     */
    fun downloadingDetail(percent: Int) = "已下载 $percent%"
    fun readyDetail(latest: String) = "Nimbus Talk 将关闭并安装 $latest。安装完成后，请从开始菜单重新打开 Nimbus Talk。"
    fun upToDateSameDetail(
        current: String,
        latest: String,
    ) = "当前版本 $current，官网最新版本 $latest。"

    /**
     * Says the current version is newer than the published one, whereas upToDateSameDetail only
     * states both versions.
     */
    fun upToDateAheadDetail(
        current: String,
        latest: String,
    ) = "当前版本 $current，比官网公布的 $latest 更新。"
}
