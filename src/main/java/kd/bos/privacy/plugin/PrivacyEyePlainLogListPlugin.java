/*
 * Fills display columns in a list of privacy plain-view logs with the user name, user number,
 * organisation name and entity name for each row. beforePackageData runs once per page. It
 * collects the opid and orgid values from the page rows and queries bos_user and bos_org for them
 * by id. It also builds an entity-name lookup through PrivacyPluginUtil. packageData then reads
 * these instance fields per cell, so they must be filled for the current page before cells are
 * formatted.
 */
package kd.bos.privacy.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 罗列表显示用户名等信息
 */
public class PrivacyEyePlainLogListPlugin extends AbstractListPlugin {

    /**
     * Maps a user id to a map with "name" and "number", and an org id to a map with "name". Both
     * are rebuilt on each page.
     */
    Map<Long, Map<String, Object>> mapUser;
    Map<Long, Map<String, Object>> mapOrg;

    /**
     * Only element 0 is read later, as a map from entity number to an object carrying a "name"
     * property.
     */
    List<Map<String, DynamicObject>> entityNames;


    public void beforePackageData(BeforePackageDataEvent e) {

        DynamicObjectCollection pageData = e.getPageData();
        if ((pageData == null) || pageData.isEmpty()) {
            return;
        }

        List<Long> opids = new ArrayList();
        List<Long> orgids = new ArrayList();
        for (DynamicObject dynamicObject : pageData) {
            // The lookup uses the entity_name and entity_number columns with bos_entityinfo, and
            // is built from the whole page.
            QueryConfigPrivacy entityConfig = new QueryConfigPrivacy("entity_name", "entity_number", "bos_entityinfo");
            entityNames = PrivacyPluginUtil.getEntityNameById(pageData, entityConfig);
            opids.add(dynamicObject.getLong("opid"));
            orgids.add(dynamicObject.getLong("orgid"));
        }
        if (!opids.isEmpty()) {
            // A single query with an "in" filter over all collected ids. Duplicate ids in the list
            // still yield one map entry per user.
            DynamicObjectCollection userColl = QueryServiceHelper.query("bos_user", "id,name,number", new QFilter[]{new QFilter("id", "in", opids)});
            mapUser = new HashMap(userColl.size());
            if (userColl != null) {
                for (DynamicObject dObj : userColl) {
                    Map<String, Object> user = new HashMap(1);
                    mapUser.put(dObj.getLong("id"), user);
                    user.put("name", dObj.get("name"));
                    user.put("number", dObj.get("number"));
                }
            }
        }

        if (!orgids.isEmpty()) {
            DynamicObjectCollection orgColl = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", orgids)});
            mapOrg = new HashMap(orgColl.size());
            if (orgColl != null) {
                for (DynamicObject dObj : orgColl) {
                    Map<String, Object> org = new HashMap(1);
                    mapOrg.put(dObj.getLong("id"), org);
                    org.put("name", dObj.get("name"));
                }
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Each column key picks its source. username and opnumber come from the user map by opid,
        // orgname comes from the org map by orgid, and entity_name comes from the entity lookup by
        // entity_number.
        if ("username".equals(e.getColKey())) {
            DynamicObject rowData = e.getRowData();
            Long opid = rowData.getLong("opid");
            if (mapUser.get(opid) != null) {
                e.setFormatValue(mapUser.get(opid).get("name"));
            }
        }
        if ("opnumber".equals(e.getColKey())) {
            DynamicObject rowData = e.getRowData();
            Long opid = rowData.getLong("opid");
            if (mapUser.get(opid) != null) {
                e.setFormatValue(mapUser.get(opid).get("number"));
            }
        }
        if ("orgname".equals(e.getColKey())) {
            DynamicObject rowData = e.getRowData();
            Long orgid = rowData.getLong("orgid");
            if (mapOrg.get(orgid) != null) {
                e.setFormatValue(mapOrg.get(orgid).get("name"));
            }
        }
        if ("entity_name".equals(e.getColKey())) {
            DynamicObject rowData = e.getRowData();
            String entity_number = rowData.getString("entity_number");
            // The entity name is set only when the lookup list exists and its first element holds
            // the entity number. Otherwise the cell keeps its own value.
            if (entityNames != null && entityNames.size() > 0 && entityNames.get(0) != null
                    && entityNames.get(0).get(entity_number) != null) {
                e.setFormatValue(entityNames.get(0).get(entity_number).get("name").toString());
            }
        }
    }
}
