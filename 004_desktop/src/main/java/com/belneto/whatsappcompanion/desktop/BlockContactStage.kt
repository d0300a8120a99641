/*
 * Three stages of the block flow: hidden, awaiting confirmation, and consumed once confirmed.
 */
package com.belneto.whatsappcompanion.desktop

enum class BlockContactStage { Hidden, Confirm, Consumed }
