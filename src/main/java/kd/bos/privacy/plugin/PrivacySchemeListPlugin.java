/*
 * Drives a tree list of privacy schemes, with a root node for the default-group schemes and group
 * nodes beneath it, plus toolbar actions that create, edit, delete and assign groups and schemes.
 * A nested data provider runs on every page fetch and replaces this list's schemeIds set with the
 * ids whose encrypt status is not '1'. packageData reads that set to render the status column, and
 * the export form receives it. Scheme deletion is gated by delete(), which both delete buttons
 * call before the operation runs. A confirmation dialog comes back through confirmCallBack, which
 * invokes the delete operation itself, and afterDoOperation then clears the privacy data center
 * cache.
 */
package kd.bos.privacy.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.ListCardView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;

public class PrivacySchemeListPlugin extends StandardTreeListPlugin
{
	private static final Log log = LogFactory.getLog(PrivacySchemeListPlugin.class);
	private final static String BOS_FORM_CORE = "bos-form-core";
    private final static String KEY_BTN_DELETE="labelap_del";
    private final static String SCHEME_ENTRY = "t_privacy_scheme_config";
    private static final String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";
	private static final String SECONDARY_DELETE_CONFIRMATION = "SecondaryDeleteConfirmation";
	/**
	 * One set per plugin instance, so per list page. Each call to
	 * PrivacySchemeListDataProvider.getData on a non-empty page replaces it; an empty page leaves
	 * the previous contents in place.
	 */
	private Set<Long> schemeIds = new HashSet<>(1);

    @Override
	public void initialize()
    {
		super.initialize();

		// Only Kingdee ISV sessions keep the export toolbar item visible; afterDoOperation opens
		// the export form for that key.
		if (!ISVServiceHelper.isKingdeeISV()) {
			getView().setVisible(false, "tblexport");
		}
	}

