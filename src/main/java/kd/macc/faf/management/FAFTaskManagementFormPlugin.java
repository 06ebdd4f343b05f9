/*
 * Lets a user click a sub-task name in the "entryentity" grid to open that sub-task's AlgoX job
 * detail page. The handler takes the job id stored on the row, or else looks it up from job
 * instances named by the row's uuid. It then opens the monitor URL, or shows a tip when no id is
 * found or the job no longer exists.
 */
package kd.macc.faf.management;

import java.util.EventObject;

import kd.bos.algox.jobclient.JobClientFactory;
import kd.bos.algox.monitor.AlgoXJobMonitorFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FAFTaskManagementFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Without this registration the grid never calls hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject subTaskDy = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(hyperLinkClickEvent.getRowIndex());
        // Only the taskname column is handled, and clicks on other hyperlink fields do nothing.
        if ("taskname".equals(fieldName)) {
            String jobId = subTaskDy.getString("subtaskalgoid");
            if (StringUtils.isBlank(jobId)) {
                String uuid = subTaskDy.getString("subtaskuuid");
                if (StringUtils.isNotBlank(uuid)) {
                    // no stored job id: look it up from the algox job instances by the sub task uuid
                    QFilter qFilter = new QFilter("jobname" , "=" , uuid);
                    // queryOne yields a single row, so if several instances share the name only
                    // one id is used.
                    DynamicObject jobDy = QueryServiceHelper.queryOne("cbs_algox_jobinst", "jobid", qFilter.toArray());
                    if (jobDy != null) {
                        jobId = jobDy.getString("jobid");
                    }
                }
            }
            if (StringUtils.isNotBlank(jobId)) {
                // Checking existence first means a cleared job shows a tip instead of opening a
                // page with no details.
                boolean exists = JobClientFactory.get().checkJobExists(jobId);
                if (exists) {
                    this.getView().openUrl(AlgoXJobMonitorFactory.getAlgoXJobMonitor().getJobDetailUrl(jobId));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("该任务的详情信息已被清除。", "FAFTaskManagementFormPlugin_0", "macc-faf-formplugin", new Object[0]));
                }
            } else {
                // Reached when the row has no stored id and the uuid lookup found nothing.
                this.getView().showTipNotification(ResManager.loadKDString("该计算任务不是algox任务，暂不支持跳转查看计算任务详情。", "FAFTaskManagementFormPlugin_1", "macc-faf-formplugin", new Object[0]));
            }
        }
    }
}
