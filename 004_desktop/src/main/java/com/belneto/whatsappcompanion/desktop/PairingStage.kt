/*
 * Names the eight stages a pairing flow can be in.
 */
package com.belneto.whatsappcompanion.desktop

enum class PairingStage { Idle, EnterPhone, TakeoverConfirm, Requesting, ShowCode, Connecting, Done, Failed }
