/*
 * Stores one transmitter record and a table of CGM history events in SQLite through DBHelper, so
 * init must run before any other method because each one reaches the database through that helper.
 * History rows are matched on deviceSn, sensorIndex and eventIndex by the existence check, the
 * data update and both batch writers. The batch writers wrap a whole list in one transaction and
 * pass their open database to the overloads that take SQLiteDatabase. Reads turn cursor rows into
 * GlucoseEntity or CgmsHistoryEntity objects, and queryGlucoseData sorts rows by eventType into
 * the lists of a HistoryEntity.
 */
package com.zenlator.cgmlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenlator.cgmlib.LogUtils;
import com.zenlator.cgmlib.db.inter.ICgmHistoryService;
import com.zenlator.cgmlib.db.inter.ITransmitterService;
import com.zenlator.cgmlib.entity.CgmsHistoryEntity;
import com.zenlator.cgmlib.entity.GlucoseEntity;
import com.zenlator.cgmlib.entity.HistoryEntity;
import com.zenlator.cgmlib.entity.TransmitterEntity;
import com.zenlator.cgmlib.mode.CgmMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton data-access layer over the local SQLite store for the transmitter record and CGM
 * history rows. Every method opens the writable database and closes it before returning; those
 * handed a batch's database leave it open.
 */
public class DbManager implements ITransmitterService , ICgmHistoryService {
    /**
     * Built eagerly when the class loads, but dbHelper stays null until init runs, so any database
     * call made before init throws a NullPointerException.
     */
    private static DbManager instance = new DbManager();
    DBHelper dbHelper;
    private DbManager() {
    }

    public static DbManager getInstance() {
        return instance;
    }
    /**
     * Creates the helper for the file cgmlib.db in the given context. Call it once at startup; a
     * second call replaces the helper that every later call uses.
     */
    public void init(Context context){
        dbHelper = new DBHelper(context,"cgmlib.db", null, 0);
    }

    @Override
    public void onTransmitterAdd(TransmitterEntity bean) {
        // Clearing the table first leaves this record as the only row written by this method, so
        // getTransmitter, which reads the first row, returns it. The delete opens and closes its
        // own database, and it finishes before this method opens another.
        onTransmitterDelete();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceMac",bean.deviceMac);
        values.put("deviceSn",bean.deviceSn);
        values.put("token",bean.token);
        values.put("sensorFirstTime",bean.sensorFirstTime);
        values.put("expirationTime",bean.expirationTime);
        values.put("sensorIndex",bean.sensorIndex);
        values.put("eventIndex",bean.eventIndex);
        values.put("isSensorInsertError",bean.isSensorInsertError);
        values.put("fullEventIndex",bean.fullEventIndex);
        values.put("fullSensorIndex",bean.fullSensorIndex);

        // insert returns the new row id, or -1 on failure; the value is only logged, so a failed
        // insert still returns normally after the table has been emptied.
        long rowId = db.insert("TransmitterEntity", null, values);
        LogUtils.e("插入发射器数据成功:"+rowId);
        db.close();
    }

