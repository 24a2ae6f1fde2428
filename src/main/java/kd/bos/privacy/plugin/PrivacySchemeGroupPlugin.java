/*
 * Edits a privacy grouping definition: the user picks a grouping field in combofield, then clicks
 * textfield to choose base-data records from a list form. The chosen IDs are kept in the page
 * cache under BaseDataIds, not in the model. On save, saveandnew or submit, beforeDoOperation
 * writes the field and IDs as JSON into the data field. afterBindData reads that JSON back,
 * refills the cache and rebuilds the name text. Changing combofield drops the cached IDs and the
 * text.
 */
package kd.bos.privacy.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分组定义
 * 
 */
public class PrivacySchemeGroupPlugin extends AbstractBillPlugIn {
	/**
	 * 过滤容器ID
	 */
	private static final String KEY_FILTERGRIDAP = "filtergridap";
	/**
	 * 行政组织实体ID
	 */
	private static final String KEY_BOS_ADMINORG = "bos_adminorg";
	/**
	 * 多语言资源所属项目
	 */
	private static final String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";


	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		// textfield is registered for clicks so that clicking it opens the selection list through
		// click and showBaseDataForm.
		this.addClickListeners("textfield");
		super.registerListener(e);
	}

	@Override
	public void beforeBindData(final EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		// 赋初始默认值
		Object combo = this.getModel().getValue("combofield1");
		if (combo == null || StringUtils.isBlank(combo.toString())) {
			this.getModel().setValue("combofield1", "0");
		}

		// data holds JSON written by beforeDoOperation, shaped like {"fieldname": <combo value>,
		// "basedataids": [1, 2]}.
		String data = this.getModel().getDataEntity().getString("data");
		if (StringUtils.isNotEmpty(data)) {
			Map<?, ?> map = SerializationUtils.fromJsonString(data, Map.class);

			Object fieldname = map.get("fieldname");
			if (fieldname instanceof String) {
				// Only a fieldname that getEntityId recognizes is restored. For any other value
				// combofield stays unset and no IDs are cached.
				String entityId = getEntityId((String) fieldname);
				if (StringUtils.isNotEmpty(entityId)) {
					// propertyChanged clears the cached IDs and textfield whenever combofield
					// changes, so the IDs and names are restored only after this assignment.
					this.getModel().setValue("combofield", fieldname);// 赋值下拉字段

					Object basedataids = map.get("basedataids");
					if (basedataids instanceof List) {
						List<Long> ids = new ArrayList<>(6);
						// JSON numbers may not come back as Long, so other values are parsed
						// through their string form: Integer 42 becomes "42", then 42L. A
						// non-numeric entry throws NumberFormatException.
						for (Object basedataid : (List<?>) basedataids) {
							if (basedataid instanceof Long) {
								ids.add((Long) basedataid);
							} else {
								ids.add(Long.parseLong(String.valueOf(basedataid)));
							}
						}
						if (!ids.isEmpty()) {
							Object[] idArray = ids.toArray();
							this.setBaseData(idArray);

							MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
							// The names of the loaded records are joined with a full-width
							// semicolon after each one, so records A and B give "A；B；".
							DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idArray, entityType);
							if (dynamicObjects != null) {
								StringBuilder sb = new StringBuilder();
								for (DynamicObject dObj : dynamicObjects) {
									sb.append(dObj.get("name")).append("；");
								}
								this.getModel().setValue("textfield", sb.toString());// 赋值文本框框
							}
						}
					}
				}
			}
			// Marks the model unchanged so that the restoring setValue calls above do not count as
			// user edits.
			this.getModel().setDataChanged(false);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// 自定义校验
		if (args.getSource() instanceof AbstractOperate) {
			AbstractOperate oper = (AbstractOperate) args.getSource();
			if (oper.getOperateKey().equals("save") || oper.getOperateKey().equals("saveandnew")
					|| oper.getOperateKey().equals("submit")) {

				String combofield = this.getModel().getDataEntity().getString("combofield");
				// The IDs come from the page cache, so what gets saved is the selection last made
				// in closedCallBack or restored in afterBindData.
				Object[] ids = this.getBaseData();

				// If either the grouping field or the ID list is missing, a tip is shown and the
				// operation is cancelled before data is written.
				if (StringUtils.isEmpty(combofield) || ids.length == 0) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("分组依据不能为空。", "PrivacySchemeGroupPlugin_3",
									BOS_PRIVACY_PLUGIN, new Object[0]));
					args.setCancel(true);
					return;
				}

				Map<String, Object> map = new HashMap<>(6);
				map.put("fieldname", combofield);
				// The ID array is serialized as a JSON array, which afterBindData later reads back
				// as a List.
				map.put("basedataids", ids);

				String jsonString = SerializationUtils.toJsonString(map);
				this.getModel().setValue("data", jsonString);
			}
		}
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs oper) {
		super.afterDoOperation(oper);
		if (oper.getOperateKey().equals("save") || oper.getOperateKey().equals("saveandnew")
				|| oper.getOperateKey().equals("submit")) {
			// Clears PrivacyDataCenterManager's cache after the same three operations that write
			// data.
			PrivacyDataCenterManager.clearCache();// 重置分组缓存
		}
	}

	@SuppressWarnings("unused")
	private static MainEntityType getProxyEntityType() {
		MainEntityType dt = new MainEntityType();
		dt.setName("proxyentity");

		DynamicObjectCollection privacyGroupbyColl =
				QueryServiceHelper.query("privacy_groupby", "id,number,name,type", new QFilter[] {});
		for (DynamicObject dObj : privacyGroupbyColl) {
			String type = dObj.getString("type");
			String id = dObj.getString("id");
			String name = dObj.getString("name");

			BasedataProp basedataProp = new BasedataProp();// 属性对象
			basedataProp.setName(id);// 系统属性名
			basedataProp.setDisplayName(new LocaleString(name));
			basedataProp.setBaseEntityId(type);// 基础资料ID

			RefEntityType refEntityType = RefEntityTypeCache.getRefEntityType(type, false);
			basedataProp.setComplexType(refEntityType);
			LongProp idProp = new LongProp();
			idProp.setName(id);
			basedataProp.setRefIdPropName(idProp.getName());
			basedataProp.setRefIdProp(idProp);

			dt.addProperty(basedataProp);
		}

		return dt;
	}

	@SuppressWarnings("unused")
	private FilterCondition getFilterCondition() {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FILTERGRIDAP);
		return filterGrid.getFilterGridState().getFilterCondition();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The source is cast to Control, and only textfield has an action.
		Control source = (Control) evt.getSource();
		switch (source.getKey()) {
		case "textfield":
			showBaseDataForm();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The property name is matched case-insensitively.
		if ("combofield".equalsIgnoreCase(e.getProperty().getName())) {
			clearBaseData();// 下拉框的值变了，之前选择的基础资料就不对了，需清空
			this.getModel().setValue("textfield", null);// 清空文本框框
		}
	}

	private void showBaseDataForm() {
		// Nothing opens until a grouping field is chosen.
		String combofield = this.getModel().getDataEntity().getString("combofield");
		if (StringUtils.isEmpty(combofield)) {
			return;
		}

		// formId is null when getEntityId does not recognize combofield.
		String formId = getEntityId(combofield);

		ListShowParameter showListForm = CoreShowFormHelper.createShowListForm(formId, true);
		// The action id "showBaseDataForm" is the one closedCallBack checks.
		showListForm.setCloseCallBack(new CloseCallBack(this, "showBaseDataForm"));
		// The list opens with the cached IDs preselected, and with none when the cache is empty.
		showListForm.setSelectedRows(getBaseData());
		this.getView().showForm(showListForm);
	}

	/**
	 * Maps each of three fixed combo values to an entity ID (bos_org, bd_country or bos_adminorg).
	 * Any other value returns null.
	 */
	private static String getEntityId(String combofield) {
		String entity = null;
		if ("2153732416147460096".equals(combofield))
			entity = "bos_org";
		else if ("2153731985300164608".equals(combofield))
			entity = "bd_country";
		else if ("2153732623027310592".equals(combofield))
			entity = KEY_BOS_ADMINORG;
		return entity;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if ("showBaseDataForm".equals(evt.getActionId())) {
			// When the list closes without returning a row collection, the cached IDs and
			// textfield are left as they were.
			if (!(evt.getReturnData() instanceof ListSelectedRowCollection)) {
				return;
			}
			ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) evt.getReturnData();
			// The returned primary keys replace the previous cached selection as a whole.
			Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
			this.setBaseData(primaryKeyValues);

			// 显示基础资料的名称
			StringBuilder sb = new StringBuilder();
			for (ListSelectedRow listSelectedRow : listSelectedRows) {
				sb.append(listSelectedRow.getName()).append("；");
			}
			this.getModel().setValue("textfield", sb.toString());// 赋值文本框框
		}
	}

	private void setBaseData(Object[] ids) {
		// The page cache stores strings, so the IDs are kept as a JSON array.
		this.getView().getPageCache().put("BaseDataIds", SerializationUtils.toJsonString(ids));
	}

	private Object[] getBaseData() {
		String str = this.getView().getPageCache().get("BaseDataIds");
		// A missing key yields an empty array, which makes beforeDoOperation reject the save.
		if (StringUtils.isEmpty(str)) {
			return new Object[] {};
		}
		// Every cached value is read back as a Long.
		List<Long> ids = SerializationUtils.fromJsonStringToList(str, Long.class);
		return ids.toArray();
	}

	private void clearBaseData() {
		// After removal, getBaseData returns an empty array until a new selection is made.
		this.getView().getPageCache().remove("BaseDataIds");
	}
}
