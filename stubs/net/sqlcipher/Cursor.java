/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (its native libraries do not load on the JVM):
 * just the cursor type that SQLiteDatabase.rawQuery returns to greenDAO.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
