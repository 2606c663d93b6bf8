package com.velnovel.app.core

// сортировка строк по задержке TCP
internal val tcpMsComparator =
    compareBy<SmartRow> { it.tcpMs }
