/*
 * Form plugin that assigns privacy scheme configurations to a privacy group. When the form opens,
 * it reads the group id from a custom show parameter and preselects the configurations with group
 * id 0 that share scheme codes with the group's current ones. On OK, it reads the group's
 * condition and field mapping and warns the parent view about schemes whose desensitized entities
 * lack a mapping. It then compares the selected scheme codes with the assigned ones, copies new
 * ones into the group and deletes dropped ones in one transaction. Finally it clears the privacy
 * cache and closes the form.
 */
package kd.bos.privacy.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PrivacyGroupAssignPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(PrivacyGroupAssignPlugin.class);

    /**
     * Resource project name passed to every ResManager lookup of the tip and warning texts.
     */
    private static final String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Both buttons notify this plugin, but click acts only on btnok; a btncancel click does
        // nothing here.
        Button btn = this.getControl("btnok");
        btn.addClickListener(this);
        Button btnCancel = this.getControl("btncancel");
        btnCancel.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The group id arrives as a string; when it is absent or empty, nothing is preselected.
        String privacygroup = (String) this.getView().getFormShowParameter().getCustomParam("privacygroup");
        if (StringUtils.isEmpty(privacygroup)) {
            return;
        }
        // Long.parseLong throws NumberFormatException if the parameter is not numeric.
        Long groupId = Long.parseLong(privacygroup);
        this.getModel().setValue("privacygroup", groupId);
        DynamicObjectCollection qColl = QueryServiceHelper.query("t_privacy_scheme_config", "id,fscheme_code", new QFilter[]{new QFilter("group.id", "=", groupId)});
        if (qColl == null || qColl.isEmpty()) {
            return;
        }
        List<String> fscheme_codes = new ArrayList(6);
        for (DynamicObject dObj : qColl) {
            fscheme_codes.add(dObj.getString("fscheme_code"));
        }

        // The multi-select field holds ids of the group-0 configurations, so the group's scheme
        // codes are mapped back to those rows. For example, if the group has codes A and B and the
        // group-0 rows for A and B have ids 11 and 12, privacyscheme is set to [11, 12].
        DynamicObjectCollection newQColl = QueryServiceHelper.query("t_privacy_scheme_config", "id", new QFilter[]{new QFilter("group.id", "=", 0).and(new QFilter("fscheme_code", "in", fscheme_codes.toArray()))});

        if (newQColl == null || newQColl.isEmpty()) {
            return;
        }
        List<Long> schemeconfigIds = new ArrayList(newQColl.size());

        for (DynamicObject dObj : newQColl) {
            schemeconfigIds.add(dObj.getLong("id"));
        }

        this.getModel().setValue("privacyscheme", schemeconfigIds.toArray());
    }

    @Override
    public void click(EventObject evt) {
        if (((Button) evt.getSource()).getKey().equals("btnok")) {
            this.actionOk();
        }
    }

    private void actionOk() {
        DynamicObject privacygroup = this.getModel().getDataEntity().getDynamicObject("privacygroup");
        if (privacygroup == null) {
            this.getView().showTipNotification(ResManager.loadKDString("隐私分组不能为空。", "PrivacyGroupAssignPlugin_1", BOS_PRIVACY_PLUGIN, new Object[0]));
            return;
        }
        // data is JSON whose fieldname is a privacy_groupby id held as a string and whose
        // basedataids is a list. If data is empty or that record is missing, groupByMap stays
        // empty and the method returns at the isEmpty check without saving anything.
        String data = privacygroup.getString("data");
        Map<Long, Map<String, String>> groupByMap = new HashMap<>(6);
        if (StringUtils.isNotEmpty(data)) {
            Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
            Object fieldname = dataMap.get("fieldname");
            Object basedataids = dataMap.get("basedataids");
            if (!(fieldname instanceof String) || !(basedataids instanceof List)) {
                this.getView().showTipNotification(ResManager.loadKDString("隐私分组条件不能为空。", "PrivacyGroupAssignPlugin_3", BOS_PRIVACY_PLUGIN, new Object[0]));
                return;
            }
            // Long.valueOf throws NumberFormatException if fieldname is not a numeric string.
            Long groupById = Long.valueOf((String) fieldname);

            DynamicObject privacyGroupby = BusinessDataServiceHelper.loadSingleFromCache(groupById, "privacy_groupby");
            if (privacyGroupby != null) {
                Map<String, String> map = new LinkedHashMap<>(6);
                groupByMap.put(groupById, map);

                DynamicObjectCollection collection = privacyGroupby.getDynamicObjectCollection("ffeildsentry");
                for (DynamicObject dObj : collection) {
                    String fentityNumber = dObj.getString("fentity_number");
                    String ffieldIdent = dObj.getString("ffield_ident");
                    // Rows missing either the entity number or the field identifier are skipped,
                    // so those entities count as unmapped in the check below.
                    if (!kd.bos.util.StringUtils.isNotEmpty(fentityNumber) || !kd.bos.util.StringUtils.isNotEmpty(ffieldIdent)) {
                        continue;
                    }
                    map.put(fentityNumber, ffieldIdent);
                }
            }
        }

        if (groupByMap.isEmpty()) {
            return;
        }

        // Keys the group's assigned configurations by scheme code; if two rows share a code, the
        // later id replaces the earlier one.
        DynamicObject[] qColl = BusinessDataServiceHelper.load("t_privacy_scheme_config", "id,fscheme_code", new QFilter[]{new QFilter("group.id", "=", privacygroup.getPkValue())});

        Map<String, Long> schemeconfigIds = new LinkedHashMap<>(6);

        if (qColl != null) {
            for (DynamicObject dObj : qColl) {
                schemeconfigIds.put(dObj.getString("fscheme_code"), dObj.getLong("id"));
            }
        }

        // Keys the user's selection by scheme code in selection order; these are the ids of the
        // chosen source configurations, not of the group's copies.
        DynamicObjectCollection privacyscheme = this.getModel().getDataEntity().getDynamicObjectCollection("privacyscheme");
        Map<String, Long> nowIds = new LinkedHashMap<>(8);

        if (privacyscheme != null) {
            for (DynamicObject dObj : privacyscheme) {
                DynamicObject fbasedataid = dObj.getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    nowIds.put(fbasedataid.getString("fscheme_code"), (Long) fbasedataid.get("id"));
                }
            }
        }


        // The full selected configurations are loaded so that their desensitization entries can be
        // checked against the group's field mapping.
        DynamicObject[] tPrivacySchemeConfigs = BusinessDataServiceHelper.load(nowIds.values().toArray(), EntityMetadataCache.getDataEntityType("t_privacy_scheme_config"));
        if (tPrivacySchemeConfigs != null) {
            List<Tuple<String, Map<String, String>>> errorList = new ArrayList<>(6);
            for (DynamicObject dObj : tPrivacySchemeConfigs) {
                DynamicObjectCollection tPrivacySchemeDesen = dObj.getDynamicObjectCollection("t_privacy_scheme_desen");
                if (tPrivacySchemeDesen == null) {
                    continue;
                }
                Map<String, String> map = new LinkedHashMap<>(6);
                for (DynamicObject desen : tPrivacySchemeDesen) {
                    String entityNumber = desen.getString("fdense_entity_number");
                    if (StringUtils.isNotEmpty(entityNumber)) {
                        String entityName = entityNumber;
                        try {
                            // The entity number stays as the label if the metadata lookup throws.
                            // A null display name gives an empty label.
                            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                            entityName = (entityType.getDisplayName() == null) ? "" : entityType.getDisplayName().toString();
                        } catch (Exception e) {
                            log.error(e);
                        }

                        // groupByMap holds at most one mapping here. For example, a scheme that
                        // desensitizes entities X and Y, checked against a mapping that has only
                        // X, records Y under that scheme's name.
                        for (Map.Entry<Long, Map<String, String>> longMapEntry : groupByMap.entrySet()) {
                            Map<String, String> valueMap = longMapEntry.getValue();
                            if (!valueMap.containsKey(entityNumber)) {
                                map.put(entityNumber, entityName);
                            }
                        }
                    }
                }
                if (!map.isEmpty()) {
                    errorList.add(new Tuple(dObj.getString("fscheme_name"), map));
                }
            }
            if (!errorList.isEmpty()) {
                // The warning is shown only when a parent view exists, and it does not stop the
                // assignment; the save below still runs.
                if (this.getView().getParentView() != null) {
                    String msg = ResManager.loadKDString("存在某些隐私方案的实体还未配置分组参数映射，请点击列表上方操作配置。", "PrivacyGroupAssignPlugin_4",BOS_PRIVACY_PLUGIN, new Object[0]);
                    StringBuilder sb = new StringBuilder(msg);
                    sb.append("\r\n");
                    for (int i = 0; i < errorList.size(); i++) {
                        Tuple<String, Map<String, String>> tuple = errorList.get(i);
                        sb.append(i + 1).append(".").append(tuple.item1).append("-");

                        for (Map.Entry<String, String> entry : tuple.item2.entrySet()) {
                            sb.append(entry.getValue()).append(",");
                        }
                        // Removes the trailing comma; each recorded map is non-empty, so at least
                        // one comma was appended.
                        sb.setLength(sb.length() - 1);
                        sb.append("\r\n");
                    }
                    this.getView().getParentView().showMessage(sb.toString());
                    // The message was queued on the parent view, so its pending actions are sent
                    // along with this view's response.
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }
        }

        // If the group has codes {A, B} and the selection has {B, C}, C's source id goes into
        // addIds and A goes into removedSchemeCodes. B is left untouched.
        List<Object> addIds = new ArrayList<>(nowIds.size());

        for (Map.Entry<String, Long> entry : nowIds.entrySet()) {
            if (!schemeconfigIds.containsKey(entry.getKey())) {
                addIds.add(entry.getValue());
            }
        }

        List<Object> removedSchemeCodes = new ArrayList<>(nowIds.size());

        for (Map.Entry<String, Long> entry : schemeconfigIds.entrySet()) {
            if (!nowIds.containsKey(entry.getKey())) {
                removedSchemeCodes.add(entry.getKey());
            }
        }

        this.actionAssign(addIds, privacygroup, removedSchemeCodes);
    }

    private void actionAssign(List<Object> addIds, DynamicObject privacygroup, List<Object> removedSchemeCodes) {
        // Loads the selected source configurations so that each one can be copied into the group
        // rather than moved.
        DynamicObject[] tPrivacySchemeConfigs = BusinessDataServiceHelper.load(addIds.toArray(), EntityMetadataCache.getDataEntityType("t_privacy_scheme_config"));
        List<DynamicObject> list = new ArrayList<>(6);
        if (tPrivacySchemeConfigs != null) {
            // Copy each newly selected scheme into the group; encryption entries are not carried over
            for (DynamicObject dObj : tPrivacySchemeConfigs) {
                // Each copy is bound to the target group with status 1. Its encryption entries are
                // cleared, while its desensitization entries are kept.
                DynamicObject newObj = (DynamicObject) OrmUtils.clone(dObj, true, true);
                newObj.set("group", privacygroup);
                newObj.set("fscheme_status", 1);

                DynamicObjectCollection tPrivacySchemeEncrypt = newObj.getDynamicObjectCollection("t_privacy_scheme_encrypt");
                if (tPrivacySchemeEncrypt != null) {
                    tPrivacySchemeEncrypt.clear();
                }
                list.add(newObj);
            }
        }
        // Save and delete share one transaction. Any exception marks it for rollback and is
        // rethrown, so neither the new copies nor the deletions persist, and the form stays open.
        try (TXHandle txHandle = TX.required()) {
            try {
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));

                if (!removedSchemeCodes.isEmpty()) {
                    // The delete is limited to this group's rows with the removed codes, so other
                    // groups using the same codes keep their configurations.
                    DeleteServiceHelper.delete("t_privacy_scheme_config", new QFilter[]{new QFilter("fscheme_code", "in", removedSchemeCodes.toArray()).and(new QFilter("group.id", "=", privacygroup.getPkValue()))});
                }

                PrivacyDataCenterManager.clearCache();
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
        // The cache is cleared again after the transaction closes, so later reads load the
        // committed rows.
        PrivacyDataCenterManager.clearCache();
        this.getView().close();
    }

}
