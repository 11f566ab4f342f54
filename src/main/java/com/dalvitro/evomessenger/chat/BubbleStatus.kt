/*
 * Lists the three delivery states that a Bubble's status can hold.
 */
package com.dalvitro.evomessenger.chat

enum class BubbleStatus { SENT, SENDING, FAILED }
