/*
 * Defines the five status values a site can have, declared in ordinal order.
 */
package com.velnovel.app.core

enum class SiteStatus { PENDING, CHECKING, ACCESSIBLE, BLOCKED, UNVERIFIABLE }
