/*
 * Backs a tree-and-list picker for choosing base-data fields. initAppTree builds a cloud → app →
 * entity tree from every privacy_scheme_desen record, and the inner list data provider fills the
 * list with the BasedataProp fields of the entity node the user selects. Each listed row is also
 * stored as JSON in the page cache under "listData", keyed by its id entityNumber$fieldKey.
 * returnData looks the selected rows up there, hands them to the parent view and closes it.
 * Fast-filter values captured in filterContainerSearchClick are applied row by row through
 * isEligibleRow, and the tree is cached so searchTreeNode can step through matches on repeated
 * searches.
 */
package kd.bos.privacy.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

/**
 *脱敏分组
 *
 */
public class PrivacyGroupbyFieldSelectorPlugin  extends AbstractTreeListPlugin implements TreeNodeClickListener, ClickListener, ListRowClickListener {
    /**
     * 树节点缓存的键
     */
    private static final String TREE_CACHE = "fieldselect_tree_cache";
    /**
     * Resource project passed to loadKDString for the "no match" tip in searchTreeNode; the other
     * messages load from bos-privacy-plugin.
     */
    private static final String BOS_FORM_CORE = "bos-form-core";

    /**
     * 页面选择的列表AP
     */
    private static final String F7_SELECTED_LIST_AP = "f7selectedlistap";
    /**
     * 搜索树
     */
    private static final String SEARCH_TREE = "searchap";

    /**
     * treeview
     */
    private static final String KEY_APP_TREE = "treeview";
    /**
     * 新增单据上的分组字段实体标识
     */
    private static final String ENTITY_NUMBER = "add_groupby_field";

    private static final Log log = LogFactory.getLog(PrivacyGroupbyFieldSelectorPlugin.class);
    /**
     * 快速过滤查询条件
     */
    private List<Map<String, List<Object>>> fastFilterValues = null;

