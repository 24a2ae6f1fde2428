// Stand-in for the host platform: the data model of a form over one DynamicObject.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);
    Object getValue(String key, int row);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);
    DynamicObject getEntryRowEntity(String entryKey, int row);
    int getEntryRowCount(String entryKey);
    int getEntryCurrentRowIndex(String entryKey);
    void setEntryCurrentRowIndex(String entryKey, int row);
    int createNewEntryRow(String entryKey);
    int insertEntryRow(String entryKey, int row);
    int[] batchCreateNewEntryRow(String entryKey, int count);
    int[] appendEntryRow(String entryKey, int row, int count);
    void deleteEntryRow(String entryKey, int row);
    void deleteEntryRows(String entryKey, int[] rows);
    void deleteEntryData(String entryKey);

    void beginInit();
    void endInit();
    boolean isDataChanged();
    void setDataChanged(boolean changed);
    void updateCache();
    void putContextVariable(String key, Object value);

    void createNewData();
    void createNewData(DynamicObject dataEntity);
    void load(Object pkValue);
}
