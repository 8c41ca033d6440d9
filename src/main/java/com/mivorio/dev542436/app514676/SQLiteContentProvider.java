/*
 * Abstract ContentProvider base that gives each thread its own Boolean flag, inBatch.
 */
package com.mivorio.dev542436.app514676;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();
}
