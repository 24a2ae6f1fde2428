/*
 * Implements a tree-list selector for picking form fields, whose tree runs root, clouds, apps,
 * then forms. Form nodes under an app are loaded lazily, either when the node is refreshed or when
 * a search result has to be revealed. The inner data provider turns the current form node into one
 * list row per field returned by PrivacyLabelFieldUtils. Each row is also serialized into the page
 * cache entry "listData" under the key entityNumber$fieldIdentifier. The OK button looks up the
 * selected primary keys in that cache and returns the matching row maps to the parent view.
 * Fast-filter values captured on search click are kept in a field and applied by the provider
 * while it builds rows.
 */
package kd.bos.privacy.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

/**
 * 选择字段插件
 */
public class PrivacyLabelFieldSelectorPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener, ClickListener, ListRowClickListener {
    /**
     * Tree node type given to every form leaf created by getFormData and getTreeNodeListByText.
     */
    private static final String FORM_NODE = "formNode";

    /**
     * Resource project used for the "nothing found" tip shown by searchTreeNode.
     */
    private static final String BOS_FORM_CORE = "bos-form-core";

    /**
     * Key of the search box whose Enter event walks the app tree; searches from other controls
     * only reach super.search.
     */
    private static final String SEARCH_TREE = "searchap";

    /**
     * Key of the app tree control, used for listener registration, building, searching and
     * focusing.
     */
    private static final String KEY_APP_TREE = "treeview";

    /**
     * Entity whose type gives the list rows their shape; getData and getBillListData create empty
     * collections and row instances of this type.
     */
    private static final String ENTITY_NUMBER = "privacy_label_fieldselect";

    /**
     * Apps whose bizcloud equals this id are not attached to the tree by getAppTree.
     */
    public static final String NOCODE_CLOUD_ID = "2HGKCE94QELW";

    /**
     * getFormData returns null for this app id, so no form nodes are loaded under it.
     */
    public static final String NOCODE_SYS_APP_ID = "2HGKTA7HH43C";

    private static final Log log = LogFactory.getLog(PrivacyLabelFieldSelectorPlugin.class);

    /**
     * Set by filterContainerSearchClick and read by the provider's isEligibleRow when rows are
     * next built. Each map carries "FieldName" and "Value" lists. A null or empty value lets every
     * row through.
     */
    private List<Map<String, List<Object>>> fastFilterValues = null;

    /**
     * Delegates to the static BizAppServiceHelp methods; getCloudTree and getAppTree go through
     * this wrapper.
     */
    private IBizAppServiceHelp bizAppServiceHelp = new IBizAppServiceHelp() {
        @Override
        public Object getSubsysTree(String[] bizCloudIds, String[] bizAppIds, String industryId, String leafType, boolean isRuntime, boolean onlyVisible, boolean onlyDeployed) {
            return BizAppServiceHelp.getSubsysTree(bizCloudIds,bizAppIds,industryId,leafType,isRuntime,onlyVisible,onlyDeployed);
        }

        @Override
        public DynamicObjectCollection getAllBizApps() {
            return BizAppServiceHelp.getAllBizApps();
        }
    };

    /**
     * Delegates to the static BusinessDataServiceHelper methods; in this class only getDBRouteById
     * calls through it.
     */
    private IBusinessDataServiceHelper businessDataServiceHelper = new IBusinessDataServiceHelper() {
        @Override
        public DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
            return BusinessDataServiceHelper.loadSingleFromCache(pk,entityName,selectProperties);
        }

