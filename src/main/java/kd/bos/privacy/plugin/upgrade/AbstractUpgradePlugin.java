/*
 * Base form plugin for privacy-upgrade setup pages. On new data it fills the message-channel and
 * encryption-scheme combos, chooses a default scheme, and sets required fields and the start-time
 * picker range. Subclasses call valid or firstValid to check the input, then generateScheduleTask.
 * That method creates a background job running PrivacyUpgradeJob with the notifier, channels and
 * scheme as parameters. It then creates a one-shot plan whose cron is fixed to the chosen start
 * time, enables the plan and writes an operation log. showSuccessMsg then shows a completion
 * notice on another page.
 */
package kd.bos.privacy.plugin.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.privacy.service.PrivacyEncryptService;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

class AbstractUpgradePlugin extends AbstractFormPlugin {

    /**
     * Resource project key passed to every ResManager lookup in this class.
     */
    private static final String PROJECTNAME = "bos-privacy-plugin";

    /**
     * 升级目录校验字段
     */
    private static final String[] fields = new String[]{"starttime", "algorithm", "notifier",
        "msgchannels"};

    /**
     * 升级目录校验字段
     */
    private static final String[] firstFields = new String[]{"algorithm"};

    private static final Log log = LogFactory.getLog(AbstractUpgradePlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // 消息通知渠道赋值
        initMsgChannelCombo();
        //设置默认加密方案
        initAlgorithm();
        // 执行开始时间
        initMustInputControl();
    }

    /**
     * Shows every enabled channel as an option and preselects all of them.
     */
    private void initMsgChannelCombo() {
        List<ComboItem> comboItemList = getMsgChannelComboItems();
        MulComboEdit combo = getView().getControl("msgchannels");
        combo.setComboItems(comboItemList);
        List<String> msgItems = new ArrayList<>(comboItemList.size());
        for (ComboItem item : comboItemList) {
            msgItems.add(item.getValue());
        }
        // 默认选中所有启用的消息通道
        if (msgItems.size() > 0) {
            // Empty entries at both ends make the joined value start and end with a comma; for
            // example sms and email become ",sms,email,". generateScheduleTask later drops the
            // blank pieces.
            msgItems.add(0, "");
            msgItems.add("");
            getModel().setValue("msgchannels", String.join(",", msgItems));
        }
    }

    /**
     * Offers only encryption schemes that can actually encrypt. Enabled schemes are loaded,
     * excluding the LICENCE-SIGNATURE number and those with usage 1. Each one is trial-encrypted
     * with a sample string, and only successes become options keyed by their pk.
     */
    private void initAlgorithm() {
        ComboEdit algorithm = (ComboEdit) getControl("algorithm");

        List<ComboItem> algorithms = new ArrayList<>(10);

        QFilter filterLicence = new QFilter("number", "!=", "LICENCE-SIGNATURE");
        QFilter enable = new QFilter("enable", "=", "1");
        enable.and("usage", "!=", "1");
        DynamicObject[] datas = BusinessDataServiceHelper
            .load("perm_encryptionscheme","id, number,algorithm,length,name,is_system", new QFilter[]{filterLicence,enable});
        Map<String,Long> map =new HashMap<>(6);
        if (datas != null) {
            for (DynamicObject data : datas) {
                ILocaleString name = data.getLocaleString("name");
                Long pk = (Long) data.getPkValue();
                // A scheme whose trial encryption fails is logged with its pk and name and left
                // out of the combo.
                JSONObject result = PermissionServiceHelper.encryptData(pk, "testdata");
                if(result.getBoolean("success")) {
                    // 合法的加密方案
                    algorithms.add(new ComboItem(LocaleString.fromMap(name), pk.toString()));
                    map.put(data.getString("number"), pk);
                }else {
                    log.error("pk:{},name:{},result:{}",pk,name,result.toJSONString());
                }
            }
            // The option list is replaced only when the load returns an array, even if it is
            // empty.
            algorithm.setComboItems(algorithms);
        }
        if(datas == null || datas.length == 0) {
            log.info("effective perm_encryptionscheme isempty");
        }
        // 只有有效的国密方案：SM4-128,AES-256是才赋默认值
        Long defValue = null;
        // STANDARD-AES-256 is preferred over STANDARD-SM4-128; if neither passed the trial, no
        // default is set and the field stays visible for the user to choose.
        if(map.containsKey("STANDARD-AES-256")) {
            defValue = map.get("STANDARD-AES-256");
        }else if(map.containsKey("STANDARD-SM4-128")){
            defValue = map.get("STANDARD-SM4-128");
        }
        if(defValue != null){
            getModel().setValue("algorithm",defValue);
            // When a default is chosen the field is hidden, so the user cannot switch to another
            // scheme.
            getView().setVisible(false, "algorithm");
        }
    }

