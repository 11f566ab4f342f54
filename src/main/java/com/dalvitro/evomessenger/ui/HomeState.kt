/*
 * Four plain states, LOADING, EMPTY, ERROR and IDLE, carrying no data.
 */
package com.dalvitro.evomessenger.ui

enum class HomeState { LOADING, EMPTY, ERROR, IDLE }
