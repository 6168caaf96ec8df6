package com.nortavia.app

import java.io.File

/**
 * Orders log files newest first, by last-modified time.
 */
class CleanupLogFilesComparator<T> : Comparator<File> {
    /**
     * Comparing b to a gives descending order, so the newest file comes first.
     */
    override fun compare(a: File, b: File): Int = b.lastModified().compareTo(a.lastModified())
}
