package unnamed

import android.database.sqlite.SQLiteProgram

/** A compiled statement that takes arguments by 1-based index. bindString takes the index first. */
interface SqlStatement {
    fun bindNull(index: Int)
    fun bindBlob(value: ByteArray, index: Int)
    fun bindDouble(value: Double, index: Int)
    fun bindLong(value: Long, index: Int)
    /**
     * Index first here, unlike the other typed binds.
     */
    fun bindString(index: Int, value: String)
}

/** [SqlStatement] over Android's compiled SQLite statement. */
class SQLiteProgramStatement(private val program: SQLiteProgram) : SqlStatement {
    override fun bindNull(index: Int) = program.bindNull(index)
    /**
     * SQLiteProgram takes the index first, so value and index are swapped for every bind except
     * bindString.
     */
    override fun bindBlob(value: ByteArray, index: Int) = program.bindBlob(index, value)
    override fun bindDouble(value: Double, index: Int) = program.bindDouble(index, value)
    override fun bindLong(value: Long, index: Int) = program.bindLong(index, value)
    override fun bindString(index: Int, value: String) = program.bindString(index, value)
}
