/*
 * Shell tabs the Navigator switches between; CONNECT is the tab it starts on.
 */
package com.velnovel.app.ui

enum class Tab { CONNECT, SMART_PING, SETTINGS, SERVERS, APPS }