	@Override
	public void registerListener(EventObject e)
	{
		// The card view's delete label must be registered as a click listener, otherwise
		// beforeClick never sees KEY_BTN_DELETE. The assign button is optional and is wired only
		// when the form contains it.
		this.addClickListeners(new String[]{KEY_BTN_DELETE});
		super.registerListener(e);
		Button btn =this.getControl("btnassign");
		if(btn!=null){
			btn.addClickListener(this);
		}
	}
    
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args)
    {
    	super.beforeCreateListDataProvider(args);
    	// Swapping in the custom provider makes every page load refresh schemeIds before the
    	// status column is formatted from it.
    	args.setListDataProvider(new PrivacySchemeListDataProvider());
    }

	@Override
	public void beforeClick(BeforeClickEvent evt)
	{
		  // The key is lower-cased before the comparison, so a label key in any case still routes
		  // to delete().
		  Button btn = (Button)evt.getSource();
		  String key = btn.getKey().toLowerCase();
		  if(KEY_BTN_DELETE.equals(key))
		  {
			 // delete() returns true whenever the operation must not go ahead, so the event is
			 // cancelled exactly in those cases.
			 boolean cancel = delete();
			 evt.setCancel(cancel);  
		  }
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt)
	{
		String key = evt.getItemKey();
		if ("tbldel".equals(key)) {
			boolean cancel = delete();
			evt.setCancel(cancel);
		}
	}

	/**
	 * Runs the checks in a fixed order: a non-empty selection, then the root node being current,
	 * then no selected scheme publishing or encrypted, then no copy with the same code in a
	 * non-default group. Each failing check shows its own message and returns true. The method
	 * returns false only when every check passes.
	 */
	private boolean delete() {
		boolean cancel = false;
		BillList billList = (BillList) this.getView().getControl("billlistap");

		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows != null && !rows.isEmpty()) {

			// 1.只允许删除根节点方案
			if (getTreeListView() != null) {
				ITreeModel treeModel = getTreeListView().getTreeModel();
				if (treeModel != null) {
					// If the tree view or its model is absent this root check is skipped, and
					// deletion goes on to the data checks.
					String currentNodeId = (String) treeModel.getCurrentNodeId();
					// 判断是否为根节点
					if (!getTreeModel().getRoot().getId().equals(currentNodeId)) {
						getView().showTipNotification(ResManager.loadKDString("不允许删除分组的隐私方案，请重新选择。", "PrivacySchemeListPlugin_6", BOS_PRIVACY_PLUGIN,
								new Object[0]));
						return true;
					}
				}
			}

			// 2.删除校验
			HashSet<Object> idSets = new HashSet<>(rows.size());
			// Primary keys are collected into a set, so a row selected twice is checked only once.
			for (ListSelectedRow row : rows) {
				// 方案主键
				idSets.add(row.getPrimaryKeyValue());
			}

			// 查询数据中心方案id，顺便看下能否删除
			QFilter filter = new QFilter("id", "in", idSets);
			// 只查发布中或已加密的方案
			QFilter encryptFilter = new QFilter("t_privacy_scheme_encrypt.fencrypt_status", "=", '0')
					.or(new QFilter("t_privacy_scheme_encrypt.fencrypt_algorithm", "!=",
							"NO"));
			// The two filters are ANDed, so a row matches when its id is selected and its status
			// is '0' or its algorithm is anything but "NO". One matching row blocks the whole
			// batch. For example, if three schemes are selected and one has status '0', nothing is
			// deleted.
			QFilter[] filters = new QFilter[] { filter, encryptFilter };
			DynamicObject config = QueryServiceHelper.queryOne(SCHEME_ENTRY,
					"id,t_privacy_scheme_encrypt.fencrypt_algorithm,t_privacy_scheme_encrypt.fencrypt_status",
					filters);
			if (config != null) {
				// Status '0' selects the publishing message; any other match got here only through
				// an algorithm other than "NO", which yields the encrypted-data message.
				if ("0".equals(config.getString("t_privacy_scheme_encrypt.fencrypt_status"))) {
					getView().showErrorNotification(ResManager.loadKDString("方案正在发布中，不允许删除。", "PrivacySchemeListPlugin_0", BOS_PRIVACY_PLUGIN, new Object[0]));
				} else {
					getView().showErrorNotification(ResManager.loadKDString("隐私方案中已有数据被加密，不允许删除。", "PrivacySchemeListPlugin_1", BOS_PRIVACY_PLUGIN, new Object[0]));
				}
				return true;
			}

			// 3.分组中存在同编码方案时，需二次确认
			DynamicObjectCollection coll = QueryServiceHelper.query(SCHEME_ENTRY, "id,fscheme_code", new QFilter[] {new QFilter("id", "in", idSets) });
			if (coll != null) {
				Set<String> fscheme_codes = new HashSet<String>(coll.size());
				for (DynamicObject dObj : coll) {
					fscheme_codes.add(dObj.getString("fscheme_code"));
				}
				// Looks for any row in a group other than 0 that shares a code with a selected
				// scheme. The root list shows only group 0 (see setFilter), so a match means the
				// same scheme also sits in some group.
				boolean exists = QueryServiceHelper.exists(SCHEME_ENTRY,
						new QFilter[] { new QFilter("fscheme_code", "in", fscheme_codes).and("group", "!=", Long.valueOf(0L)) });
				// 当数据的编号在分组中存在，并且分组不为默认分组，进行二次确认
				if (exists) {
					String msg = ResManager.loadKDString("删除后，所有分组对应的隐私方案将删除，是否确认？", "PrivacySchemeListPlugin_7", BOS_PRIVACY_PLUGIN, new Object[0]);
					// The callback id sends the user's answer to confirmCallBack. The return below
					// cancels this attempt, and the delete is re-run from there after
					// confirmation.
					this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SECONDARY_DELETE_CONFIRMATION, this));
					return true;
				}
			}
		} else {
			// An empty or null selection cancels the delete with a prompt to select data.
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PrivacySchemeListPlugin_4", BOS_PRIVACY_PLUGIN, new Object[0]));
			return true;
		}
		// cancel is never changed above, so reaching this line means all checks passed and the
		// operation proceeds.
		return cancel;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// The delete key is matched ignoring case, while the export and template keys must match
		// exactly.
		if ("delete".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
			PrivacyDataCenterManager.clearCache();
		} else if ("tblexport".equals(afterDoOperationEventArgs.getOperateKey())) {
			this.showPrivacySchemeExport();
		} else if ("bar_add_tempalte".equals(afterDoOperationEventArgs.getOperateKey())) {
			this.showPrivacySchemeTemplate();
		}
	}

	/**
	 * Delegates paging to ListDataProvider and only adds the side effect of refreshing schemeIds
	 * for the rows it returns.
	 */
	class PrivacySchemeListDataProvider extends ListDataProvider
	{
		@Override
		public DynamicObjectCollection getData(int start, int limit)
		{
			DynamicObjectCollection rows = super.getData(start, limit);
			
			// Returns before any query, leaving schemeIds as it was after the previous non-empty
			// page.
			if (rows.isEmpty())
			{
				return rows;
			}
			
			HashSet<Object> idSets = new HashSet<>(rows.size());
			
			for (DynamicObject row : rows) 
    		{
				idSets.add(row.getPkValue());
    		}
			
			// The primary keys are joined into an IN list. For ids 10 and 11 the SQL reads "fid in
			// (10,11) and fencrypt_status != '1'". The ids come only from the current page, not
			// the whole list.
			String sql = String.format("select fid from t_privacy_scheme_encrypt where fid in (%s) and fencrypt_status != '%s'",
					StringUtils.join(idSets.toArray(), ","), Character.valueOf('1'));
			try {
				// Runs against the "sys" route. The handler reads column 1 of each row as a long
				// into a fresh set, and that set replaces the plugin's field.
				schemeIds = DB.query(new DBRoute("sys"), sql, null, new ResultSetHandler<Set<Long>>()
				{
					
					@Override
					public Set<Long> handle(ResultSet rs) throws SQLException {
						Set<Long> schemeIds = new HashSet<>(6);
				        while (rs.next()) {
				        	schemeIds.add(rs.getLong(1));
				        }
				        return schemeIds;
					}
				});

			} catch (Exception e) {
				// Any failure, including the SQL error, is rethrown as a KDException with the
				// SQL-error code, carrying both the message and the statement text.
				String msg = String.format("error:%s;  sql:%s", e.getMessage(), sql);
				throw new KDException(e, BosErrorCode.sQL, new Object[] { msg });
			}

			return rows;
        }    
    }

	@Override
	public void packageData(PackageDataEvent e)
	{
		DynamicObject rowData = e.getRowData();
 		AbstractColumnDesc columnDesc =(AbstractColumnDesc)e.getSource();

 		// A row shows '0' when its id is in schemeIds, meaning its status is not '1', and '1'
 		// otherwise. contains relies on equals, so the row's id must be a Long for a stored id to
 		// match.
 		if ("fscheme_status".equalsIgnoreCase(columnDesc.getFieldKey())) {
			// 有值代表未发布
			e.setFormatValue(schemeIds.contains(rowData.get("id")) ? '0' : '1');
 		}
 		 
 		// 查隐藏对象名称
 		if ("fdense_entity_name".equals(e.getColKey())) {
 			// The column key, the entity-number path on the desensitization entry and the
 			// entity-info form id are passed to PrivacyPluginUtil, which looks up the display name
 			// for this row.
 			QueryConfigPrivacy entityConfig = new QueryConfigPrivacy("fdense_entity_name",
 					"t_privacy_scheme_desen.fdense_entity_number",
 					"bos_entityinfo");
 			
 			DynamicObject entityInfos[] = PrivacyPluginUtil.getPropertyNameByPropertyId(entityConfig, rowData);
 			
 			// A null lookup shows the tip and returns before super.packageData, so no further
 			// formatting runs for this cell.
 			if (entityInfos == null)
 			{
 				this.getView().showTipNotification(ResManager.loadKDString("隐藏对象编码会导致对象名称查询的值为空，建议显示对象编码字段。", "PrivacySchemeListPlugin_10", BOS_PRIVACY_PLUGIN, new Object[0]));
				return;
 			}
 			// Only the first returned object's name is used, and only if it is not blank;
 			// otherwise the cell keeps its existing value.
 			if (entityInfos != null && entityInfos.length > 0 && entityInfos[0] != null
 					&& StringUtils.isNotBlank(entityInfos[0].getString("name"))) {
 				// 查名称
 				e.setFormatValue(entityInfos[0].getString("name"));
 			}
 		}

 		// 查加密对象名称
		if ("fencrypt_entity_name".equals(e.getColKey())) {
			// Same lookup as the desensitization column, but reads the entity number from the
			// encryption entry.
			QueryConfigPrivacy entityConfig = new QueryConfigPrivacy("fencrypt_entity_name",
					"t_privacy_scheme_encrypt.fencrypt_entity_number",
 					"bos_entityinfo");

 			DynamicObject entityInfos[] = PrivacyPluginUtil.getPropertyNameByPropertyId(entityConfig, rowData);

 			// As above, a null lookup skips super.packageData for this cell.
 			if (entityInfos == null)
 			{
 				this.getView().showTipNotification(ResManager.loadKDString("隐藏对象编码会导致对象名称查询的值为空，建议显示对象编码字段。", "PrivacySchemeListPlugin_10", BOS_PRIVACY_PLUGIN, new Object[0]));
				return;
 			}
 			if (entityInfos != null && entityInfos.length > 0 && entityInfos[0] != null
 					&& StringUtils.isNotBlank(entityInfos[0].getString("name"))) {
 				// 查名称
 				e.setFormatValue(entityInfos[0].getString("name"));
 			}
 		}
		// Reached for every column that did not return early.
		super.packageData(e);
	}

	private void showPrivacySchemeExport() {
		this.getModel().getEntryEntity(SCHEME_ENTRY);

		FormShowParameter parameter = new FormShowParameter();
		// Passes the set left by the most recent page fetch, so the export form receives only ids
		// from that page whose status is not '1'.
		parameter.setCustomParam("schemeIds", schemeIds);
		parameter.setFormId("privacy_scheme_export");
		// The export and template forms open as modal dialogs over this list.
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}

	private void showPrivacySchemeTemplate() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("privacy_scheme_add_temp");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}

	@Override
	public void afterCreateNewData(EventObject e)
    {
		// The list still opens when the privacy center is disabled; only an error notification is
		// shown.
		if (!PrivacyDataCenterManager.isEnable()) {
			getView().showErrorNotification(
					ResManager.loadKDString("隐私中心未启用，配置数据将不会生效，请联系管理员开启。",
							"PrivacySchemeListPlugin_2", BOS_PRIVACY_PLUGIN, new Object[0]));
		}
	}
	  
	/**
     * 新增：无许可时隐藏新增按钮和删除按钮
     */ 
	@Override
    public void createNewData(BizDataEventArgs e){
		
		// A null result hides nothing. Only a result that explicitly reports no license hides the
		// toolbar new and delete items and the card view's delete label.
		LicenseCheckResult checkResult = PrivacyPluginUtil.getLicenseCheckResult();
		// 未购买
		if (checkResult != null && !checkResult.getHasLicense()) {
			// 新增
			getView().setVisible(Boolean.FALSE, "tblnew");
			// 删除
			getView().setVisible(Boolean.FALSE, "tbldel");
			// 列表管理
			ListCardView cardView = (ListCardView) this.getControl("cardview");
			// 方案列表
			Map<String, Object> clientMeta = cardView.getClientMeta();
			// 更多操作
			this.hideDeleteLabel((List<Map<String, Object>>)clientMeta.get("items"));
			// The card view's client metadata is edited in place.
			log.info("no license, button [add,delete] setVisible false ");
		}
	      
	}
	  
	/**
	 * Walks the nested "items" lists depth first and sets "vi" to 0 on the entry whose id is
	 * KEY_BTN_DELETE. The break ends only the current list, so an outer list keeps scanning its
	 * later siblings after a nested match.
	 */
	private void hideDeleteLabel(List<Map<String, Object>> items) {
		if (items == null)
		{
			return;
		}
		for (Map<String, Object> item:items)
		{
			if (KEY_BTN_DELETE.equals(item.get("id")))
			{
				item.put("vi", 0);
				break;
			}
			this.hideDeleteLabel((List<Map<String, Object>>)item.get("items"));
			
		}
	}

	@Override
	public void click(EventObject evt) {
		// The source is cast to Button, so this handler expects only button clicks.
		if(((Button)evt.getSource()).getKey().equals("btnassign")) {
			// Nothing happens unless the permission check passes; PrivacyPermItemUtils is given
			// the view so it can report a refusal.
			boolean isPermission = PrivacyPermItemUtils.checkPermission("privacy_groupassign", "47150e89000000ac", this.getView());
			if(!isPermission) {
				return ;
			}
			if (getTreeListView() != null) {
				ITreeModel treeModel = getTreeListView().getTreeModel();
				if (treeModel != null) {
					String currentNodeId = (String) treeModel.getCurrentNodeId();
					// 判断是否为根节点
					if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
						this.getView().showTipNotification(ResManager.loadKDString("不允许编辑根节点。", "StandardTreeListPlugin_0", BOS_FORM_CORE, new Object[0]));
						return;
					}
					if (StringUtils.isBlank(currentNodeId)) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点。", "StandardTreeListPlugin_1", BOS_FORM_CORE, new Object[0]));
						return;
					}
					// 打开分组分配界面
					FormShowParameter parameter = new FormShowParameter();
					parameter.setFormId("privacy_groupassign");
					// The form receives the current group node id. Its close callback uses the
					// same action id that closedCallBack listens for to reload the list.
					parameter.setCustomParam("privacygroup", this.getTreeModel().getCurrentNodeId());
					parameter.getOpenStyle().setShowType(ShowType.Modal);
					parameter.setCloseCallBack(new CloseCallBack(this, "privacy_groupassign"));
					this.getView().showForm(parameter);
				}
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Filters from the base class come first; these lines only add conditions.
		super.setFilter(e);
		//1:选中根节点时只取出默认分组方案
		//2:无树形视图时，默认group.id=0
		if (getTreeListView() != null) {
			ITreeModel treeModel = getTreeListView().getTreeModel();
			if (treeModel != null) {
				String currentNodeId = (String) treeModel.getCurrentNodeId();
				// 判断是否为根节点
				if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
					e.getCustomQFilters().add(new QFilter("group.id", "=", Long.valueOf(0)));
				}
			}
		} else {
			// 不分组的情况只能取出默认分组
			e.getCustomQFilters().add(new QFilter("group.id", "=", Long.valueOf(0)));
		}
		
		// 隐藏对象只取出翻译字段未填值的行
		if (e.getSource() instanceof BillList) {
			BillList billList = (BillList) e.getSource();
			if ("t_privacy_scheme_desen".equals(billList.getEntryEntity())) {
				// Accepts a null locale field or a single space, so only rows without a
				// translation value are shown.
				QFilter q = new QFilter("t_privacy_scheme_desen.fdensefieldlocale", "is null", "")
						.or("t_privacy_scheme_desen.fdensefieldlocale", "=", " ");
				e.getCustomQFilters().add(q);
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Acts only when the show parameter carries groupmrg "true" and the global control has
		// groupmrg switched on. In every other case the parameter is left untouched.
		if (e.getSource() instanceof ListShowParameter) {
			ListShowParameter showParameter = (ListShowParameter) e.getSource();
			if (!"true".equals(showParameter.getCustomParam("groupmrg"))) {
				return;
			}
			DynamicObject globalControl = PrivacyCenterUtils.getService().getGlobalControl().getGlobalControl();
			if (globalControl == null || !globalControl.getBoolean("groupmrg")) {
			} else {
				// 防止多次替换
				if ("privacy_schemegrpconf".equals(showParameter.getBillFormId())) {
					return;
				}
				FormConfig listConfig = FormMetadataCache.getListFormConfig("privacy_schemegrpconf");
				// Takes the list form config of privacy_schemegrpconf and copies its plugins,
				// caption, user options, ids and display flags onto the config of its list form.
				// That combined config and form id then replace the ones being opened.
				FormConfig config = FormMetadataCache.getFormConfig(listConfig.getListFormId());
				config.getPlugins().addAll(listConfig.getPlugins());
				config.setCaption(listConfig.getCaption());
				config.setListUserOption(listConfig.getListUserOption());
				config.setListFormId(listConfig.getListFormId());
				config.setF7ListFormId(listConfig.getF7ListFormId());
				config.setShowTitle(listConfig.isShowTitle());
				config.setShowType(listConfig.getShowType());
				config.setQingView(listConfig.isQingView());
				config.setAllowDoubleClick(listConfig.isAllowDoubleClick());
				showParameter.setFormConfig(config);
				showParameter.setFormId(listConfig.getListFormId());
				showParameter.setBillFormId("privacy_schemegrpconf");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only the "new" operation is checked. With no tree view or model, creation is allowed
		// from anywhere.
		FormOperate operate = (FormOperate) args.getSource();
		if ("new".equals(operate.getOperateKey())) {
			if (getTreeListView() != null) {
				ITreeModel treeModel = getTreeListView().getTreeModel();
				if (treeModel != null) {
					String currentNodeId = (String) treeModel.getCurrentNodeId();
					// 若不是根节点，则不允许新增方案。方案只允许在根节点下新增
					if (!this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
						getView().showTipNotification(ResManager.loadKDString("只允许选中根节点新增隐私方案。", "PrivacySchemeListPlugin_5", BOS_PRIVACY_PLUGIN, new Object[0]));
						args.setCancel(true);
					}
				}
			}
		}
	}
	@Override
	public void treeToolbarClick(EventObject e) {
		// The three group buttons each check their own permission item first. btnnew and btnedit
		// are fully handled here. btndel and every other key fall through to
		// super.treeToolbarClick.
		Control ctl = (Control) e.getSource();
		// 当前用户id
		RequestContext.get().getCurrUserId();
		// The group property supplies the base entity id of the group form, which both add and
		// edit open.
		GroupProp prop = this.getTreeModel().getGroupProp();
		// 获取分组实体标识
		String entityId = prop.getBaseEntityId();
		// 当前节点
		String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
		// 新增分组
		if ("btnnew".equalsIgnoreCase(ctl.getKey())) {
			// New groups are not limited to the root; addGroupNode makes a non-root current node
			// the parent.
			boolean isPermission = PrivacyPermItemUtils.checkPermission("privacy_groupby", "47156aff000000ac", this.getView());
			if(!isPermission) {
				return ;
			}
			this.addGroupNode(entityId, currentNodeId);
		} else {
			//修改分组
			if ("btnedit".equalsIgnoreCase(ctl.getKey())) {
				boolean isPermission = PrivacyPermItemUtils.checkPermission("privacy_groupby", "4715a0df000000ac", this.getView());
				if(!isPermission) {
					return ;
				}
				// 判断是否为根节点
				if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
					this.getView().showTipNotification(ResManager.loadKDString("不允许编辑根节点。", "StandardTreeListPlugin_0", BOS_FORM_CORE, new Object[0]));
					return;
				}

				if (StringUtils.isBlank(currentNodeId)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点。", "StandardTreeListPlugin_1", BOS_FORM_CORE, new Object[0]));
					return;
				}
				// Editing is refused when the group property does not refresh the tree, in
				// addition to the root and blank-node checks.
				if (!prop.isNeedRefreshTree()) {
					this.getView().showTipNotification(ResManager.loadKDString("禁用刷新情况不允许修改节点。", "StandardTreeListPlugin_2", BOS_FORM_CORE, new Object[0]));
					return;
				}
				this.editGroupNode(entityId, currentNodeId);
			} else {
				// 删除分组
				if (ctl.getKey().equals("btndel")) {
					boolean isPermission = PrivacyPermItemUtils.checkPermission("privacy_groupby", "4715e1f1000000ac", this.getView());
					if (!isPermission) {
						return;
					}
					// 判断是否为根节点
					if (!this.getTreeModel().getRoot().getId().equals(currentNodeId) && StringUtils.isNotEmpty(currentNodeId)) {
						// The node id is parsed as a long. The second condition excludes group 0,
						// so a node id of 0 never blocks deletion. When no scheme is found,
						// deletion continues in the base class.
						boolean exists = QueryServiceHelper.exists(SCHEME_ENTRY, new QFilter[] { new QFilter("group.id", "=", Long.parseLong(currentNodeId))
								.and(new QFilter("group.id", "!=", Long.valueOf(0))) });
						// 当分组中已有方案，并且分组不为默认分组
						if (exists) {
							getView().showTipNotification(ResManager.loadKDString("操作失败，分组中已有隐私方案，无法删除。", "PrivacySchemeListPlugin_8", BOS_PRIVACY_PLUGIN, new Object[0]));
							return;
						}
					}
				}
				super.treeToolbarClick(e);
			}
		}
	}

	/**
	 * 新增分组
	 * 
	 * @param entityId
	 * @param currentNodeId
	 */
	private void addGroupNode(String entityId, String currentNodeId) {
		// Builds a parameter with the "group_bar_add" callback. For a non-root node it adds
		// tree_parent_id, naming the first ParentBasedataProp of the group entity and the current
		// node id, so the form can fill in the parent.
		IFormView formView = this.getView();
		BillShowParameter formShowParameter = this.createFormShowParameter(entityId, currentNodeId, "group_bar_add");
		formShowParameter.setCustomParam("operate", "addnew");
		formShowParameter.setCustomParam("treeViewPageId", formView.getPageId());
		if (!currentNodeId.equals(this.getTreeModel().getRoot().getId())) {
			BasedataEntityType basedataEntityType = (BasedataEntityType) EntityMetadataCache
					.getDataEntityType(entityId);
			if (basedataEntityType != null) {
				for (IDataEntityProperty pro : basedataEntityType.getProperties()) {
					if ((pro instanceof ParentBasedataProp)) {
						Map<String, Object> parentInfo = new HashMap();
						// 父对象上级树ID
						parentInfo.put("key", pro.getName());
						// 父节点ID
						parentInfo.put("value", currentNodeId);
						formShowParameter.setCustomParam("tree_parent_id", parentInfo);
						break;
					}
				}
			}
		}
		// 定位父视图的FormId
		IFormView mainView = formView.getMainView();
		String mainFormId = "";
		if (mainView != null) {
			mainFormId = formView.getMainView().getFormShowParameter().getFormId();
		}
		// With a main view other than the old portal, the form opens only when the main view is
		// the new portal, as a main new tab. Other main forms open nothing here.
		if ((formView.getMainView() != null)
				&& (!PortalMainFormServiceHelper.getOldPortalForm().equals(mainFormId))) {
			if (PortalMainFormServiceHelper.getNewPortalForm().equals(mainFormId)) {
				// 新门户
				formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				formView.showForm(formShowParameter);
			}
		} else {
			// With no main view, or with the old portal, the form opens as a new tab in the parent
			// page's "_submaintab_". sendFormAction pushes the pending client actions to that
			// parent view.
			String parentPageId = formView.getFormShowParameter().getParentPageId();

			formShowParameter.setParentPageId(parentPageId);
			formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			formShowParameter.getOpenStyle().setTargetKey("_submaintab_");

			IFormView parentView = formView.getView(parentPageId);

			parentView.showForm(formShowParameter);
			formView.sendFormAction(parentView);

		}

	}

	/**
	 * 修改分组
	 * 
	 * @param entityId
	 * @param currentNodeId
	 */
	private void editGroupNode(String entityId, String currentNodeId) {
		// Opens the group form in edit status for the current node, with the node id as the
		// primary key and inside tree_curr_id, and uses the "group_bar_edit" callback. Tab routing
		// follows addGroupNode, except that the page id is cached.
		IFormView formView = this.getView();
		String tablePageId = "";
		BillShowParameter formShowParameter = this.createFormShowParameter(entityId, currentNodeId, "group_bar_edit");
		formShowParameter.setPkId(this.getTreeModel().getCurrentNodeId());
		// 设置状态：编辑或者查看或新增
		formShowParameter.setStatus(OperationStatus.EDIT);
		// 操作代码，分为增加、编辑、删除、查看
		formShowParameter.setCustomParam("operate", "edit");

		Map<String, Object> currNodeInfo = new HashMap();
		// 当前节点ID
		currNodeInfo.put("value", currentNodeId);
		formShowParameter.setCustomParam("tree_curr_id", currNodeInfo);
		formShowParameter.setCustomParam("treeViewPageId", formView.getPageId());
		IFormView mainView = formView.getMainView();
		// 定位父视图的FormId
		String mainFormId = "";
		if (mainView != null) {
			mainFormId = formView.getMainView().getFormShowParameter().getFormId();
		}
		// 树列表pageId，用于打开单据所处的正确位置
		if ((formView.getMainView() != null)
				&& (!PortalMainFormServiceHelper.getOldPortalForm().equals(mainFormId))) {
			if (PortalMainFormServiceHelper.getNewPortalForm().equals(mainFormId)) {
				// 新门户
				formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				formView.showForm(formShowParameter);
			}
		} else {
			// The page cache key depends on the node, for example "PrivacySchemeGrpConf42" for
			// node 42. The page id stored under it is parentPageId + "GroupBy" + the node id, for
			// example "p1GroupBy42".
			String pageIdKey = "PrivacySchemeGrpConf" + currentNodeId;
			tablePageId = formView.getPageCache().get(pageIdKey);
			String parentPageId = formView.getFormShowParameter().getParentPageId();
			formShowParameter.setParentPageId(parentPageId);
			formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
			// A new tab is opened when no page id is cached or the cached page no longer has a
			// view. Otherwise the existing tab is activated and its actions are sent instead of
			// opening again.
			if ((StringUtils.isBlank(tablePageId)) || (formView.getViewNoPlugin(tablePageId) == null)) {
				String pageId = parentPageId + "GroupBy" + currentNodeId;
				formView.getPageCache().put(pageIdKey, pageId);
				// 必须要设置父页面ID目的是单据在对应的分支下打开
				formShowParameter.setPageId(pageId);
				IFormView parentView = formView.getView(parentPageId);
				parentView.showForm(formShowParameter);
				formView.sendFormAction(parentView);
			} else {
				IFormView tabView = formView.getView(tablePageId);
				tabView.activate();
				formView.sendFormAction(tabView);

			}
		}
	}

	/**
	 * 创建树形列表于树单据的共同参数
	 * 
	 * @param entityId 对象标识
	 * @param currentNodeId 当前树形列表选择节点
	 * @param actionId 弹出框标识
	 * @return
	 */
	protected BillShowParameter createFormShowParameter(String entityId, String currentNodeId, String actionId) {
		// The new tab opens in "_submaintab_". The parameter carries the group table name and the
		// current node id, and its close callback action id is set to actionId. closedCallBack
		// handles only privacy_groupassign itself and leaves the add and edit ids to the base
		// class.
		BillShowParameter formShowParameter = new BaseShowParameter();
		formShowParameter.setFormId(entityId);
		formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
		formShowParameter.setCustomParam("table", this.getTreeModel().getGroupProp().getGroupTableName());
		CloseCallBack callBack = new CloseCallBack(this, actionId);
		formShowParameter.setCloseCallBack(callBack);
		formShowParameter.setCustomParam("id", currentNodeId);
		return formShowParameter;
	}



	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Reloads the list after the assignment dialog closes, so schemes moved between groups
		// show under their new nodes.
		if ("privacy_groupassign".equals(evt.getActionId())) {
			this.reload();
		}
	}
	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);

		ITreeModel model = getTreeModel();
		if (model != null) {
			TreeNode root = model.getRoot();
			if (root != null) {
				// The root node's text is replaced with the localized default-scheme label, and
				// setRoot applies the changed node back to the model.
				root.setText(ResManager.loadKDString("默认方案", "PrivacySchemeListPlugin_9", BOS_PRIVACY_PLUGIN, new Object[0]));
				model.setRoot(root);

			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt)
	{
		super.confirmCallBack(evt);
		// Acts only on the secondary delete confirmation, and only when the result is Yes.
		if (SECONDARY_DELETE_CONFIRMATION.equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("sourceName", SECONDARY_DELETE_CONFIRMATION);
			option.setVariableValue("sourceEvent", "Operation");
			// The delete operation is invoked directly, with option variables that name the
			// confirmation as its source. afterDoOperation then sees the "delete" key and clears
			// the cache.
			getView().invokeOperation("delete", option);
		}
	}
}