    /**
     * Marks the four upgrade fields as required and limits the start-time picker to the range from
     * now to 30 days ahead.
     */
    private void initMustInputControl() {
        //执行开始
        DateTimeEdit starttime = (DateTimeEdit) getView().getControl("starttime");
        starttime.setMustInput(true);
        FieldEdit msgchannels = (FieldEdit) getView().getControl("msgchannels");
        msgchannels.setMustInput(true);
        FieldEdit algorithm = (FieldEdit) getView().getControl("algorithm");
        algorithm.setMustInput(true);
        FieldEdit notifier = (FieldEdit) getView().getControl("notifier");
        notifier.setMustInput(true);
        // 时间控件必须当前时间的前后
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The picker range is a little looser than the one valid enforces, which starts 10 minutes
        // from now and ends 10 minutes later as well.
        calendar.add(Calendar.DATE, 30);
        starttime.setMaxDate(calendar.getTime());
        starttime.setMinDate(new Date());
    }

    /**
     * Runs the required-field checks, then the start-time window, then the scheme trial; each
     * failure shows its own error and returns false.
     */
    protected boolean valid() {
        for (String field : fields) {
            if (!requiredValidator(field)) {
                return false;
            }
        }

        Date start = (Date) getModel().getValue("starttime");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The same calendar is advanced twice. If now is 09:00, min is 09:10 today and max is
        // 09:10 thirty days later.
        calendar.add(Calendar.MINUTE, 10);
        // 开始时间最小为当前时间加10分钟
        Date min = calendar.getTime();
        calendar.add(Calendar.DATE, 30);
        // 开始时间最大为最小时间再加30天
        Date max = calendar.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The bounds in the error message are formatted in the user's time zone, not the server's.
        df.setTimeZone(KDDateUtils.getUserTimeZone());
        if (start.before(min) || start.after(max)) {
            getView().showErrorNotification(
                ResManager.loadKDString("启动时间需要不能早于 %1$s，不能晚于 %2$s", "AbstractUpgradePlugin_0",
                    PROJECTNAME, df.format(min), df.format(max)));
            return false;
        }
        // isAlgorithmUnusable returns true when the scheme is unusable, so a true result fails
        // validation.
        if (isAlgorithmUnusable()) {
            return false;
        }
        return true;
    }

    /**
     * Lighter validation used where only the scheme matters: a required check on algorithm plus
     * the trial encryption.
     */
    protected boolean firstValid() {
        for (String field : firstFields) {
            if (!requiredValidator(field)) {
                return false;
            }
        }
        if (isAlgorithmUnusable()) {
            return false;
        }
        return true;
    }