        @Override
        public Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
            return BusinessDataServiceHelper.loadFromCache(entityName,selectProperties,filters);
        }

        @Override
        public DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
            return BusinessDataServiceHelper.load(entityName,selectProperties,filters);
        }
    };

    // 元数据类型
    private static final String[] MODELTYPES = {"BaseFormModel", "BillFormModel", "DynamicFormModel", "ReportFormModel", "MobileFormModel"};

    /**
     * Registers this plugin for OK-button clicks and app-tree node clicks. The tree listener is
     * added only when the control exists on the view.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok");

        TreeView treeView = this.getView().getControl(KEY_APP_TREE);
        if (null != treeView) {
            treeView.addTreeNodeClickListener(this);
        }
    }

    /**
     * 初始化创建树节点
     */
    public void initializeTree(EventObject e) {
        // Builds the whole cloud and app tree once; form nodes are added later on demand.
        initAppTree();
    }

    /**
     * Replaces the default provider so that list rows are built from entity metadata of the
     * selected form rather than queried from a table.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new PrivacyLabelFieldListDataProvider(this.getView(), this.getTreeModel()));
    }

    /**
     * Only "btnok" is acted on; clicks from any other registered control do nothing.
     */
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok":
                returnData();
                break;
        }
    }

    /**
     * Cancels the default double-click action, so rows can only be returned through the OK button.
     */
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
    }

    /**
     * 快速搜索
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Keeps the filter values for the provider's next getData call. Turning off
        // go-back-to-root keeps the current form node selected, so the list is re-filtered for the
        // same form instead of resetting to the root.
        fastFilterValues = args.getFastFilterValues();
        TreeListModel treeListModel = (TreeListModel) getTreeModel();
        treeListModel.setGobackToRoot(false);
    }

    // region 业务处理方法

    private void returnData() {
        // Selected rows only carry primary keys, so the full row data comes from the "listData"
        // cache written by getBillListData. A selected key with no cached entry is skipped. If the
        // cache is blank, an empty list is returned even though rows were selected.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 表格没有行被选中
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择字段!", "PrivacyLabelFieldSelectorPlugin_0", "bos-privacy-plugin"));
            return;
        }

        List<Map<String, Object>> dataList = new ArrayList<>();
        String listData = this.getView().getPageCache().get("listData");
        if (StringUtils.isNotBlank(listData)) {
            Map<String,String> allDataMap = SerializationUtils.fromJsonString(listData, Map.class);
            for (ListSelectedRow row : selectedRows) {
                String primaryKeyValue = row.getPrimaryKeyValue().toString();
                String rowDataStr = allDataMap.get(primaryKeyValue);
                if (StringUtils.isNotBlank(rowDataStr)) {
                    Map<String, Object> rowData = SerializationUtils.fromJsonString(rowDataStr, Map.class);
                    dataList.add(rowData);
                }
            }
        }

        // The parent receives a list of plain maps, one per selected field, and the selector
        // closes.
        this.getView().returnDataToParent(dataList);
        this.getView().close();
    }

    /**
     * 将应用树必要信息转换成树形结构，返回给应用树控件
     */
    private void initAppTree() {
        // The root is added to the tree control and also set as the tree model's root and current
        // node; the provider and search both read the model's root.
        TreeView treeView = this.getView().getControl(KEY_APP_TREE);
        TreeNode root = buildRootNode();
        if (root != null) {
            treeView.addNode(root);
            // 设置应用树的根节点是否显示
            treeView.setRootVisible(true);
            // 设置当前实体树的根节点
            getTreeModel().setRoot(root);

            getTreeModel().setCurrentNodeId(root.getId());
        }
    }

    /**
     * Starts from the cloud tree returned by the service, or from a bare node when that is null.
     * It then overwrites the root's id, text and parent, and re-parents every top-level cloud node
     * to the fixed root id. Apps are attached under the cloud leaves, and finally every childless
     * node gets an empty list. refreshNode calls this again to rebuild the root's children.
     */
    private TreeNode buildRootNode() {
        TreeNode root = getCloudTree();
        if (root == null) {
            root = new TreeNode();
        }
        // 根节点
        root.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        root.setText(ResManager.loadKDString("全部","PrivacyLabelFieldSelectorPlugin_1", "bos-privacy-plugin"));
        root.setParentid("");
        root.setIsOpened(true);

        // 将云中心作为根节点的子节点
        List<TreeNode> cloudNodes = root.getChildren();
        if (cloudNodes != null) {
            for (TreeNode cloudNode : cloudNodes) {
                cloudNode.setParentid("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
            }
        }

        // 应用树作为云中心的子节点
        getAppTree(root);
        // 应用空的子节点
        fillEmptyChildren(root);

        return root;
    }

    /**
     * Recursively gives every node whose children are null an empty list. An empty but non-null
     * list marks a node whose forms are not loaded yet: expandParents loads forms exactly when it
     * finds such a list, and refreshNode falls back to getFormData for it.
     */
    private void fillEmptyChildren(TreeNode root) {
        List<TreeNode> children = root.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                if (child.getChildren() == null) {
                    child.setChildren(new ArrayList<>(6));
                } else {
                    fillEmptyChildren(child);
                }
            }
        }
    }

    /**
     * 获取云中心树
     */
    private TreeNode getCloudTree() {
        // Requests the runtime cloud-level tree with no cloud, app or industry restriction; the
        // Object result is cast to TreeNode, and null is handled by buildRootNode.
        return (TreeNode) bizAppServiceHelp.getSubsysTree(null, null, null, "cloud", true, false, false);
    }

    /**
     * 获取应用树
     *
     * @param treeRoot 云中心树
     * @return 返回应用主键与masterid映射
     */
    private Map<String, String> getAppTree(TreeNode treeRoot) {
        // 所有云中心的叶子节点
        Map<String, TreeNode> leafNodeMap = new HashMap<>();
        // Collects the cloud tree's leaves by id before any app is attached, while those leaves
        // still have null children. An app is attached only when its bizcloud id matches one of
        // these leaves; otherwise it is dropped.
        getLeafNodes(leafNodeMap, treeRoot);
        DynamicObjectCollection allBizApps = bizAppServiceHelp.getAllBizApps();
        // Every app's id-to-masterid pair is recorded, including apps skipped by the type and
        // cloud checks below.
        Map<String, String> appMap = new HashMap<>(allBizApps.size());

        for (DynamicObject app : allBizApps) {
            String id = app.getString("id");
            appMap.put(id, app.getString("masterid"));
            // type不为0的应用跳过
            if (!"0".equals(app.getString("type")))
                continue;

            String bizCloudId = app.getString("bizcloud");
            if (NOCODE_CLOUD_ID.equals(bizCloudId)) { // NoCode云下的应用跳过
                continue;
            }
            TreeNode appNode = new TreeNode(bizCloudId, id, app.getString("name"), "app");
            TreeNode parNode = leafNodeMap.get(bizCloudId);
            if (parNode != null) {
                // Appends at the end of the cloud's children. For example, a cloud with two apps
                // gets the third at index 2, and a cloud with null children gets it at index 0.
                int seq = 0;
                if (parNode.getChildren() != null) {
                    seq = parNode.getChildren().size();
                }
                parNode.addChild(seq, appNode);
            }
        }
        return appMap;
    }

    /**
     * Depth-first walk that records only nodes whose children are null. A node with an empty,
     * non-null list counts as an inner node and contributes nothing.
     */
    private void getLeafNodes(Map<String, TreeNode> map, TreeNode node) {
        if (node.getChildren() != null) {
            for (TreeNode childNode : node.getChildren()) {
                getLeafNodes(map, childNode);
            }
        } else {
            map.put(node.getId(), node);
        }
    }

    /**
     * 根据应用id，获取该应用下的表单节点
     */
    private List<TreeNode> getFormData(String bizAppid) {
        // Returns null for a blank or excluded app id. Otherwise it gathers the app id plus the
        // ids of app records whose masterid equals it, so forms of extension apps are included.
        // Form names come first from bos_entityobject, looked up by form number, with the form's
        // own name as fallback. Forms are limited to MODELTYPES, the gathered app ids, and type
        // other than '2'.
        if (StringUtils.isEmpty(bizAppid)) {
            return null;
        }

        // NoCode应用不展示
        if (NOCODE_SYS_APP_ID.equals(bizAppid)) {
            return null;
        }

        Set<Object> bizAppIds = new HashSet<>();
        bizAppIds.add(bizAppid);
        Map<Object, DynamicObject> dObjs = BusinessDataServiceHelper.loadFromCache("bos_devp_bizapplist", "id", new QFilter[]{new QFilter("masterid", "=", bizAppid)});
        if (dObjs != null) {
            bizAppIds.addAll(dObjs.keySet());
        }

        Map<String, String> nameMap = new HashMap<>(8);
        // The name map is keyed by each entity object's primary key as a string, and is read below
        // with the form number.
        DynamicObject[] entityObjects = BusinessDataServiceHelper.load("bos_entityobject", "id,name", new QFilter[]{new QFilter("bizappid", "in", bizAppIds)});
        if (entityObjects != null) {
            ILocaleString name;
            for (DynamicObject dObj : entityObjects) {
                name = dObj.getLocaleString("name");
                nameMap.put(String.valueOf(dObj.getPkValue()), name == null ? null : name.toString());
            }
        }
        QFilter filter = new QFilter("modeltype", "in", MODELTYPES); // 元数据类型
        filter.and(new QFilter("bizappid", "in", bizAppIds)); // 应用
        filter.and(new QFilter("type", "!=", '2')); // 排除type为2的数据
        QFilter[] filters = new QFilter[]{filter};
        // Sorting by id gives a stable order for the form nodes.
        DynamicObject[] data = BusinessDataServiceHelper.load("bos_formmeta", "id,number,name,basedatafield,bizappid,masterid", filters, "id asc");
        List<TreeNode> formNodes = new ArrayList<TreeNode>(10);
        for (DynamicObject value : data) {
            String number = value.getString("number");
            // Forms with a blank number, or whose id differs from basedatafield_id, are left out.
            if (StringUtils.isBlank(number) || !value.getString("id").equals(value.getString("basedatafield_id"))) {
                continue;
            }
            TreeNode node = new TreeNode();
            String name = nameMap.get(number);
            if (StringUtils.isEmpty(name)) {
                name = value.get("name") == null ? "" : value.get("name").toString();
            }
            node.setText(name);
            // Every form, even one from an extension app, is hung under the app id that was asked
            // for, so it appears under the node being expanded.
            node.setParentid(bizAppid);
            node.setId(number);
            node.setType(FORM_NODE);
            formNodes.add(node);
        }
        return formNodes;
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // The base search runs first; tree navigation only happens for the app-tree search box.
        super.search(evt);

        Search search = (Search) evt.getSource();
        String key = search.getKey();
        String searchText = evt.getText();

        if (StringUtils.equals(SEARCH_TREE, key)) {
            searchTreeNode(searchText);
        }
    }

    /**
     * Keeps four page-id-prefixed cache entries (last text, match list, working list, cursor) so
     * repeated Enter presses cycle through matches. A new text, or no cached matches, recomputes
     * the list and resets the cursor to 0. For example, with three matches: focus 0 and store 1,
     * focus 1 and store 2, focus 2 and store 3. On the next press 3 equals the size, so it wraps
     * and focuses 0 again.
     */
    private void searchTreeNode(String searchText) {
        if(this.getTreeModel() == null) return;

        TreeNode rootNode = this.getTreeModel().getRoot();
        if (rootNode == null) return;

        List<TreeNode> treeNodes;
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";

        // The previous text is read before being overwritten so the comparison below sees the last
        // search. On the very first search it is null, and only a missing match cache forces a
        // computation.
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // 更新旧搜索文本
        pageCache.put(oldSearchTextCacheKey, searchText);

        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
            treeNodes = getTreeNodeListByText(rootNode, searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }
        // An empty result is computed once more for the current text and cached with cursor 0
        // before the "not found" tip is shown.
        if (treeNodes.isEmpty()) {
            treeNodes = getTreeNodeListByText(rootNode, searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));

            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "PrivacyLabelFieldSelectorPlugin_2", BOS_FORM_CORE));
        } else {
            TreeView treeView = this.getView().getControl(KEY_APP_TREE);
            // When a cursor is cached, it picks the node to focus and then advances by one.
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int searchIndex = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (searchIndex == treeNodes.size()) {
                    searchIndex = 0;
                }
                focusNode(treeView,rootNode,treeNodes.get(searchIndex));
                searchIndex++;
                pageCache.put(searchIndexCacheKey, String.valueOf(searchIndex));
            } else {
                focusNode(treeView,rootNode,treeNodes.get(0));

                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The working list is written back so the next Enter with the same text reads it
            // instead of recomputing.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * An empty text returns an immutable empty list. Cloud and app nodes already in the tree are
     * matched by case-sensitive substring on their text, only at the two levels below the root.
     * Form matches come from the database, so unexpanded forms can be found too.
     */
    private List<TreeNode> getTreeNodeListByText(TreeNode rootNode, String searchText) {
        if (StringUtils.isEmpty(searchText)) {
            return Collections.emptyList();
        }
        List<TreeNode> formNodes = new ArrayList<TreeNode>(10);

        List<TreeNode> cloudNodes = rootNode.getChildren();
        if (cloudNodes != null) {
            for (TreeNode cloudNode : cloudNodes) {
                if (cloudNode.getText() != null && cloudNode.getText().contains(searchText)) {
                    formNodes.add(cloudNode);
                }
                List<TreeNode> appNodes = cloudNode.getChildren();
                if (appNodes != null) {
                    for (TreeNode appNode : appNodes) {
                        if (appNode.getText() != null && appNode.getText().contains(searchText)) {
                            formNodes.add(appNode);
                        }
                    }
                }
            }
        }

        // Ids of entity objects whose name contains the text; they are used as form numbers in the
        // filter below.
        Set<String> entityIds = new HashSet<>(8);
        DynamicObject[] entityObjects = BusinessDataServiceHelper.load("bos_entityobject", "id", new QFilter[]{
                new QFilter("name", "like", "%" + searchText + "%")
        });
        if (entityObjects != null) {
            for (DynamicObject dObj : entityObjects) {
                entityIds.add(dObj.getString("id"));
            }
        }
        QFilter filter = new QFilter("modeltype", "in", MODELTYPES); // 元数据类型
        // The resulting filter is MODELTYPES AND (name like OR number in the entity ids) AND
        // type != '2', so a form found through its entity-object name is excluded by type too.
        QFilter nameOrNumberFilter = new QFilter("name", "like", "%" + searchText + "%");
        nameOrNumberFilter.or(new QFilter("number", "in", entityIds));
        filter.and(nameOrNumberFilter);
        filter.and(new QFilter("type", "!=", '2')); // 排除type为2的数据
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject[] data = BusinessDataServiceHelper.load("bos_formmeta", "id,number,name,basedatafield,bizappid,masterid", filters, "id asc");
        // 搜索结果的应用可能是扩展应用，需映射到原应用作为父节点
        Set<String> bizappids = new HashSet<String>(6);
        // The app of each matched form is collected so it can be mapped to its master app in one
        // query.
        for (DynamicObject value : data) {
            bizappids.add(value.getString("bizappid"));
        }
        Map<String, String> appMapping = new HashMap<>(6);
        // Maps each matched app id to its masterid. A form from an extension app is then parented
        // to the original app, which is the node that exists in the tree. When masterid is empty,
        // the form keeps its own app id.
        if (!bizappids.isEmpty()) {
            Map<Object, DynamicObject> dObjs = BusinessDataServiceHelper.loadFromCache(
                    "bos_devp_bizapplist", "id,masterid", new QFilter[]{
                            new QFilter("id", "in", bizappids)
                    });
            if (dObjs != null) {
                for (DynamicObject dObj : dObjs.values()) {
                    appMapping.put(dObj.getString("id"), dObj.getString("masterid"));
                }
            }
        }
        for (DynamicObject value : data) {
            String number = value.getString("number");
            // Same exclusion rule as getFormData, so search results and expanded nodes show the
            // same forms.
            if (StringUtils.isBlank(number) || !value.getString("id").equals(value.getString("basedatafield_id"))) {
                continue;
            }

            TreeNode node = new TreeNode();
            node.setText(value.get("name") == null ? "" : value.get("name").toString());
            String bizappid = value.getString("bizappid");
            String oriAppid = appMapping.get(bizappid);
            if (StringUtils.isNotEmpty(oriAppid)) {
                node.setParentid(oriAppid);
            } else {
                node.setParentid(bizappid);
            }
            node.setId(number);
            node.setType(FORM_NODE);
            formNodes.add(node);
        }
        return formNodes;
    }

    /**
     * Opens every ancestor, loading forms where needed, then shows and focuses the node. The
     * simulated click on (parent id, node id) lets the tree's click handling make it the current
     * node, so the list then shows that form's fields.
     */
    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        expandParents(treeView,rootNode,treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * 按树的层级逐级展开节点的父节点；父节点为尚未加载子节点的应用节点时，先填充其表单子节点。
     */
    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        // Recurses up through the parent chain before expanding the parent itself, so expansion
        // runs top-down. For a form under app A under cloud C, it updates the root, expands the
        // root, updates C, expands C, then expands A. A parent with an empty, non-null child list
        // is an unloaded app: its forms are fetched, pushed to the control and refreshed in the
        // model first.
        String parentid = node.getParentid();
        if (StringUtils.isNotBlank(parentid)) {
            TreeNode p = rootNode.getTreeNode(parentid);
            if (p != null) {
                if (p.getChildren() != null && p.getChildren().isEmpty()) {
                    // 展开应用节点
                    List<TreeNode> formData = getFormData(p.getId());
                    p.setChildren(formData);
                    treeView.updateNode(p);
                    getTreeModel().refreshNode(p.getId());
                }
                expandParents(treeView, rootNode, p);
                treeView.expand(parentid);
                if (p == rootNode) {
                    treeView.updateNode(node);
                }
            } else {
                treeView.updateNode(node);
            }
        } else {
            treeView.updateNode(node);
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // The node is looked up at most 10 levels deep.
        super.refreshNode(e);
        if(this.getTreeModel() == null) return;
        TreeNode root = this.getTreeModel().getRoot();
        if (root == null) return;

        String currNodeId = (String) e.getNodeId();

        TreeNode currNode = root.getTreeNode(currNodeId,10);

        List<TreeNode> treeNodes = null;
        // Children that are already loaded are returned as they are. The root with no children
        // triggers a full rebuild, and any other node is treated as an app id whose forms are
        // loaded.
        if (currNode.getChildren() != null && !currNode.getChildren().isEmpty()) {
            treeNodes = currNode.getChildren();
        } else if (StringUtils.equals(currNodeId, root.getId())) {
            TreeNode rootNode = buildRootNode();
            if (rootNode != null) {
                treeNodes = rootNode.getChildren();
            }
        } else {
            treeNodes = getFormData(currNodeId);
        }
        e.setChildNodes(treeNodes);
    }

    // endregion

    class PrivacyLabelFieldListDataProvider extends ListDataProvider {
        /**
         * View and tree model are held so getData can find the current node and getBillListData
         * can reach the page cache.
         */
        private IFormView view;
        private ITreeModel treeModel;

        public IFormView getView() {
            return view;
        }

        public void setView(IFormView view) {
            this.view = view;
        }

        public ITreeModel getTreeModel() {
            return treeModel;
        }

        public void setTreeModel(ITreeModel treeModel) {
            this.treeModel = treeModel;
        }

        public PrivacyLabelFieldListDataProvider(IFormView view, ITreeModel treeModel) {
            this.view = view;
            this.treeModel = treeModel;
        }

        /**
         * Metadata lookups go through this wrapper to the static EntityMetadataCache.
         */
        private IEntityMetadataCache entityMetadataCache = new IEntityMetadataCache() {
            @Override
            public MainEntityType getDataEntityType(String number) {
                return EntityMetadataCache.getDataEntityType(number);
            }
        };

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The collection always has the row entity's type, even when empty.
            MainEntityType dt = entityMetadataCache.getDataEntityType(ENTITY_NUMBER);
            DynamicObjectCollection collection = new DynamicObjectCollection(dt, null);

            // Returns the empty collection when the current node, the root or the node itself
            // cannot be found. It also does so for a node carrying data, which the code treats as
            // a cloud node, and when either the parent or the grandparent node is missing. Fields
            // are built only for a node without children, using its parent as the app and its
            // grandparent as the cloud.
            Object currNodeId = this.getTreeModel().getCurrentNodeId();
            if (currNodeId == null) return collection;
            TreeNode root = this.getTreeModel().getRoot();
            if (root == null) return collection;

            TreeNode entityNode = root.getTreeNode(currNodeId.toString());
            if (entityNode == null) return collection;
            //云结点
            if (entityNode.getData() != null) {
                return collection;
            }
            TreeNode appNode = root.getTreeNode(entityNode.getParentid());
            if (appNode == null) return collection;
            TreeNode cloudNode = root.getTreeNode(appNode.getParentid());
            if (cloudNode == null) return collection;


            // 获取该节点下的字段数据
            if (entityNode.getChildren() == null || entityNode.getChildren().size() <= 0) {
                collection = getBillListData(dt, cloudNode.getId(), cloudNode.getText(), appNode.getId(), appNode.getText(), entityNode.getId(), entityNode.getText());
            }
            PrivacyLabelFieldSelectorPlugin.this.getPageCache().put("dataCount", String.valueOf(collection.size()));
            // Only the rows of the requested page, start .. start+limit-1, are stored in the query
            // result and returned.
            DynamicObjectCollection page = new DynamicObjectCollection(dt, null);
            page.addAll(collection.subList(Math.min(start, collection.size()), Math.min(start + limit, collection.size())));
            getQueryResult().setCollection(page);
            return page;
        }

        /**
         * Returns the count that getData last stored in the page cache, or 0 when nothing has been
         * stored yet.
         */
        public int getMaxCount() {
            String dataCount = PrivacyLabelFieldSelectorPlugin.this.getPageCache().get("dataCount");
            if (StringUtils.isNotBlank(dataCount)) {
                return Integer.parseInt(dataCount);
            }
            return 0;
        }

        /**
         * Builds one row per field returned by PrivacyLabelFieldUtils for the entity. When there
         * are none, it returns an empty collection. App and cloud
         * names are taken from their metadata when it is available and fall back to the tree node
         * texts otherwise. A failure loading app info is logged and also falls back.
         */
        private DynamicObjectCollection getBillListData(MainEntityType dt, String cloudNumber, String cloudNameStr, String appNumber, String appNameStr, String entityNumber, String entityNameStr) {
            DynamicObjectCollection collection = new DynamicObjectCollection(dt, null);

            Map<String, String> fieldStrategyMap = PrivacyLabelFieldUtils.getFieldStrategyMap(entityNumber);
            Set<String> filteredFields = PrivacyLabelFieldUtils.getFilteredFields(entityNumber, fieldStrategyMap);
            if (CollectionUtils.isEmpty(filteredFields)) {
                return collection;
            }

            MainEntityType mainType = entityMetadataCache.getDataEntityType(entityNumber);
            Map<String, IDataEntityProperty> allFields = new HashMap<>(mainType.getAllFields());
            // Earlier cached rows are merged in rather than replaced, so fields from forms browsed
            // before stay selectable. The keys cannot collide across forms: entity demo_bill with
            // field amount gives "demo_bill$amount".
            Map<String, String> allDataMap = new HashMap<>(16);
            IPageCache pageCache = this.view.getPageCache();
            String listData = pageCache.get("listData");
            if (StringUtils.isNotBlank(listData)) {
                allDataMap = SerializationUtils.fromJsonString(pageCache.get("listData"), Map.class);
            }

            LocaleString entityName = mainType.getDisplayName();
            AppInfo appInfo = null;
            try {
                appInfo = AppMetadataCache.getAppInfo(appNumber);
            } catch (Exception e) {
                log.warn(e);
            }
            LocaleString appName = null;
            if (appInfo != null) {
                appName = appInfo.getName();
            } else {
                appName = new LocaleString(appNameStr);
            }
            ILocaleString cloudName = null;
            DynamicObject cloudInfo = BizCloudServiceHelp.getBizCloudByID(cloudNumber);
            if (cloudInfo != null) {
                cloudName = cloudInfo.getLocaleString("name");
            } else {
                cloudName = new LocaleString(cloudNameStr);
            }

            for (String filteredField : filteredFields) {
                IDataEntityProperty field = allFields.get(filteredField);

                DynamicObject dynamicObject = (DynamicObject) dt.createInstance();

                String tableName = field.getParent().getAlias();
                String fieldName = field.getAlias();
                String fieldIden = field.getName();
                LocaleString fieldDesc = field.getDisplayName();
                //页面设计时,表分录的分子表
                String tableGroup = StringUtils.isEmpty(tableName) ? tableName : String.format("%s%s", tableName, StringUtils.isBlank(field.getTableGroup()) ? "" : "_" + field.getTableGroup());
                // 表名可能是大写，修复一下
                if (StringUtils.isNotEmpty(tableGroup)) {
                    // A fixed English locale keeps lowercasing independent of the server's default
                    // locale.
                    tableGroup = tableGroup.toLowerCase(Locale.ENGLISH);
                }
                if (StringUtils.isNotEmpty(fieldName)) {
                    fieldName = fieldName.toLowerCase(Locale.ENGLISH);
                }

                String fieldType = PrivacyPluginUtil.getFieldType(field);

                dynamicObject.set("ffield_type", fieldType);
                dynamicObject.set("ftable_name", tableGroup);
                // 统一改小写
                dynamicObject.set("ffield_name", fieldName);
                dynamicObject.set("ffield_desc", fieldDesc);
                dynamicObject.set("ffield_ident", fieldIden);
                dynamicObject.set("fentity_name", entityName);
                dynamicObject.set("fentity_number", entityNumber);
                dynamicObject.set("fapp_name", appName);
                dynamicObject.set("fapp_number", appNumber);
                dynamicObject.set("fcloud_number", cloudNumber);
                dynamicObject.set("fcloud_name", cloudName);
                // The app node's id is used as the key to read the route.
                dynamicObject.set("approute", getDBRouteById(appNumber));
                // Both parts are LocaleString values rendered with toString; for example,
                // "Amount(Sales Order)".
                dynamicObject.set("name", String.format("%s(%s)", fieldDesc, entityName));
                String key = entityNumber + "$" + fieldIden;
                dynamicObject.set("id", key);
                // Only rows that pass the fast filters are listed and cached, so returnData can
                // find only rows that were shown.
                if (isEligibleRow(dynamicObject)) {
                    collection.add(dynamicObject);
                    // 缓存起来用于选择
                    allDataMap.put(key, SerializationUtils.toJsonString(dynamicObject));
                }
            }

            // The merged map is written back; when it is empty the existing cache entry is left
            // unchanged.
            if (!CollectionUtils.isEmpty(allDataMap)) {
                getView().getPageCache().put("listData",SerializationUtils.toJsonString(allDataMap));
            }

            return collection;
        }

        /**
         * Filter entries combine with AND: the first entry a row fails rejects it. Within one
         * entry, the match is an OR across its field names and values.
         */
        private boolean isEligibleRow(DynamicObject dynamicObject) {
            if (CollectionUtils.isEmpty(fastFilterValues)) {
                return true;
            }

            boolean eligibleRow = false;

            for (Map<String, List<Object>> fastFilterValue : fastFilterValues) {
                List<Object> fieldNames = fastFilterValue.get("FieldName");
                List<Object> value = fastFilterValue.get("Value");
                eligibleRow = isEligibleRow(fieldNames, value, dynamicObject);
                if (!eligibleRow) return false;
            }

            return eligibleRow;

        }

        /**
         * An entry missing either list places no restriction. Otherwise the row passes if any
         * named field's string contains any value as a case-sensitive substring. For example,
         * FieldName [ffield_name, ffield_desc] with Value ["amt"] passes when either field
         * contains "amt".
         */
        private boolean isEligibleRow(List<Object> fieldNames, List<Object> value, DynamicObject dynamicObject) {
            if (fieldNames == null || value == null) return true;

            for (Object fieldName : fieldNames) {
                String fieldValue = dynamicObject.getString(fieldName.toString());
                for (Object searchValue : value) {
                    if (fieldValue != null && fieldValue.contains(searchValue.toString())) return true;
                }
            }

            return false;
        }

        /**
         * Resolves an entity type through the static metadata cache.
         */
        protected MainEntityType getDataEntityType(String number) {
            return EntityMetadataCache.getDataEntityType(number);
        }
    }


    /**
     * Interfaces over the static metadata and service helpers. The anonymous fields above
     * implement them by plain delegation.
     */
    interface IEntityMetadataCache {
        MainEntityType getDataEntityType(String number);
    }

    interface IBusinessDataServiceHelper {
        DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties);
        Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters);
        DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters);
    }

    interface IBizAppServiceHelp{
        Object getSubsysTree(String[] bizCloudIds, String[] bizAppIds, String industryId, String leafType, boolean isRuntime, boolean onlyVisible, boolean onlyDeployed);
        DynamicObjectCollection getAllBizApps();
    }

    /**
     * Reads the dbroute property of the app record from the cache by app id, and returns an empty
     * string when the record is not found.
     */
    private String getDBRouteById(String appId) {
        DynamicObject app = businessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp", "dbroute");
        return app == null ? "" : app.getString("dbroute");
    }
}
