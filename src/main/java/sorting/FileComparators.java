package sorting;

import java.io.File;
import java.util.Comparator;

/**
 * File orders. sortOrder puts the oldest file first; callers reverse it for newest first.
 */
public class FileComparators {
    public static final Comparator<File> sortOrder = (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified());
}