    @Override
    public void onTransmitterDelete() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("TransmitterEntity",  null, null);
        db.close();
        LogUtils.e("删除发射器数据成功:");
    }

    @Override
    public TransmitterEntity getTransmitter() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("TransmitterEntity",null,null,null,
                null,null,null,null);


        LogUtils.d("count:"+cursor.getCount() );
        if(cursor.getCount()>0){

            cursor.moveToFirst();
            TransmitterEntity entity = new TransmitterEntity();
            entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
            entity.setDeviceMac(cursor.getString(cursor.getColumnIndex("deviceMac")));
            entity.setDeviceSn(cursor.getString(cursor.getColumnIndex("deviceSn")));
            entity.setToken(cursor.getString(cursor.getColumnIndex("token")));
            entity.isSensorInsertError = cursor.getInt(cursor.getColumnIndex("isSensorInsertError"));
            entity.setEventIndex(cursor.getInt(cursor.getColumnIndex("eventIndex")));
            entity.sensorFirstTime = cursor.getInt(cursor.getColumnIndex("sensorFirstTime"));
            entity.setExpirationTime(cursor.getInt(cursor.getColumnIndex("expirationTime")));
            entity.setFullEventIndex(cursor.getInt(cursor.getColumnIndex("fullEventIndex")));
            entity.setFullSensorIndex(cursor.getInt(cursor.getColumnIndex("fullSensorIndex")));
            entity.setSensorIndex(cursor.getInt(cursor.getColumnIndex("sensorIndex")));
            cursor.close();
            db.close();
            return entity;
        }
        cursor.close();
        db.close();
        return null;
    }

    @Override
    public void onTransmitterUpdate(TransmitterEntity bean) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceMac",bean.deviceMac);
        values.put("deviceSn",bean.deviceSn);
        values.put("token",bean.token);
        values.put("expirationTime",bean.expirationTime);
        values.put("sensorIndex",bean.sensorIndex);
        values.put("eventIndex",bean.eventIndex);
        values.put("isSensorInsertError",bean.isSensorInsertError);
        values.put("fullEventIndex",bean.fullEventIndex);
        values.put("fullSensorIndex",bean.fullSensorIndex);
        values.put("sensorFirstTime",bean.sensorFirstTime);
        db.update("TransmitterEntity", values, "deviceSn=?", new String[]{bean.deviceSn});
        db.close();
    }

    @Override
    public void addHistory(CgmsHistoryEntity entity) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceTimeL",String.valueOf(entity.deviceTimeL));
        values.put("deviceTime",entity.deviceTime);
        values.put("eventIndex",entity.eventIndex);
        values.put("sensorIndex",entity.sensorIndex);
        values.put("dataStatus",entity.dataStatus);
        values.put("eventType",entity.eventType);
        values.put("eventValue",String.valueOf(entity.eventValue));
        values.put("data",entity.data);
        values.put("deviceSn",entity.deviceSn);
        db.insert("CgmsHistoryEntity", null, values);
        LogUtils.e("插入历史数据成功:"+entity.eventIndex);
        db.close();
    }

    @Override
    public void updateHistory(CgmsHistoryEntity entity) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("data",entity.data);
        db.update("CgmsHistoryEntity", values, "deviceSn=? and sensorIndex =? and eventIndex=?", new String[]{entity.deviceSn,String.valueOf(entity.sensorIndex),String.valueOf(entity.eventIndex)});
        LogUtils.e("更新历史数据成功:"+entity.eventIndex);
        db.close();
    }
    @Override
    public void deleteAllHistory() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("CgmsHistoryEntity",  null, null);
        db.close();
        LogUtils.e("删除历史数据成功:");
    }

    @Override
    public boolean isExistHistory(CgmsHistoryEntity entity) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("CgmsHistoryEntity",null,"deviceSn=? and sensorIndex =? and eventIndex=? ",new String[]{entity.deviceSn,String.valueOf(entity.sensorIndex),String.valueOf(entity.eventIndex)},
                null,null,null,null);
        if(cursor.getCount()>0){
            cursor.close();
            db.close();
            return true;
        }
        cursor.close();
        db.close();
        return false;
    }

    /**
     * Runs on the caller's open database and leaves it open. Inside a transaction it also sees
     * rows inserted earlier in that transaction, which is how duplicates within one batch are
     * skipped.
     */
    public boolean isExistHistory(SQLiteDatabase db,CgmsHistoryEntity entity) {
        Cursor cursor = db.query("CgmsHistoryEntity",null,"deviceSn=? and sensorIndex =? and eventIndex=? ",new String[]{entity.deviceSn,String.valueOf(entity.sensorIndex),String.valueOf(entity.eventIndex)},
                null,null,null,null);
        if(cursor.getCount()>0){
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Same column mapping as the single-row addHistory, but it works on the caller's database and
     * does not close it, so it can run inside a transaction.
     */
    public void addHistory(SQLiteDatabase db, CgmsHistoryEntity entity) {
        ContentValues values = new ContentValues();
        values.put("deviceTimeL",String.valueOf(entity.deviceTimeL));
        values.put("deviceTime",entity.deviceTime);
        values.put("eventIndex",entity.eventIndex);
        values.put("sensorIndex",entity.sensorIndex);
        values.put("dataStatus",entity.dataStatus);
        values.put("eventType",entity.eventType);
        values.put("eventValue",String.valueOf(entity.eventValue));
        values.put("data",entity.data);
        values.put("deviceSn",entity.deviceSn);
        db.insert("CgmsHistoryEntity", null, values);
        LogUtils.e("插入历史数据成功:"+entity.eventIndex);
    }
    /**
     * Stamps every entity with deviceSn, which changes the caller's objects, then inserts only
     * those whose three-part key is absent. For example, a list of three where one event is
     * already stored inserts two rows, and sending the same list again inserts none.
     */
    public void addHistory(List<CgmsHistoryEntity> listHistory,String deviceSn) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (CgmsHistoryEntity entity:listHistory) {
                entity.deviceSn = deviceSn;
                if (!isExistHistory(db, entity)) {
                    addHistory(db, entity);
                }
            }
            // Transaction is successful and all the records have been inserted
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception goes back to the caller. The finally block then ends the transaction
            // without marking it successful, which rolls back every insert from this batch, and
            // the close on the line after the try block is skipped.
            throw e;
        } finally {
            // End the transaction
            db.endTransaction();
        }

        db.close();
    }
    /**
     * Insert-or-update version of the batch add. Events already stored get only their data column
     * replaced, and new events are inserted, all in one transaction that rolls back if any step
     * throws.
     */
    public void updateHistory(List<CgmsHistoryEntity> listHistory,String deviceSn) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (CgmsHistoryEntity entity:listHistory) {
                entity.deviceSn = deviceSn;
                if (!isExistHistory(db, entity)) {
                    addHistory(db, entity);
                }else {
                    updateHistory(db, entity);
                }
            }
            // Transaction is successful and all the records have been inserted or updated
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            // End the transaction
            db.endTransaction();
        }

        db.close();
    }
    /**
     * Works on the caller's database inside the batch transaction and, like its single-row twin,
     * changes only data for the matching key.
     */
    public void updateHistory(SQLiteDatabase db,CgmsHistoryEntity entity) {
        ContentValues values = new ContentValues();
        values.put("data",entity.data);
        db.update("CgmsHistoryEntity", values, "deviceSn=? and sensorIndex =? and eventIndex=?", new String[]{entity.deviceSn,String.valueOf(entity.sensorIndex),String.valueOf(entity.eventIndex)});
        LogUtils.e("更新历史数据成功:"+entity.eventIndex);
    }


    /**
     * Returns the highest eventIndex stored for this device and sensor, or 0 when there are none.
     * For example, rows with eventIndex 3, 7 and 5 give 7. sensorIndex is an int, so concatenating
     * it into the SQL adds only digits, while deviceSn is bound as a parameter.
     */
    public int getLastEventIndex(String deviceSn,int sensorIndex) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sql= "SELECT * FROM CgmsHistoryEntity WHERE deviceSn = ? and sensorIndex = "+sensorIndex+" order by eventIndex desc \n" +
                "limit 1";
        Cursor cursor = db.rawQuery(sql, new String[]{deviceSn});
        int eventIndex = 0;
        if(cursor.getCount()>0){
            cursor.moveToFirst();

            eventIndex = cursor.getInt(cursor.getColumnIndex("eventIndex"));
            cursor.close();
            db.close();
            return eventIndex;
        }else {
            cursor.close();
            db.close();
            return eventIndex;
        }

    }
    /**
     * Like getLastEventIndex but only counts rows whose data column is set. For example, if
     * eventIndex 5 has data and 8 has none, the result is 5, and with no such rows it is 0.
     */
    public int getLastFullEventIndex(String deviceSn,int sensorIndex) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql= "SELECT * FROM CgmsHistoryEntity WHERE data IS NOT NULL and deviceSn = ? and sensorIndex = "+sensorIndex+" order by eventIndex desc \n" +
                "limit 1";
        Cursor cursor = db.rawQuery(sql, new String[]{deviceSn});
        int eventIndex = 0;
        if(cursor.getCount()>0){
            cursor.moveToFirst();

            eventIndex = cursor.getInt(cursor.getColumnIndex("eventIndex"));
            cursor.close();
            db.close();
            return eventIndex;
        }else {
            cursor.close();
            db.close();
            return eventIndex;
        }

    }


    @Override
    public List<GlucoseEntity> getHistoryList() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("CgmsHistoryEntity",null,null,null,
                null,null,null,null);

        LogUtils.d("count:"+cursor.getCount() );
        List<GlucoseEntity> listResult = new ArrayList<>();
        if(cursor.getCount()>0){
            cursor.moveToFirst();

            // Steps the cursor once per row counted, calling moveToNext after each read, so the
            // loop never reads past the last row.
            for (int m = 0; m <cursor.getCount() ; m++) {
                GlucoseEntity entity = new GlucoseEntity();

                entity.data=cursor.getString(cursor.getColumnIndex("data"));
                entity.deviceSn= cursor.getString(cursor.getColumnIndex("deviceSn"));
                entity.deviceTime = cursor.getString(cursor.getColumnIndex("deviceTime"));

                listResult.add(entity);

                cursor.moveToNext();
            }

        }
        cursor.close();
        db.close();
        return listResult;
    }
    /**
     * Returns the earliest and then the latest deviceTime among rows of event types 0, 5, 6, 7, 8
     * and 14, ordered by the stored deviceTime value. An empty match gives an empty list, and a
     * single matching row gives that time twice.
     */
    public List<String> getGlucoseDateRange(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql;
        sql= "SELECT deviceTime  FROM CgmsHistoryEntity WHERE  eventType in (0,5,6,7,8,14) order by deviceTime limit 1";

        Cursor cursor = db.rawQuery(sql, null);

        LogUtils.d("result count: " + cursor.getCount());
        List<String> listResult = new ArrayList<>();
        if(cursor.getCount()>0){
            cursor.moveToFirst();

            String time=cursor.getString(cursor.getColumnIndex("deviceTime"));

            listResult.add(time);

        }
        // Closing here is needed because the variable is reassigned to a second cursor just below,
        // and the first cursor would otherwise stay open.
        cursor.close();

        sql= "SELECT deviceTime  FROM CgmsHistoryEntity WHERE  eventType in (0,5,6,7,8,14) order by deviceTime desc limit 1";

        cursor = db.rawQuery(sql, null);

        if(cursor.getCount()>0){
            cursor.moveToFirst();

            String time=cursor.getString(cursor.getColumnIndex("deviceTime"));

            listResult.add(time);

        }

        LogUtils.d("result : "  +listResult);
        cursor.close();
        db.close();
        return listResult;

    }

    /**
     * Both dates must be non-null, since getTime is called on each; the bounds are inclusive
     * millisecond values compared with deviceTimeL. The time bounds are written into the SQL as
     * numbers, while deviceSn is passed as a bound parameter.
     */
    public HistoryEntity queryGlucoseData(String deviceSn,Date startDate,Date endDate) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql;
        Cursor cursor;
        // TextUtils.isEmpty is true for null as well as "", and in both cases the query covers
        // every device.
        if (TextUtils.isEmpty(deviceSn)) {
            sql= "SELECT * FROM CgmsHistoryEntity WHERE deviceTimeL >= " +  startDate.getTime()
                    +" and  deviceTimeL "+" <= " +  endDate.getTime()
                    +" and eventType in (0,5,6,7,8,14)" ;
            cursor = db.rawQuery(sql, null);
        }else {
            sql= "SELECT * FROM CgmsHistoryEntity WHERE deviceTimeL >= " +  startDate.getTime()
                    +" and  deviceTimeL "+" <= " +  endDate.getTime()
                    +" and eventType in (0,5,6,7,8,14)"
                    +" and deviceSn= ?";
            cursor = db.rawQuery(sql, new String[]{deviceSn});
        }

        LogUtils.d("count:"+cursor.getCount() );
        HistoryEntity historyEntity = new HistoryEntity() ;
        List<GlucoseEntity> listGlucose = new ArrayList<>();
        List<GlucoseEntity> listError = new ArrayList<>();
        List<GlucoseEntity> listStartUp = new ArrayList<>();
        List<GlucoseEntity> listExpired = new ArrayList<>();
        List<GlucoseEntity> listCalibration = new ArrayList<>();

        if(cursor.getCount()>0){
            cursor.moveToFirst();

            for (int m = 0; m <cursor.getCount() ; m++) {
                GlucoseEntity entity = new GlucoseEntity();
                entity.data=cursor.getString(cursor.getColumnIndex("data"));
                entity.deviceSn= cursor.getString(cursor.getColumnIndex("deviceSn"));
                int eventType= cursor.getInt(cursor.getColumnIndex("eventType"));
                entity.deviceTime  =  cursor.getString(cursor.getColumnIndex("deviceTime"));
                // The SQL filter admits only types 0, 5, 6, 7, 8 and 14, and each of them reaches
                // one branch here. Types 7 and 8 both count as glucose readings, and only glucose
                // and calibration entries carry eventValue as their glucose string.
                if (eventType ==7 || eventType ==8){
                    entity.glucose=cursor.getString(cursor.getColumnIndex("eventValue"));
                    listGlucose.add(entity);
                }else if (eventType ==0){
                    listStartUp.add(entity);
                }else if (eventType ==5){
                    listError.add(entity);
                }else if (eventType ==6){
                    listExpired.add(entity);
                }else if (eventType ==14){
                    entity.glucose=cursor.getString(cursor.getColumnIndex("eventValue"));
                    listCalibration.add(entity);
                }

                cursor.moveToNext();
            }

        }
        // Each of the five lists is always set, empty when nothing matched, so callers can iterate
        // without null checks.
        historyEntity.listStartUp = listStartUp;
        historyEntity.listError = listError;
        historyEntity.listExpired = listExpired;
        historyEntity.listGlucose = listGlucose;
        historyEntity.listCalibration = listCalibration;
        cursor.close();
        db.close();
        return historyEntity;
    }

    @Override
    public List<GlucoseEntity> getRawHistoryList() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql= "SELECT * FROM CgmsHistoryEntity WHERE data IS NOT NULL and dataStatus = 0";

        Cursor cursor = db.rawQuery(sql, null);
        LogUtils.d("count:"+cursor.getCount() );
        List<GlucoseEntity> listResult = new ArrayList<>();
        if(cursor.getCount()>0){
            cursor.moveToFirst();

            for (int m = 0; m <cursor.getCount() ; m++) {
                GlucoseEntity entity = new GlucoseEntity();

                entity.data=cursor.getString(cursor.getColumnIndex("data"));
                entity.deviceSn= cursor.getString(cursor.getColumnIndex("deviceSn"));
                entity.deviceTime= cursor.getString(cursor.getColumnIndex("deviceTime"));

                listResult.add(entity);

                cursor.moveToNext();
            }

        }
        cursor.close();
        db.close();
        return listResult;
    }

    /**
     * Does nothing for an empty list. Otherwise it sets dataStatus to 1 on every row matching each
     * entry's deviceSn and data, so several stored rows with identical data are all marked. The
     * updates run without a transaction and commit one by one.
     */
    public void updateGlucoseData(List<GlucoseEntity> list){
        if (!list.isEmpty()){
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int i = 0;i<list.size();i++){
                GlucoseEntity entity  = list.get(i);

                ContentValues values = new ContentValues();
                values.put("dataStatus",1);
                db.update("CgmsHistoryEntity", values, "deviceSn=? and data =?", new String[]{entity.deviceSn,String.valueOf(entity.data)});

            }

            db.close();
        }
    }

    @Override
    public List<CgmsHistoryEntity> getCurDeviceHistoryList(String deviceSn,int sensorIndex) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("CgmsHistoryEntity",null,"deviceSn=? and sensorIndex =?",new String[]{deviceSn,String.valueOf(sensorIndex)},
                null,null,null,null);

        LogUtils.d("history count:"+cursor.getCount() );
        List<CgmsHistoryEntity> historyEntityList = new ArrayList<>();
        if(cursor.getCount()>0){
            cursor.moveToFirst();

            for (int m = 0; m <cursor.getCount() ; m++) {
                CgmsHistoryEntity entity = new CgmsHistoryEntity();
                entity.id=cursor.getInt(cursor.getColumnIndex("id"));

                entity.data=cursor.getString(cursor.getColumnIndex("data"));
                entity.deviceSn= cursor.getString(cursor.getColumnIndex("deviceSn"));
                entity.eventIndex = cursor.getInt(cursor.getColumnIndex("eventIndex"));
                entity.eventType = cursor.getInt(cursor.getColumnIndex("eventType"));
                entity.dataStatus  =  cursor.getInt(cursor.getColumnIndex("dataStatus"));
                entity.sensorIndex=cursor.getInt(cursor.getColumnIndex("sensorIndex"));
                entity.eventValue = Float.parseFloat(cursor.getString(cursor.getColumnIndex("eventValue")));
                entity.deviceTimeL = Long.parseLong(cursor.getString(cursor.getColumnIndex("deviceTimeL")));
                entity.deviceTime  =  cursor.getString(cursor.getColumnIndex("deviceTime"));
                historyEntityList.add(entity);

                cursor.moveToNext();
            }

        }
        cursor.close();
        db.close();
        return historyEntityList;
    }

    @Override
    public boolean isSensorInsertError(CgmMode cgmMode) {
        TransmitterEntity transmitter = cgmMode.entity;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("CgmsHistoryEntity",null,"deviceSn=? and sensorIndex =? and eventType=? ",new String[]{transmitter.deviceSn,String.valueOf(transmitter.sensorIndex), String.valueOf(5)},
                null,null,"eventIndex asc",null);
        LogUtils.d("sensor error count:"+cursor.getCount() );


        // 4 is both the minimum number of type-5 rows needed and the size of the window checked
        // below, so three or fewer rows return false without building the list.
        int count = 4;
        if(cursor.getCount()<count){
            cursor.close();
            db.close();
            return false;
        }
        List<CgmsHistoryEntity> historyEntityList = new ArrayList<>();
        if(cursor.getCount()>0){
            cursor.moveToFirst();

            for (int m = 0; m <cursor.getCount() ; m++) {
                CgmsHistoryEntity entity = new CgmsHistoryEntity();
                entity.id=cursor.getInt(cursor.getColumnIndex("id"));
                entity.data=cursor.getString(cursor.getColumnIndex("data"));
                entity.deviceSn= cursor.getString(cursor.getColumnIndex("deviceSn"));
                entity.deviceTime  =  cursor.getString(cursor.getColumnIndex("deviceTime"));
                entity.dataStatus  =  cursor.getInt(cursor.getColumnIndex("dataStatus"));
                entity.eventIndex = cursor.getInt(cursor.getColumnIndex("eventIndex"));
                entity.eventType = cursor.getInt(cursor.getColumnIndex("eventType"));
                entity.sensorIndex=cursor.getInt(cursor.getColumnIndex("sensorIndex"));
                entity.eventValue = Float.parseFloat(cursor.getString(cursor.getColumnIndex("eventValue")));
                entity.deviceTimeL = Long.parseLong(cursor.getString(cursor.getColumnIndex("deviceTimeL")));
                entity.deviceTime  =  cursor.getString(cursor.getColumnIndex("deviceTime"));
                historyEntityList.add(entity);

                cursor.moveToNext();
            }

        }

        // Error if any four consecutive sensor errors fall within two hours
        for (int i = count - 1 ; i < historyEntityList.size();i++){
            // Compares each row with the one three places earlier, so each window covers four
            // consecutive errors. For example, errors at 0, 30, 60 and 90 minutes span 5,400,000
            // ms, which is within 7,200,000, so the method returns true. Errors at 0, 50, 100 and
            // 150 minutes span 9,000,000 ms and fail that window.
            CgmsHistoryEntity entity  = historyEntityList.get(i);
            CgmsHistoryEntity entity2 = historyEntityList.get(i-(count - 1));
            if (Math.abs(entity.deviceTimeL - entity2.deviceTimeL) <= 2*60*60*1000){
                cursor.close();
                db.close();
                return true;
            }
        }
        cursor.close();
        db.close();
        return false;
    }

    @Override
    public long getSensorStartTime(String deviceSn,int sensorIndex) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("CgmsHistoryEntity",null,"deviceSn=? and sensorIndex =? and eventIndex=? ",new String[]{deviceSn,String.valueOf(sensorIndex), String.valueOf(1)},
                null,null,"eventIndex asc",null);
      LogUtils.d("getSensorStartTime count:"+cursor.getCount() );

        if(cursor.getCount()>0) {
            cursor.moveToFirst();

            // deviceTimeL is stored as a string by addHistory, so it is parsed back to a long
            // here, and parsing throws if the stored value is not numeric.
            long deviceTimeL = Long.parseLong(cursor.getString(cursor.getColumnIndex("deviceTimeL")));
            LogUtils.d("传感器开始时间 ："+new Date(deviceTimeL));
            cursor.close();
            db.close();
            return deviceTimeL;
        }
        cursor.close();
        db.close();
        return 0;
    }
}
