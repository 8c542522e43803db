/*
 * Stand-in for SQLCipher's cursor type (SQLCipher is not served for the JVM). It is the platform
 * cursor, so code holding an android.database.Cursor can take it as is.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
