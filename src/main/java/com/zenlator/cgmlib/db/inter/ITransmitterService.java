/*
 * Add, read, update and delete of one stored TransmitterEntity.
 */
package com.zenlator.cgmlib.db.inter;

import com.zenlator.cgmlib.entity.TransmitterEntity;

public interface ITransmitterService {
    void onTransmitterAdd(TransmitterEntity bean);

    void onTransmitterDelete();

    TransmitterEntity getTransmitter();

    void onTransmitterUpdate(TransmitterEntity bean);
}
