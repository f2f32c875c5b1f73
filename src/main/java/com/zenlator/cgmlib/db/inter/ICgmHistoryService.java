/*
 * Storage for transmitter event records: add, update, existence check and clear-all. Readers
 * return GlucoseEntity lists, or one device's records by sn and sensor index, and two more queries
 * work per sensor.
 */
package com.zenlator.cgmlib.db.inter;

import com.zenlator.cgmlib.entity.CgmsHistoryEntity;
import com.zenlator.cgmlib.entity.GlucoseEntity;
import com.zenlator.cgmlib.mode.CgmMode;

import java.util.List;

public interface ICgmHistoryService {
    void addHistory(CgmsHistoryEntity entity);

    void updateHistory(CgmsHistoryEntity entity);

    void deleteAllHistory();

    boolean isExistHistory(CgmsHistoryEntity entity);

    List<GlucoseEntity> getHistoryList();

    List<GlucoseEntity> getRawHistoryList();

    List<CgmsHistoryEntity> getCurDeviceHistoryList(String deviceSn, int sensorIndex);

    boolean isSensorInsertError(CgmMode cgmMode);

    long getSensorStartTime(String deviceSn, int sensorIndex);
}
