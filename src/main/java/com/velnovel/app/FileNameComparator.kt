/*
 * Orders files by bare name, case-sensitively, ignoring their parent directories.
 */
package com.velnovel.app

import java.io.File

private class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File) = a.name.compareTo(b.name)
}
