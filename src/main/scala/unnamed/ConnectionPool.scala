package unnamed

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}

import java.nio.file.Path

/**
 * The pool of connections to the program's SQLite database in the data directory.
 */
final class ConnectionPool(dbFile: Path, poolSize: Int):
  val ds: HikariDataSource =
    val hc = new HikariConfig()
    hc.setJdbcUrl(s"jdbc:sqlite:${dbFile.toAbsolutePath}")
    hc.setMaximumPoolSize(poolSize)
    hc.setPoolName("hefty-db")
    // WAL lets readers go on while one writer writes; busy_timeout makes a writer wait instead of failing.
    hc.addDataSourceProperty("journal_mode", "WAL")
    hc.addDataSourceProperty("busy_timeout", "10000")
    // A transaction takes the write lock when it begins, so a read-then-write one never fails
    // with a busy snapshot when another connection wrote in between.
    hc.addDataSourceProperty("transaction_mode", "IMMEDIATE")
    hc.addDataSourceProperty("foreign_keys", "false")
    new HikariDataSource(hc)

  /** Runs `f` on a connection from the pool and gives the connection back afterwards. */
  def withConnection[T](f: java.sql.Connection => T): T =
    val conn = ds.getConnection()
    try f(conn) finally conn.close()

  def close(): Unit = ds.close()
