// Stand-in for the host platform: one selected row of a list (primary key, number, name).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private String name;
    private String number;
    private String billNo;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setNumber(String number) { this.number = number; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }

    @Override
    public String toString() {
        return "{pk=" + primaryKeyValue + (number == null ? "" : ", number=" + number)
                + (billNo == null ? "" : ", billNo=" + billNo) + (name == null ? "" : ", name=" + name) + "}";
    }
}
