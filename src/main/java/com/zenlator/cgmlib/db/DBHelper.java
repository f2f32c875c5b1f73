/*
 * Creates the SQLite schema: a table of history events (CgmsHistoryEntity) and a table of
 * transmitter state (TransmitterEntity), each keyed by an autoincrement integer id. The version
 * argument is ignored and the helper always opens at version 1, so the empty onUpgrade is never
 * reached by a caller's version value.
 */
package com.zenlator.cgmlib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {


    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // Whatever version is passed in, 1 is used; raising this constant is what would cause
        // SQLiteOpenHelper to call onUpgrade on existing databases.
        super(context, name, factory, 1);//版本号1 版本号变化onUpgrad函数被调用
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate only when the database does not exist yet, so changes to
        // these statements do not reach databases that already exist.
        String sql = "create table CgmsHistoryEntity(id integer primary key autoincrement," +
                "deviceTime varchar(20)," +
                "deviceTimeL varchar(20)," +
                "eventIndex integer," +
                "dataStatus integer," +
                "sensorIndex integer," +
                "eventType integer," +
                "eventValue varchar(20)," +
                "deviceSn varchar(20)," +
                "data varchar(200)" +
                ")";
        db.execSQL(sql);

        String sql2 = "create table TransmitterEntity(id integer primary key autoincrement," +
                "token varchar(100)," +
                "deviceMac varchar(20)," +
                "deviceSn varchar(200)," +
                "expirationTime integer," +
                "sensorFirstTime integer," +
                "isSensorInsertError integer," +
                "sensorIndex integer," +
                "eventIndex integer," +
                "fullEventIndex integer," +
                "fullSensorIndex integer" +
                ")";
        db.execSQL(sql2);

    }

    /**
     * Left empty; with the version fixed at 1, no upgrade path leads here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


}
