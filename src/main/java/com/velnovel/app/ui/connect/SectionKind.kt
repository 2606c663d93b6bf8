/*
 * Names the five kinds by which a Section of servers is grouped.
 */
package com.velnovel.app.ui.connect

enum class SectionKind { FAVORITES, SUBSCRIPTION, KEYS, COUNTRY, ALL }