    /**
     * Registers the OK button and tree node clicks on this plugin; the null check lets it run on a
     * view without a treeview control, where no node click listener is added.
     */
    @Override
    public void initialize() {
        super.initialize();
        addClickListeners("btnok");
        TreeView treeView = this.getView().getControl(KEY_APP_TREE);
        if (null != treeView) {
            treeView.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        // The tree is rebuilt from the scheme records each time the base class asks for it, not
        // read back from the page cache.
        initAppTree();
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok":
                // 确定
                returnData();
                break;
            default:
                break;

        }
    }
    /**
     * 取消列表行双击的默认事件
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // The filter is only stored here and is applied by isEligibleRow when the provider next
        // builds rows in getLowerAttributesData, so it affects only rows loaded after this click.
        fastFilterValues = args.getFastFilterValues();
        TreeListModel treeListModel = (TreeListModel)this.getTreeModel();
        //查询后不返回根节点
        treeListModel.setGobackToRoot(false);
    }

    /**
     * 返回选中字段信息
     */
    private void returnData() {
        // Selected rows carry only primary keys; their full data comes from the listData page
        // cache, where each key entityNumber$fieldKey maps to the row's JSON written in
        // getLowerAttributesData.
        BillList billList = getControl("billlistap");
        //选中行
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With nothing selected the view stays open and only an error notification is shown.
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择字段!", "PrivacyLabelFieldSelectorPlugin_0", "bos-privacy-plugin", new Object[0]));
        } else {
            List<Map<String,Object>> dataList = new ArrayList<>();
            //缓存中获取
            String listData = this.getView().getPageCache().get("listData");
            // If the cache is blank, an empty list is still returned and the view closed.
            if(StringUtils.isNotBlank(listData)){
                Map<String,String> allDataMap = (Map<String, String>)SerializationUtils.fromJsonString(listData,Map.class);
                for (ListSelectedRow row : selectedRows) {
                    // The primary key equals the id built in buildDynamicObject, e.g. entity E and
                    // field F give "E$F", which is also the cache key.
                    String primaryKeyValue = row.getPrimaryKeyValue().toString();
                    String rowDataStr = allDataMap.get(primaryKeyValue);
                    // Rows missing from the cache are dropped without a message, so the returned
                    // list can be shorter than the selection.
                    if(StringUtils.isNotBlank(rowDataStr)){
                        Map<String,Object> rowData = (Map<String,Object>) SerializationUtils.fromJsonString(rowDataStr,Map.class);
                        dataList.add(rowData);
                    }
                }
            }
            // The parent receives a list of plain maps, one per found row, and the view is closed
            // only after the data has been handed back.
            this.getView().returnDataToParent(dataList);
            this.getView().close();
        }
    }

    /**
     * 获取脱敏方案字段数据
     *
     * @return 脱敏方案数据
     */
    private DynamicObject[] getDynamicObject() {
        String entityNumber = "privacy_scheme_desen";
        String selectProperties = "id, fdense_field_ident, fdense_field_desc, fdense_entity_number, fdense_entity_name, fdense_app_number, fdense_app_name, fdense_cloud_number, fdense_cloud_name";
        // A null filter loads every scheme record; initAppTree uses the number and name pairs of
        // cloud, app and entity from these properties.
        return BusinessDataServiceHelper.load(entityNumber, selectProperties, null);
    }

    /**
     * 初始化树
     */
    private void initAppTree() {
        // 初始化树
        TreeNode root = new TreeNode();
        // Root id "-1" is the id getData treats as no selection, and cloud nodes are created with
        // "-1" as their parent id.
        root.setId("-1");
        root.setText(ResManager.loadKDString("全部", "PrivacyGroupbyFieldSelectorPlugin_1", "bos-privacy-plugin", new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        // Cloud nodes keyed by cloud code, so records sharing a cloud land under one node.
        Map<String, TreeNode> cloudMap = new HashMap<>();
        //获取所有脱敏方案
        DynamicObject[] objects = this.getDynamicObject();
        // Remembers entities whose name was looked up; once a non-null name is stored, a later
        // record for that entity with a blank name is skipped as a whole.
        Map<String, String> entityMap = new LinkedHashMap<>();
        if (objects != null && objects.length > 0) {
            for (DynamicObject object : objects) {
                if (object == null) {
                    continue;
                }
                String entityCode = object.getString("fdense_entity_number");
                String entityNameStr = object.getString("fdense_entity_name");
                String cloudCode = object.getString("fdense_cloud_number");
                String cloudName = object.getString("fdense_cloud_name");
                String appCode = object.getString("fdense_app_number");
                String appName = object.getString("fdense_app_name");
                // All three codes are required because they become the node ids of the three tree
                // levels.
                if (StringUtils.isBlank(cloudCode) || StringUtils.isBlank(appCode) || StringUtils.isBlank(entityCode)) {
                    continue;
                }
                if (StringUtils.isBlank(entityNameStr)) {
                    try {
                        if (entityMap.get(entityCode) != null) {
                            continue;
                        }
                        // A failed metadata lookup is logged and the record skipped, so an entity
                        // that cannot be resolved never appears in the tree.
                        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityCode);
                        LocaleString entityName = mainType.getDisplayName();
                        if (entityName != null){
                            entityNameStr = entityName.toString();
                        }
                        entityMap.put(entityCode, entityNameStr);
                    } catch (Exception e) {
                        log.info(e.getMessage());
                        continue;
                    }
                }
                // When either name is blank, both are re-read: the app name from app metadata, the
                // cloud name from the business cloud record of the app's cloud id. Without a cloud
                // id or cloud record the stored cloud name is kept, even if blank.
                if (StringUtils.isBlank(appName) || StringUtils.isBlank(cloudName)) {
                    AppInfo appInfo = null;
                    try {
                        appInfo = AppMetadataCache.getAppInfo(appCode);
                    } catch (Exception e) {
                        log.warn(e);
                        continue;
                    }
                    if (appInfo != null){
                        appName = appInfo.getName().toString();
                        String cloudId = appInfo.getCloudId();
                        if (StringUtils.isNotEmpty(cloudId)) {
                            DynamicObject cloudInfo = BizCloudServiceHelp.getBizCloudByID(cloudId);
                            if (cloudInfo != null){
                                cloudName = cloudInfo.getString("name");
                            }
                        }
                    }
                }
                String finalCloudName = cloudName;
                // A local copy is needed because cloudName is reassigned above and the lambda only
                // captures effectively final variables; the first record of a cloud fixes that
                // node's text.
                TreeNode cloudNode = cloudMap.computeIfAbsent(cloudCode, k -> new TreeNode("-1", cloudCode, finalCloudName));
                // App and entity nodes are reused when a child with the same code exists, so
                // duplicate scheme records for one entity yield one leaf.
                TreeNode appNode = findOrCreateChildrenNode(cloudNode,appCode, appName);
                findOrCreateChildrenNode(appNode,entityCode, entityNameStr);
            }
        }
        // Cloud nodes are attached in HashMap iteration order, not in record order.
        for (Map.Entry<String, TreeNode> entry : cloudMap.entrySet()) {
            root.addChild(entry.getValue());
        }
        TreeView treeView = this.getView().getControl(KEY_APP_TREE);
        treeView.setRootVisible(false);
        this.getTreeModel().setRoot(root);
        // With the root hidden and current, getData sees id "-1" and the list starts empty until a
        // node is chosen; the tree is then saved under TREE_CACHE, without which searchTreeNode
        // returns at once.
        this.getTreeModel().setCurrentNodeId(root.getId());
        // pagecache添加
        getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(root));
    }

    /**
     * 查找并构建子节点
     *
     * @param node 父节点
     * @param code 编码
     * @param name 名称
     * @return 子节点
     */
    private static TreeNode findOrCreateChildrenNode(TreeNode node, String code, String name) {
        // Linear scan of the parent's direct children by id; a new child takes the parent's id as
        // its parent id, which getData later follows upward to find app and cloud nodes.
        List<TreeNode> children = node.getChildren();
        if(children != null && !children.isEmpty()){
            for (TreeNode child : node.getChildren()) {
                if (child.getId().equals(code)) {
                    return child;
                }
            }
        }
        TreeNode childrenNode = new TreeNode(node.getId(), code, name);
        node.addChild(childrenNode);
        return childrenNode;
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // The base search runs first; the tree search runs only for the searchap control.
        super.search(evt);
        Search search = (Search) evt.getSource();
        String key = search.getKey();
        String searchText = evt.getText();
        if (StringUtils.equals(SEARCH_TREE, key)) {
            this.searchTreeNode(searchText);
        }
    }
    /**
     * 搜索树节点
     * @param searchText 搜索文本
     */
    private void searchTreeNode(String searchText) {
        // Searches the cached copy of the tree built by initAppTree, not the live tree model.
        String cache = this.getPageCache().get(TREE_CACHE);
        if (StringUtils.isBlank(cache)) {
            return;
        }
        TreeNode rootNode = SerializationUtils.fromJsonString(cache, TreeNode.class);
        if (rootNode == null) {
            return;
        }
        // Search state lives in four page-cache entries prefixed with the page id: last search
        // text, full match list, the list being stepped through and the index of the next match to
        // focus.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        // The previous text is read before the new one is stored, so a changed text forces a fresh
        // search while the same text keeps stepping through stored matches.
        String oldSearchText=pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey,searchText);
        List<TreeNode> treeNodes;
        String  matchNodesCache=pageCache.get(matchNodesCacheKey);
        if((oldSearchText!=null&&!oldSearchText.equals(searchText))||StringUtils.isBlank(matchNodesCache)){
            // The empty loadChildNodes callback means only nodes already in the cached tree can
            // match; a fresh search restarts the step index at 0.
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, this::loadChildNodes, 100);
            pageCache.put(matchNodesCacheKey,SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }else{
            // For a repeated text the stepping list is used, with the full match list as fallback
            // when it is blank.
            String  searchNodesCache=pageCache.get(searchNodesCacheKey);
            if(StringUtils.isBlank(searchNodesCache)){
                treeNodes= SerializationUtils.fromJsonStringToList(matchNodesCache,TreeNode.class);
            }else{
                treeNodes= SerializationUtils.fromJsonStringToList(searchNodesCache,TreeNode.class);
            }
        }
        // With no match the search runs again and its empty result is stored before the tip, so
        // each later enter with the same text searches the tree again.
        if(treeNodes.isEmpty()){
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, this::loadChildNodes, 100);
            pageCache.put(matchNodesCacheKey,SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "PrivacyLabelFieldSelectorPlugin_2", BOS_FORM_CORE, new Object[0]));
        }else{
            TreeView treeView = this.getView().getControl(KEY_APP_TREE);
            // Matches are visited in turn: with 3 matches the stored index goes 1, 2, 3 over
            // successive enters; at 3, equal to the size, it wraps to 0, so the fourth enter
            // focuses the first match again.
            if(StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))){
                int searchIndex = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if(searchIndex==treeNodes.size()){
                    searchIndex=0;
                }
                this.focusNode(treeView, rootNode, treeNodes.get(searchIndex));
                searchIndex++;
                pageCache.put(searchIndexCacheKey, String.valueOf(searchIndex));
            }else{
                // Without a stored index the first match is focused and 0 stored, so the next
                // enter focuses that match once more.
                this.focusNode(treeView, rootNode, treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // Written back so the next enter with the same text reads it from the stepping entry.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * focus节点
     *
     * @param treeView 树视图
     * @param rootNode 根节点
     * @param treeNode 树节点
     */
    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        // Ancestors are expanded first so the node is reachable; then it is shown under its
        // parent, focused, and a node click is raised with its parent id and own id.
        this.expandParents(treeView, rootNode, treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * expand所有父节点
     *
     * @param treeView 树
     * @param rootNode 根节点
     * @param node     节点
     */
    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        // Recurses to the topmost known ancestor before expanding, so levels open from the outside
        // in, e.g. cloud then app. updateNode runs on the node passed in when it has no parent id
        // or its parent is not found, and on the root's child after the root's own call.
        String parentid = node.getParentid();
        if (StringUtils.isNotBlank(parentid)) {
            TreeNode p = rootNode.getTreeNode(parentid);
            if (p != null) {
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

    /**
     * 搜索时加载节点的子节点，此处不加载
     */
    protected void loadChildNodes(TreeNode node) {

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider with the inner one, which builds rows from entity metadata
        // and the tree selection; it shares this view and tree model so it reads the current node.
        args.setListDataProvider(new PrivacyGroupbyFieldListDataProvider(this.getView(), this.getTreeModel()));
    }

    /**
     * 分组字段列表数据提供者
     */
    class PrivacyGroupbyFieldListDataProvider extends ListDataProvider {
        private IFormView view;
        private ITreeModel treeModel;

        public PrivacyGroupbyFieldListDataProvider(IFormView view, ITreeModel treeModel) {
            this.view = view;
            this.treeModel = treeModel;
        }

        public IFormView getView() {
            return this.view;
        }

        public void setView(IFormView view) {
            this.view = view;
        }

        public ITreeModel getTreeModel() {
            return this.treeModel;
        }

        public void setTreeModel(ITreeModel treeModel) {
            this.treeModel = treeModel;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Rows use the add_groupby_field entity type, whose properties buildDynamicObject
            // fills; every early return gives an empty collection of that type.
            MainEntityType dt = EntityMetadataCache.getDataEntityType(ENTITY_NUMBER);
            DynamicObjectCollection collection = new DynamicObjectCollection(dt, null);
            // 获取选中树节点
            Object currNodeId = this.getTreeModel().getCurrentNodeId();
            // 当前树节点为空
            if (currNodeId == null) {
                return collection;
            }
            // 当前树节点为root节点
            if ("-1".equals(currNodeId.toString())) {
                return collection;
            }
            // 云平台-应用-业务实体 层级树
            TreeNode root = this.getTreeModel().getRoot();
            if (root == null) {
                return collection;
            }
            // 获取当前节点业务实体
            TreeNode entityNode = root.getTreeNode(currNodeId.toString());
            if (entityNode == null){
                return collection;
            }
            // 获取当前节点应用
            TreeNode appNode = root.getTreeNode(entityNode.getParentid());
            if (appNode == null){
                return collection;
            }
            // 获取当前节点云平台
            TreeNode cloudNode = root.getTreeNode(appNode.getParentid());
            if (cloudNode == null){
                return collection;
            }
            // 当前节点下无子节点时，获取选中业务实体下的所有字段
            if (entityNode.getChildren() == null || entityNode.getChildren().size() <= 0) {
                collection = getLowerAttributesData(dt, cloudNode.getId(),cloudNode.getText(),appNode.getId(),appNode.getText(),entityNode.getId(),entityNode.getText());
            }
            getQueryResult().setCollection(collection);
            return collection;
        }

        private DynamicObjectCollection getLowerAttributesData(MainEntityType dt, String cloudNumber, String cloudNameStr, String appNumber, String appNameStr, String entityNumber, String entityNameStr) {
            DynamicObjectCollection collection = new DynamicObjectCollection(dt, null);
            MainEntityType mainType = null;
            try {
                // If the entity's metadata cannot be loaded, the error is logged and shown and an
                // empty collection returned.
                mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            } catch (Exception e) {
                log.info(e.getMessage());
                this.getView().showErrorNotification(e.getMessage());
                return collection;
            }
            // 缓存
            Map<String, String> allDataMap = new HashMap<>(16);
            // Existing listData entries are loaded first and new ones added, so rows from every
            // entity viewed on this page stay available to returnData.
            IPageCache pageCache = this.getView().getPageCache();
            String listData = pageCache.get("listData");
            if(StringUtils.isNotBlank(listData)){
                allDataMap = (Map<String, String>)SerializationUtils.fromJsonString(pageCache.get("listData"), Map.class);
            }
            // Names prefer live metadata and fall back to the texts stored in the tree: entity
            // display name, app name by number, cloud name from the app's cloud id.
            LocaleString entityName = mainType.getDisplayName();
            if (entityName == null){
                entityName = new LocaleString(entityNameStr);
            }
            // 获取应用及云信息
            AppInfo appInfo = null;
            try {
                appInfo = AppMetadataCache.getAppInfoByNumber(appNumber);
            } catch (Exception e) {
                // A failed app lookup is only logged; appInfo stays null and the tree texts are
                // used for both names.
                log.warn(e);
            }
            LocaleString appName = null;
            ILocaleString cloudName = null;
            if (appInfo != null) {
                appName = appInfo.getName();
                String cloudId = appInfo.getCloudId();
                if (StringUtils.isNotEmpty(cloudId)) {
                    DynamicObject cloudInfo = BizCloudServiceHelp.getBizCloudByID(cloudId);
                    if (cloudInfo != null){
                        cloudName = cloudInfo.getLocaleString("name");
                    }
                }
            } else {
                appName = new LocaleString(appNameStr);
            }
            if (cloudName == null){
                cloudName = new LocaleString(cloudNameStr);
            }
            // 当前节点，获取对应attribute
            Map<String, IDataEntityProperty> allFields = new HashMap<>(mainType.getAllFields());
            if (!allFields.isEmpty()) {
                for (IDataEntityProperty prop : allFields.values()) {
                    if ((prop instanceof BasedataProp)) {
                        String fieldKey = prop.getName();
                        LocaleString fieldName = prop.getDisplayName();
                        String fieldType = getPropertyType(prop);
                        // Fields without a key or a display name are skipped.
                        if (StringUtils.isBlank(fieldKey)||fieldName==null){
                            continue;
                        }
                        DynamicObject dynamicObject = buildDynamicObject(dt,fieldKey,fieldName,fieldType,entityNumber,entityName,appNumber,appName,cloudNumber,cloudName);
                        // Rows failing the current fast filter are neither listed nor cached, so
                        // returnData cannot return them.
                        if (isEligibleRow(dynamicObject)) {
                            collection.add(dynamicObject);
                            allDataMap.put(entityNumber+"$"+fieldKey,SerializationUtils.toJsonString(dynamicObject));
                        }
                    }

                }
            }
            if (!CollectionUtils.isEmpty(allDataMap)){
                this.getView().getPageCache().put("listData",SerializationUtils.toJsonString(allDataMap));
            }
            return collection;
        }
    }

    private DynamicObject buildDynamicObject(MainEntityType dt, String fieldKey, ILocaleString fieldName, String fieldType, String entityNumber, ILocaleString entityName, String appNumber, ILocaleString appName, String cloudNumber, ILocaleString cloudName) {
        // Fills one row from the field, entity, app and cloud values; for field F of entity E the
        // name reads "F(entity name)" and the id "E$F", which is both the list key and the
        // listData cache key.
        DynamicObject dynamicObject = (DynamicObject) dt.createInstance();
        dynamicObject.set("fdense_field_ident", fieldKey);
        dynamicObject.set("fdense_field_desc", fieldName);
        dynamicObject.set("fdense_field_type",fieldType);
        dynamicObject.set("fdense_entity_number", entityNumber);
        dynamicObject.set("fdense_entity_name", entityName);
        dynamicObject.set("fdense_app_number", appNumber);
        dynamicObject.set("fdense_app_name", appName);
        dynamicObject.set("fdense_cloud_number", cloudNumber);
        dynamicObject.set("fdense_cloud_name", cloudName);
        dynamicObject.set("name", String.format("%s(%s)", fieldKey, entityName));
        String key = entityNumber + "$" + fieldKey;
        dynamicObject.set("id", key);
        return dynamicObject;
    }

    private String getPropertyType(IDataEntityProperty property) {
        // Maps the simple type name from PrivacyPluginUtil.getFieldType to a code: "ILocaleString"
        // gives "1112", "String" gives "12", anything else keeps "1111".
        String type = "1111";
        String simpleName = PrivacyPluginUtil.getFieldType(property);
        if("ILocaleString".equals(simpleName)){
            type = "1112";
        }else if("String".equals(simpleName)){
            type = "12";
        }
        return type;
    }
    /**
     * 判断此数据是否满足条件
     *
     * @param dynamicObject 数据对象
     * @return boolean
     */
    private boolean isEligibleRow(DynamicObject dynamicObject) {
        // With no fast filter every row passes; otherwise every filter entry must pass, so entries
        // combine with AND.
        if (CollectionUtils.isEmpty(fastFilterValues)) {
            return true;
        }
        // 设置筛选条件
        boolean eligibleRow = false;
        for (Map<String, List<Object>> fastFilterValue : fastFilterValues) {
            // 需要过滤的字段
            List<Object> fieldNames = fastFilterValue.get("FieldName");
            List<Object> value = fastFilterValue.get("Value");
            eligibleRow = isEligibleRow(fieldNames, value, dynamicObject);
            if (!eligibleRow) {
                // 只要有一个筛选条件未通过，则不满足
                return false;
            }
        }
        // 所有筛选均已通过，则满足
        return eligibleRow;
    }

    private boolean isEligibleRow(List<Object> fieldNames, List<Object> value, DynamicObject dynamicObject) {
        // Within one entry the test is OR: the row passes if any listed field's string value
        // contains any search value. E.g. FieldName [fdense_field_ident] and Value ["abc"] pass a
        // row whose ident is "xabcy". An entry missing either list passes.
        if (fieldNames != null && value != null) {
            for (Object fieldName : fieldNames) {
                String field = dynamicObject.getString(fieldName.toString());
                for (Object searchValue : value) {
                    if (field != null && field.contains(searchValue.toString())) {
                        return true;
                    }
                }
            }
        } else {
            // 无筛选条件默认满足条件
            return true;
        }
        // Reached when both lists are present but no field contains any value; an empty FieldName
        // or Value list also ends here and fails.
        return false;
    }
}
