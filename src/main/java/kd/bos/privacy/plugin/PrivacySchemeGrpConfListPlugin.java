/*
 * Adds a toolbar button, btngroupby, that first checks permission and then opens the
 * privacy_groupby list. Where that list opens depends on how this list was shown. Inside a new tab
 * under the old portal, or when there is no main view, it opens as a sub-tab of the parent page,
 * and a page-cache key lets later clicks reuse that sub-tab. Under the new portal, or when this
 * list is not in a new tab, it opens as a main tab.
 */
package kd.bos.privacy.plugin;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;

/**
 * 脱敏分组依据
 * 
 */
public class PrivacySchemeGrpConfListPlugin extends AbstractListPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("btngroupby");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("btngroupby".equalsIgnoreCase(evt.getItemKey())) {
			showFormGroupBy();
		}
	}
	
	private void showFormGroupBy() {
		// 校验权限
		final String formId = "privacy_groupby", permItemId = "47150e89000000ac";
		// When permission is refused, the method returns and no form opens.
		boolean isPermission = PrivacyPermItemUtils.checkPermission(formId, permItemId, this.getView());
		if(!isPermission)return;

		ListShowParameter show = new ListShowParameter();
		show.setBillFormId(formId);
		IFormView formView = this.getView();
		ShowType showType = formView.getFormShowParameter().getOpenStyle().getShowType();
		if (ShowType.NewTabPage == showType) {
			IFormView mainView = formView.getMainView();
			String mainFormId = "";
			if (mainView != null) {
				mainFormId = formView.getMainView().getFormShowParameter().getFormId();
			}
			// If the main form is neither the old nor the new portal form, this branch and the
			// next are both skipped and no form is shown.
			if (formView.getMainView() == null || PortalMainFormServiceHelper.getOldPortalForm().equals(mainFormId)) {
				// 在同一页签上以二级页签打开
				String pageIdKey = "PrivacySchemeGrpConfListGroupBy";// 页签pageKey
				// The id of the sub-tab opened last time. It is reused only if its view still
				// exists.
				String tablePageId = formView.getPageCache().get(pageIdKey);// 上次
				String parentPageId = formView.getFormShowParameter().getParentPageId();
				final String targetKey = "_submaintab_";
				show.setParentPageId(parentPageId);
				show.getOpenStyle().setShowType(ShowType.NewTabPage);
				show.getOpenStyle().setTargetKey(targetKey);
				if (StringUtils.isBlank(tablePageId) || formView.getViewNoPlugin(tablePageId) == null) {
					// The page id is built from the parent page id plus "GroupBy", so every open
					// under the same parent gets the same id.
					String pageId = parentPageId + "GroupBy";
					formView.getPageCache().put(pageIdKey, pageId);
					show.setPageId(pageId);
					IFormView parentView = formView.getView(parentPageId);
					parentView.showForm(show);
					// Sends the parent view's pending actions to the client so the new sub-tab is
					// displayed.
					formView.sendFormAction(parentView);// 让页签切换到新页签
				} else {
					// 页签已存在，切换页签
					IFormView tabView = formView.getView(tablePageId);// 界面根据标识返回指定视图
					// Brings the already open sub-tab to the front instead of opening a second
					// one.
					tabView.activate();// 页签切换到已打开的页签
					formView.sendFormAction(tabView);// 更新当前view视图，填入受该方法影响的元素id，使之再次呈现
				}
			} else if (PortalMainFormServiceHelper.getNewPortalForm().equals(mainFormId)) {
				// 新门户下作为主页签打开
				show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				formView.showForm(show);
			}
		} else {
			// 非新页签打开时，作为主页签打开
			show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(show);
		}
	}

}
