/*
 * Holds three strings, selectName, selectId and entityName. They are set through the constructor
 * or the setters and read back unchanged through the getters, with no logic of their own.
 */
package kd.bos.privacy.plugin;

/**
 * Package-private, so only classes in kd.bos.privacy.plugin can create or use it.
 */
class QueryConfigPrivacy {
    private String selectName;
    private String selectId;
    private String entityName;

    public void setSelectName(String selectName) {
        this.selectName = selectName;
    }

    public void setSelectId(String selectId) {
        this.selectId = selectId;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectName() {
        return selectName;
    }

    public String getSelectId() {
        return selectId;
    }

    public String getEntityName() {
        return entityName;
    }

    public QueryConfigPrivacy(String selectName,String selectId,String entityName) {
        this.selectName = selectName;
        this.selectId = selectId;
        this.entityName = entityName;
    }
}