    /**
     * Trial-encrypts "test" with the selected scheme id through PrivacyEncryptService and returns
     * false only on success. An empty value becomes the string "null", which fails Long.parseLong;
     * like any thrown exception, this is logged, reported with its message and returns true.
     */
    private boolean isAlgorithmUnusable() {
        try {
            PrivacyEncryptService service = new PrivacyEncryptService();
            Long schemeId = Long.parseLong(String.valueOf(getModel().getValue("algorithm")));
            JSONObject result = service.encryptData(schemeId, "test");
            boolean supported  = result.getBoolean("success");
            if(supported) {
                return false;
            }else {
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString("加密方案不可用，%s", "AbstractUpgradePlugin_5", PROJECTNAME),result.getString("description")));
            }
        } catch (Exception e) {
            log.error(e);
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("加密方案不可用，%s", "AbstractUpgradePlugin_5", PROJECTNAME),e.getMessage()));
        }
        return true;
    }

    /**
     * Only FieldEdit controls whose property implements IValidatorHanlder are checked. If the
     * compare property's comparator matches the current model value, an error naming the field's
     * display name is shown and false is returned. Any other control passes.
     */
    private boolean requiredValidator(String fieldCtl) {
        Control ctl = this.getView().getControl(fieldCtl);
        if (ctl instanceof FieldEdit) {
            IDataEntityProperty fieldProp = ((FieldEdit) ctl).getProperty();
            if (fieldProp instanceof IValidatorHanlder) {
                DynamicProperty prop = ((IValidatorHanlder) fieldProp).getCompareProp();
                if (prop instanceof IValidatorHanlder && ((IValidatorHanlder) prop)
                    .getValueComparator().compareValue(getModel().getValue(prop.getName()))) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请填写”%s“", "AbstractUpgradePlugin_1", PROJECTNAME,
                            ((FieldEdit) ctl).getDisplayName()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads every msg_channel row without a filter and keeps the enabled ones, except the channel
     * numbered "sysnotice" in any letter case. Each kept channel becomes an item keyed by its
     * number, with its localised name as caption or an empty caption when the name is null.
     */
    protected List<ComboItem> getMsgChannelComboItems() {
        DynamicObject[] channelArray = BusinessDataServiceHelper
            .load("msg_channel", "id, number, name, enable", null);
        List<ComboItem> comboItemList = new ArrayList<>(10);
        if (channelArray != null && channelArray.length > 0) {
            for (DynamicObject channelDo : channelArray) {
                ILocaleString name = channelDo.getLocaleString("name");
                String number = channelDo.getString("number");
                Boolean enable = channelDo.getBoolean("enable");
                if (enable && !"sysnotice".equalsIgnoreCase(number)) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(number);
                    comboItem
                        .setCaption(new LocaleString(name != null ? name.getLocaleValue() : ""));
                    comboItemList.add(comboItem);
                }
            }
        }

        return comboItemList;
    }

    /**
     * The job is created first because the plan must carry the job id returned by the scheduler.
     * The plan is then created and enabled, and the operation log is written last with the plan
     * id. A failure to enable is rethrown unchecked, which skips the log.
     */
    protected void generateScheduleTask(Long notifierId, String msgChannels, Date startTime,
        String algorithm) {
        List<String> msgChannelList = new ArrayList<>(3);

        // Splitting ",sms,email," yields a blank, sms, email and a blank; the blanks are dropped,
        // leaving [sms, email].
        for (String msgChannel : msgChannels.split(",")) {
            if (StringUtils.isNotBlank(msgChannel)) {
                msgChannelList.add(msgChannel);
            }
        }

        JobInfo jobInfo = createJob(notifierId, msgChannelList, algorithm);
        String jobId = ScheduleServiceHelper.createJob(jobInfo);
        PlanInfo scheduleInfo = createSchedule(jobInfo, startTime);
        // Replaces the locally generated job id that createSchedule copied from jobInfo with the
        // id returned by ScheduleServiceHelper.createJob.
        scheduleInfo.setJobId(jobId);

        String schId = ScheduleServiceHelper.createPlan(scheduleInfo);
        List<String> schIds = new ArrayList<>(1);
        schIds.add(schId);

        try {
            ScheduleServiceHelper.enableSchedule(schIds);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        UpgradeUtils.addOpLog(getView().getFormShowParameter().getFormId(), "createSchedule",
            ResManager
                .loadKDString("生成隐私升级定时任务", "AbstractUpgradePlugin_4", PROJECTNAME),
            schId);
    }

    /**
     * Builds the job without saving it. The parameters carry the comma-joined channels, the
     * notifier id and the scheme for PrivacyUpgradeJob, and concurrent runs are disabled. The name
     * and number are a fixed prefix followed by a 14-digit timestamp to the second, so two jobs
     * created in the same second get the same number.
     */
    protected JobInfo createJob(Long notifierId, List<String> msgChannels, String algorithm) {
        Map<String, Object> params = new HashMap<>(3);
        params.put("msgChannels", String.join(",", msgChannels));
        params.put("notifierId", notifierId);
        params.put("algorithm", algorithm);

        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(DB.genGlobalLongId() + "");
        jobInfo.setRunConcurrently(false);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setTaskDefineId("3QN4T3ZUHZXJ"); //后台任务ID
        jobInfo.setTaskClassname(PrivacyUpgradeJob.class.getName());
        jobInfo.setParams(params);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        long time = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateStr = sdf.format(time);
        jobInfo.setName(getPrefixName() + dateStr);
        jobInfo.setNumber(getPrefixNumber() + dateStr);
        jobInfo.setAppId("bos");
        return jobInfo;
    }

    private String getPrefixName() {
        return ResManager
            .loadKDString("隐私预置", "AbstractUpgradePlugin_2", PROJECTNAME);
    }

    private String getPrefixNumber() {
        return "PRI_PRESET_";
    }

    /**
     * Builds a one-shot plan whose window opens 3 minutes before now, so it is already active once
     * enabled, and closes 3 days after the requested start. The actual firing time comes from the
     * cron.
     */
    private PlanInfo createSchedule(JobInfo jobInfo, Date startTime) {
        PlanInfo scheduleInfo = new PlanInfo();
        scheduleInfo.setId(DB.genGlobalLongId() + "");
        scheduleInfo.setJobId(jobInfo.getId());
        scheduleInfo.setName(jobInfo.getName());
        scheduleInfo.setNumber(jobInfo.getNumber());
        scheduleInfo.setEnable(true);
        scheduleInfo.setRepeatMode(RepeatModeEnum.NONE);
        Calendar start = Calendar.getInstance();
        start.setTime(new Date());
        // Moving the window start into the past means the plan counts as started as soon as it is
        // enabled.
        start.add(Calendar.MINUTE, -3);
        scheduleInfo.setStartTime(start);

        Calendar end = Calendar.getInstance();
        end.setTime(startTime);
        end.add(Calendar.DATE, 3);
        scheduleInfo.setEndTime(end);

        // The cron pins seconds, minutes, hours, day, month and year, so it matches once. For
        // example, 08:05:30 on the 7th of March gives "30 05 08 07 03 ? " followed by the year.
        scheduleInfo.setCronExpression(getCron(startTime));
        return scheduleInfo;
    }

    /**
     * 根据日期获取cron表达式
     */
    private String getCron(Date date) {
        String dateFormat = "ss mm HH dd MM ? yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        // A null date yields a null cron expression.
        String cron = null;
        if (date != null) {
            cron = sdf.format(date);
        }
        return cron;
    }

    /**
     * Shows the completion notice on the page identified by pageId, not on this plugin's own view.
     */
    protected void showSuccessMsg(String pageId) {
        IFormView view = getView().getViewNoPlugin(pageId);
        view.showSuccessNotification(ResManager
            .loadKDString("配置已完成，启用生效后请进入“基础服务云—安全管理—隐私管理\"查看。",
                "AbstractUpgradePlugin_3", PROJECTNAME));
        // Sending that page's view through the current view lets the notification queued on the
        // other page reach the client in this request.
        getView().sendFormAction(view);
    }
}
