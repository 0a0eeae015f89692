/*
 * Creates and upgrades the SQLite schema for recharges and users through ORMLite, and hands out a
 * cached DAO for each table. An upgrade drops both tables and builds them again, so stored rows
 * are lost when DATABASE_VERSION rises. Two more methods act on the recharge table: one deletes
 * unsent rows by status, the other rewrites SQLite's autoincrement counter.
 */
package com.example.thekiller.multicuba.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.Entity.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: the recharge and user tables. Obtain it through
 * OpenHelperManager.getHelper and release it once per getHelper.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "multicuba.db";
    /**
     * Raising this makes onUpgrade run on existing installs, which empties both tables.
     */
    private static final int DATABASE_VERSION = 1;

    private Dao<Recharge, Integer> rechargeDao;
    private Dao<User, String> userDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Recharge.class);
            TableUtils.createTable(connectionSource, User.class);
        } catch (SQLException e) {
            // SQLException is checked, so it is wrapped; a failure here aborts opening the
            // database.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors, so a missing table does not stop the rebuild.
            TableUtils.dropTable(connectionSource, Recharge.class, true);
            TableUtils.dropTable(connectionSource, User.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<Recharge, Integer> getRechargeDao() throws SQLException {
        // getDao is asked once per helper; later calls return the same DAO.
        if (rechargeDao == null)
            rechargeDao = getDao(Recharge.class);
        return rechargeDao;
    }

    public Dao<User, String> getUserDao() throws SQLException {
        if (userDao == null)
            userDao = getDao(User.class);
        return userDao;
    }

    /**
     * Deletes the recharges left in the "Created" state, the ones never sent.
     */
    public void removeCreatedRecharges() throws SQLException {
        DeleteBuilder<Recharge, Integer> builder = getRechargeDao().deleteBuilder();
        // "status" is the column ORMLite names after the Recharge field of that name.
        builder.where().eq("status", "Created");
        builder.delete();
    }

    /**
     * The next generated recharge id becomes count + 1, following the server's count.
     */
    public void updateSequence(int count) throws SQLException {
        // sqlite_sequence keeps one row per autoincrement table, so the old row is deleted first
        // to avoid a second row for "recharge". Example: count 40 stores seq 40, and the next
        // generated id is 41.
        getRechargeDao().executeRaw("DELETE FROM sqlite_sequence WHERE name = ?", "recharge");
        getRechargeDao().executeRaw("INSERT INTO sqlite_sequence (name, seq) VALUES (?, ?)", "recharge", String.valueOf(count));
    }
}
