/*
 * Migrates the rows marked as DETAIL in each selected analysis model's summary table into a
 * rebuilt detail entity (table entity number + "_d"), and keeps the system's upgrade record up to
 * date as it goes. execute runs three stages in order. beforeExecuteUpgrade builds one DTO per
 * model, rebuilds the detail tables and writes the starting statuses. executeUpgrade runs one
 * callable per model on a shared pool and checks row counts. afterExecuteUpgrade saves the final
 * statuses, sets the model version and deletes the migrated rows in one transaction. Each model
 * DTO carries its status through every stage, and one ModelUpgradeProcessManager sums progress
 * across all models.
 */
package kd.macc.faf.asynctask.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.enums.FAFCollectStatusEnum;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.ModelUpgradeStatusEnum;
import kd.macc.faf.exception.ModelUpgradeException;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.helper.ModelUpgradeHelper;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.system.FAFAnalysisModelEdit;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;
import kd.macc.faf.util.CustomizedFormBuilderInfo;
import kd.macc.faf.util.FAFTableUtil;

/**
 * 模型数据升级执行执行任务
 *
 */
public class ModelUpgradeProcessTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(ModelUpgradeProcessTask.class);

	/**
	 * Keys read from taskParams: the system id must be a Long, the model ids a List of Long, the
	 * task id a String that parses as a Long, and lang an optional language code.
	 */
	public static final String ANA_SYSTEM_ID = "ana_system_id";
	public static final String ANA_MODEL_IDS = "ana_model_ids";
	public static final String TASK_ID = "task_id";
	public static final String LANGUAGE = "lang";

	// 模型升级线程池
	private static final ExecutorService fafModelUpgradeExecutorService =
			ThreadPools.newExecutorService("faf_model_upgrade", Runtime.getRuntime().availableProcessors() * 2);

	/**
	 * Applies the optional language to the current request context, then runs the before, execute
	 * and after stages strictly in that order. Any exception is reported as 100% progress with its
	 * cause's message, or with its own message when there is no cause. All models are then marked
	 * failed, and the error is rethrown as KDBizException so the scheduler records the task as
	 * failed.
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> taskParams) throws KDException {
		String langStr = (String) taskParams.get(LANGUAGE);
		if (StringUtils.isNotBlank(langStr)) {
			RequestContext.get().setLang(Lang.from(langStr));
		}

		feedbackProgress(0, ResManager.loadKDString("开始执行任务", "ModelUpgradeProcessTask_0",
				"macc-faf-formplugin", new Object[0]), null);

		// Declared outside the try so the catch can still log the task id and mark the models when
		// a later stage fails; it stays null if beforeExecuteUpgrade throws before returning.
		ModelUpgradeSystemDTO modelUpgradeSystemDTO = null;
		try {
			modelUpgradeSystemDTO = beforeExecuteUpgrade(taskParams);
			executeUpgrade(modelUpgradeSystemDTO);
			afterExecuteUpgrade(modelUpgradeSystemDTO);
		} catch (Exception exception) {
			String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
			feedbackProgress(100, errorMessage, null);
			logger.error(String.format("[模型数据升级失败] taskId:%1$s，异常信息:%2$s，升级对象:%3$s。",
					modelUpgradeSystemDTO != null ? modelUpgradeSystemDTO.getTaskId() : "", errorMessage, modelUpgradeSystemDTO));
			// Does nothing when the DTO is null, so failures that happen before any DTO exists
			// only get reported and logged.
			saveInException(exception, modelUpgradeSystemDTO);
			throw new KDBizException(errorMessage);
		}
	}

	/**
	 * 异常出现后, 全部模型标记为失败状态.
	 *
	 * @param exception           简要异常信息
	 * @param modelUpgradeSystemDTO  升级体系模型信息
	 */
	private void saveInException(Exception exception, ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		// Overwrites every model's status with FAIL, including models that had already succeeded,
		// and reuses saveRecordsAfterUpgrading to store the result; that method still keeps
		// entries that are stored as cancelled. If this save fails, the exception thrown here
		// propagates from execute instead of the original one.
		if (modelUpgradeSystemDTO != null) {
			for (ModelUpgradeModelDTO upgradeModelDTO : modelUpgradeSystemDTO.getUpgradeModelDTOList()) {
				upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
				upgradeModelDTO.setUpgradeErrorMessage(exception.getMessage());
			}
			try {
				saveRecordsAfterUpgrading(modelUpgradeSystemDTO);
			} catch (Exception e) {
				logger.error(String.format("[模型数据升级失败后,异常状态更新失败] taskId:%1$s，异常信息:%2$s，升级对象:%3$s。",
						modelUpgradeSystemDTO.getTaskId(), e.getMessage(), modelUpgradeSystemDTO));
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * 在模型升级前, 重建明细表并记录升级日志.
	 *
	 * @param taskParams 执行参数: 包含体系信息/模型信息
	 */
	private ModelUpgradeSystemDTO beforeExecuteUpgrade(Map<String, Object> taskParams) {
		// The casts need the caller to have put a Long, a List<Long> and a String under these
		// keys.
		Long anaSystemId = (Long) taskParams.get(ANA_SYSTEM_ID);
		List<Long> anaModelIds = (List<Long>) taskParams.get(ANA_MODEL_IDS);
		String taskId = (String) taskParams.get(TASK_ID);

		ModelUpgradeSystemDTO modelUpgradeSystemDTO = buildModelUpgradeSystemDTO(anaSystemId, anaModelIds, taskId);
		// A null DTO means none of the requested model ids had an entry in the system's upgrade
		// record; the task stops here, before any table or record is touched.
		if (modelUpgradeSystemDTO == null || CollectionUtils.isEmpty(modelUpgradeSystemDTO.getUpgradeModelDTOList())) {
			logger.error(String.format("[模型数据升级前] 当前升级体系不存在,体系id：%1$s，模型id为：(%2$s)。", anaSystemId, anaModelIds));
			throw new ModelUpgradeException(ResManager.loadKDString("升级的分析体系或模型不存在", "ModelUpgradeProcessTask_1",
					"macc-faf-formplugin", new Object[0]));
		}
		// 检查确保必须要有明细表
		feedbackProgress(0, ResManager.loadKDString("正在重建明细数据表...", "ModelUpgradeProcessTask_2",
				"macc-faf-formplugin", new Object[0]), null);
		// Detail tables are rebuilt before the log is written, so a model whose table could not be
		// created is already FAIL and saveRecordsBeforeUpgrading stores that status instead of
		// UPGRADING.
		createDetailTable(modelUpgradeSystemDTO);

		// 创建升级日志
		feedbackProgress(0, ResManager.loadKDString("正在创建升级日志...", "ModelUpgradeProcessTask_3",
				"macc-faf-formplugin", new Object[0]), null);
		// This must follow createDetailTable; it also deletes the detail entities of cancelled
		// models, which executeUpgrade then skips.
		saveRecordsBeforeUpgrading(modelUpgradeSystemDTO);

		logger.info(String.format("[模型数据升级前] taskId：%1$s，体系编码：%2$s，待升级模型编码：(%3$s)。",
				modelUpgradeSystemDTO.getTaskId(), modelUpgradeSystemDTO.getSystemNumber(),
				modelUpgradeSystemDTO.getUpgradeModelDTOList().stream().
						map(ModelUpgradeModelDTO::getModelNumber).collect(Collectors.toList())));

		return modelUpgradeSystemDTO;
	}

	/**
	 * 模型升级前设定升级日志
	 *
	 * @param modelUpgradeSystemDTO 系统模型升级数据传输类
	 */
	private void saveRecordsBeforeUpgrading(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		// Loads the system's single upgrade record and stamps it with this task id. For each DTO
		// it finds the entry whose anamodel_id matches the model id. DTOs that have no entry are
		// logged and skipped, and their record stays unchanged.
		DynamicObject upgradeRecordsOfCurrentSystem = ModelUpgradeHelper.loadModelUpgradeRecordsByAnaSystemId(modelUpgradeSystemDTO.getSystemId());
		upgradeRecordsOfCurrentSystem.set("lastedtaskid", modelUpgradeSystemDTO.getTaskId());
		DynamicObjectCollection upgradeRecordsOfModel = upgradeRecordsOfCurrentSystem.getDynamicObjectCollection("entryentity");
		for (ModelUpgradeModelDTO upgradeModelDTO : modelUpgradeSystemDTO.getUpgradeModelDTOList()) {
			Optional<DynamicObject> any = upgradeRecordsOfModel.stream().
					filter(model -> upgradeModelDTO.getModelId() == model.getLong("anamodel_id")).findAny();
			if (!any.isPresent()) {
				logger.error(String.format("更新升级日志为进行状态时(Upgrading or Fail)时,未找到对应的TO UPGRADE模型升级日志 : " +
								"taskId：%1$s，体系编码:%2$s，编码编码：%3$s", modelUpgradeSystemDTO.getTaskId(),
						modelUpgradeSystemDTO.getSystemNumber(), upgradeModelDTO.getModelName()));
				continue;
			}
			DynamicObject modelRecord = any.get();
			// 如果为取消升级状态, 直接标记取消状态跳过升级. 动态明细表若存在则删除.
			if (ModelUpgradeStatusEnum.CANCEL_UPGRADE != ModelUpgradeStatusEnum.
					getEnumByCode(modelRecord.getString("upgradestatus"))) {
				// Entries that are not cancelled are reset for this run: the target count comes
				// from the DTO, the actual count becomes 0, the task id and start time are set,
				// and any earlier end time is cleared.
				modelRecord.set("upgradecountinpurpose", upgradeModelDTO.getUpgradeTotalCount());
				modelRecord.set("upgradecountinfact", 0);
				modelRecord.set("taskid", upgradeModelDTO.getTaskId());
				modelRecord.set("starttime", upgradeModelDTO.getStartTime());
				modelRecord.set("endtime", null);
				// 根据设定的状态赋值
				ModelUpgradeStatusEnum upgradeStatus = upgradeModelDTO.getUpgradeStatus();
				// Only UPGRADING and FAIL are expected at this point. Any other status is stored
				// as FAIL with a message naming that status, and the DTO is switched to FAIL as
				// well, so executeUpgrade will not migrate it.
				switch (upgradeStatus) {
					case UPGRADING: {
						modelRecord.set("upgradestatus", upgradeStatus.getCode());
						modelRecord.set("errormessage", "");
						break;
					}
					case FAIL: {
						String upgradeErrorMessage = upgradeModelDTO.getUpgradeErrorMessage();
						modelRecord.set("upgradestatus", upgradeStatus.getCode());
						// The stored message is cut to at most 255 characters; for example, a
						// 300-character message keeps characters 0 to 254, while a blank one is
						// stored as an empty string.
						modelRecord.set("errormessage", StringUtils.isBlank(upgradeErrorMessage) ? ""
								: upgradeErrorMessage.substring(0, Math.min(upgradeErrorMessage.length(), 255)));
						break;
					}
					default: {
						String errorMessage = String.format(ResManager.loadKDString("模型升级前 - 非法状态：%s", "ModelUpgradeProcessTask_4", "macc-faf-formplugin"),
								upgradeStatus.getCode());
						modelRecord.set("upgradestatus", ModelUpgradeStatusEnum.FAIL.getCode());
						modelRecord.set("errormessage", errorMessage.substring(0, Math.min(errorMessage.length(), 255)));
						upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
						upgradeModelDTO.setUpgradeErrorMessage(errorMessage);
						break;
					}
				}
			} else {
				// A stored cancel status wins: the DTO becomes CANCEL_UPGRADE so that no migration
				// runs for it, and its detail entity is deleted if one exists.
				upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.CANCEL_UPGRADE);
				String detailEntityNumber = upgradeModelDTO.getTableEntityNumber() + "_d";
				if (MetadataDao.checkNumber(detailEntityNumber)) {
					CustomizedDynamicFormBuilderUtil.deleteForm(detailEntityNumber, true);
				}
			}
		}
		// All entry changes are saved together as one record, in a single save call.
		SaveServiceHelper.save(new DynamicObject[]{upgradeRecordsOfCurrentSystem});
	}

	/**
	 * 重建所有明细表及其动态单据体.
	 *
	 * @param modelUpgradeSystemDTO 系统模型升级数据传输类
	 */
	private void createDetailTable(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		List<ModelUpgradeModelDTO> upgradeModelDTOList = modelUpgradeSystemDTO.getUpgradeModelDTOList();
		// Models are loaded in one cached batch keyed by id. A DTO whose model is not found is
		// skipped and keeps its UPGRADING status.
		Map<Object, DynamicObject> modelDyMap = BusinessDataServiceHelper.loadFromCache(upgradeModelDTOList.stream().
				map(ModelUpgradeModelDTO::getModelId).toArray(Long[]::new), "pa_analysismodel");
		for (ModelUpgradeModelDTO upgradeModelDTO : upgradeModelDTOList) {
			DynamicObject model = modelDyMap.get(upgradeModelDTO.getModelId());
			if (model == null) {
				continue;
			}
			String tableNumber = model.getString("tablenumber");
			String inputTableName = (String) model.get("tablename");
			// The detail entity number is built from the lower-cased table number; an existing
			// form with that number is deleted before the table is created again.
			String tableNumber_dtl = AnalysisModelUtil.buildDetailEntityNumber(tableNumber.toLowerCase());
			try {
				// 删除旧的动态表单
				if (MetadataDao.checkNumber(tableNumber_dtl)) {
					CustomizedDynamicFormBuilderUtil.deleteForm(tableNumber_dtl, true);
				}
				// 重建动态明细表
				IDataMapEntry<FAFSyncLogStatusEnum, String> result = FAFTableUtil.createOrDropTable(model.getLong("id"),
						FAFWorkTaskTypeEnum.Create_Table_Task, tableNumber, inputTableName, Boolean.FALSE, true);
				// A null result or any key other than SUCCESS marks the model FAIL. The entity
				// metadata below is still re-initialised in either case.
				if (result == null) {
					upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
					upgradeModelDTO.setUpgradeErrorMessage(ResManager.loadKDString("[创建动态明细表失败]",
							"ModelUpgradeProcessTask_5", "macc-faf-formplugin", new Object[0]));
				} else if (FAFSyncLogStatusEnum.SUCCESS != result.getKey()) {
					upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
					upgradeModelDTO.setUpgradeErrorMessage(String.format(ResManager.loadKDString("[创建动态明细表失败] : %s",
							"ModelUpgradeProcessTask_6", "macc-faf-formplugin", new Object[0]), result.getValue()));
				}

				// 重新初始化动态单据体
				CustomizedFormBuilderInfo builderInfo = CustomizedDynamicFormBuilderUtil.createCustomizedFormBuilderInfo(
						AnalysisModelUtil.buildEntityNumber(tableNumber), inputTableName, "2UK0B8T0A=WJ", "BaseFormModel");
				// The summary entity's form metadata is rebuilt and saved only when
				// isMetaNeedRebuild reports that it needs it. checkDesignerDataSaveResult may
				// throw, and the catch below turns that into FAIL.
				if (FAFAnalysisModelEdit.isMetaNeedRebuild(builderInfo, AnalysisModelUtil.buildEntityNumber(tableNumber), Boolean.FALSE)) {
					EntityMetaHelper.constructMetadataList(builderInfo, model);
					// 保存元数据并校验保存结果
					CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderInfo,
							CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderInfo, Boolean.FALSE), true);
				}

			} catch (Exception exception) {
				// Errors are caught for each model separately, so one model's failure leaves the
				// remaining models to be rebuilt.
				upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
				upgradeModelDTO.setUpgradeErrorMessage(String.format(ResManager.loadKDString("[创建动态明细表失败]：%s",
						"ModelUpgradeProcessTask_7", "macc-faf-formplugin", new Object[0]),
						exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage()));
			}
		}

	}

	/**
	 * 遍历全部状态为'Upgrading'的模型执行升级. 注: 针对其中异常的升级任务需要标识.
	 *
	 * @param modelUpgradeSystemDTO 系统模型升级数据传输类
	 */
	private void executeUpgrade(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		// One progress manager is shared by every callable, so row counts from all models add up
		// to a single task percentage.
		ModelUpgradeProcessManager processManager = ModelUpgradeProcessManager.getInstance(modelUpgradeSystemDTO);
		// All DTOs are submitted at once, one Callable each. Models that are not UPGRADING,
		// because they are FAIL or CANCEL_UPGRADE from an earlier stage, still pass through and
		// only receive an end time.
		List<Future<ModelUpgradeModelDTO>> futureList = modelUpgradeSystemDTO.getUpgradeModelDTOList().stream()
				.map(modelDTO -> new Callable<ModelUpgradeModelDTO>() {
					@Override
					public ModelUpgradeModelDTO call() {
						if (ModelUpgradeStatusEnum.UPGRADING == modelDTO.getUpgradeStatus()) {
							upgradeModel(modelDTO, modelUpgradeSystemDTO, processManager);
						}
						modelDTO.setEndTime(new Date());
						return modelDTO;
					}
				}).map(fafModelUpgradeExecutorService::submit).collect(Collectors.toList());

		List<ModelUpgradeModelDTO> upgradeModelDTOList = modelUpgradeSystemDTO.getUpgradeModelDTOList();
		// Futures are read in submission order, so futureList index i matches DTO index i; the
		// catch blocks rely on that to find the model when get returns nothing.
		for (int i = 0; i < futureList.size(); i++) {
			try {
				// 同步阻塞获取结果. 允许最大执行时间为24小时.
				ModelUpgradeModelDTO upgradeModelDTO = futureList.get(i).get(24, TimeUnit.HOURS);
				// 最终升级完成后, 确保目的端与源端数据保持一致. 否则该模型需要标记失败.
				if (ModelUpgradeStatusEnum.SUCCESS == upgradeModelDTO.getUpgradeStatus()) {
					if (!isTotallyModelUpgrade(upgradeModelDTO)) {
						upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
						upgradeModelDTO.setUpgradeErrorMessage(String.format(ResManager.loadKDString("数据升级不完整: %1$s / %2$s",
								"ModelUpgradeProcessTask_8", "macc-faf-formplugin", new Object[0]),
								upgradeModelDTO.getUpgradeCountInFact(), upgradeModelDTO.getUpgradeTotalCount()));
						continue;
					}
				}
			} catch (TimeoutException exception) {
				// On timeout the worker thread is interrupted through cancel(true), and the model
				// is marked FAIL as timed out.
				futureList.get(i).cancel(true);
				ModelUpgradeModelDTO UpgradeModelDTOInException = upgradeModelDTOList.get(i);
				UpgradeModelDTOInException.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
				UpgradeModelDTOInException.setUpgradeErrorMessage(ResManager.loadKDString("任务超时",
						"ModelUpgradeProcessTask_9", "macc-faf-formplugin", new Object[0]));
			} catch (Exception exception) {
				// 异常分两部分, 本身模型数据问题, 或者是由于手动取消升级引起
				ModelUpgradeModelDTO UpgradeModelDTOInException = upgradeModelDTOList.get(i);
				// Other exceptions from get, such as an execution failure or an interruption, are
				// classified by isCancelUpgrade: a cancel stored in the log becomes
				// CANCEL_UPGRADE, and anything else becomes FAIL with the cause's message.
				boolean isCancelUpgrade = isCancelUpgrade(UpgradeModelDTOInException, modelUpgradeSystemDTO);
				if (isCancelUpgrade) {
					UpgradeModelDTOInException.setUpgradeStatus(ModelUpgradeStatusEnum.CANCEL_UPGRADE);
					UpgradeModelDTOInException.setUpgradeErrorMessage(ResManager.loadKDString("取消升级",
							"ModelUpgradeProcessTask_10", "macc-faf-formplugin", new Object[0]));
				} else {
					UpgradeModelDTOInException.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
					UpgradeModelDTOInException.setUpgradeErrorMessage(exception.getCause() != null
							? exception.getCause().getMessage() : exception.getMessage());
				}

			}
		}

		logger.info(String.format("[模型数据升级后,体系下模型升级结果] taskId：%1$s，体系编码：%2$s，模型升级结果：%3$s。",
				modelUpgradeSystemDTO.getTaskId(), modelUpgradeSystemDTO.getSystemNumber(), upgradeModelDTOList));

	}

	/**
	 * 针对目标模型执行升级操作. 各模型在线程池中并行执行, 降低整个任务的阻塞程度.
	 *
	 * @param modelDTO              模型升级详细数据传输类
	 * @param modelUpgradeSystemDTO 系统升级数据传输类
	 * @param processManager        进度处理工具类
	 */
	private void upgradeModel(ModelUpgradeModelDTO modelDTO, ModelUpgradeSystemDTO modelUpgradeSystemDTO, ModelUpgradeProcessManager processManager) {
		// Runs on a pool thread. It reads the ids of the summary rows with DETAIL collect status
		// and hands them to batchExecuteModelUpgrade in batches of 100000, adding each batch size
		// to the shared progress.
		String tableEntityNumber = modelDTO.getTableEntityNumber();
		MainEntityType summaryEntityType = EntityMetadataCache.getDataEntityType(tableEntityNumber);

		int detailIndex = 0;
		int batchQueryCount = 100000;
		// A fresh array is allocated for each batch rather than cleared; only the first
		// detailIndex slots hold ids.
		Long[] detailIds = new Long[batchQueryCount];
		try (DataSet detailDataSetInSummaryTable = QueryServiceHelper.queryDataSet(
				ModelUpgradeProcessTask.class.getName(),
				tableEntityNumber,
				getFieldsByEntityType(summaryEntityType),
				new QFilter[]{new QFilter("collectstatus", "=", FAFCollectStatusEnum.DETAIL.getCode())}, null)) {

			for (Row row : detailDataSetInSummaryTable) {
				detailIds[detailIndex++] = row.getLong("id");
				// Each full batch is migrated and reported as soon as it fills, so memory holds at
				// most one batch of ids at a time.
				if (detailIndex == batchQueryCount) {
					// 批量执行更新操作
					batchExecuteModelUpgrade(detailIds, modelDTO);
					// 设定进度信息
					int upgradeProgressOfCurrentTask = processManager.addAndGetProgress(detailIndex);
					feedbackProgress(upgradeProgressOfCurrentTask,
							String.format(ResManager.loadKDString("已完成：%1$s%2$s", "ModelUpgradeProcessTask_11",
									"macc-faf-formplugin", new Object[0]), upgradeProgressOfCurrentTask, "%"), null);
					// 重设参数
					detailIndex = 0;
					detailIds = new Long[batchQueryCount];
				}
			}
			// Handles the remainder. For example, 250000 ids give two full batches of 100000 and
			// one last call with 50000 filled slots, leaving the rest of that array null.
			if (detailIndex > 0) {
				batchExecuteModelUpgrade(detailIds, modelDTO);
				// 设定进度信息
				int upgradeProgressOfCurrentTask = processManager.addAndGetProgress(detailIndex);
				feedbackProgress(upgradeProgressOfCurrentTask,
						String.format(ResManager.loadKDString("已完成：%1$s%2$s", "ModelUpgradeProcessTask_11",
								"macc-faf-formplugin", new Object[0]), upgradeProgressOfCurrentTask, "%"), null);
			}
			// 只有当前模型单独升级无异常后, 才断定为成功了
			modelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.SUCCESS);
		} catch (Exception e) {
			// Errors are handled here, so the future usually completes normally. The model becomes
			// CANCEL_UPGRADE when isCancelUpgrade confirms a cancel, and otherwise FAIL with the
			// cause's message; the run of the other models is not affected.
			boolean isCancelUpgrade = isCancelUpgrade(modelDTO, modelUpgradeSystemDTO);
			if (isCancelUpgrade) {
				modelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.CANCEL_UPGRADE);
				modelDTO.setUpgradeErrorMessage(ResManager.loadKDString("取消升级",
						"ModelUpgradeProcessTask_10", "macc-faf-formplugin", new Object[0]));
			} else {
				modelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
				modelDTO.setUpgradeErrorMessage(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			}
			logger.error(String.format("{模型数据升级失败}taskId：%1$s，体系编码：%2$s，模型编码：%3$s，失败原因：%4$s。",
					modelUpgradeSystemDTO.getTaskId(), modelUpgradeSystemDTO.getSystemNumber(), modelDTO.getModelNumber(),
					modelDTO.getUpgradeErrorMessage()));
		}

	}


	/**
	 * 用以判断当前模型任务是由于手动取消升级, 还是发生异常.
	 *
	 * @param modelDTO 单独模型升级
	 * @return boolean 若当前模型已不存在明细表 && 在升级日志中被设定为取消升级状态, 则取消升级.
	 */
	private boolean isCancelUpgrade(ModelUpgradeModelDTO modelDTO, ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		// 只有当前模型明细表不存在时, 才需查询升级日志判断是否为取消升级.
		if (!MetadataDao.checkNumber(modelDTO.getTableEntityNumber() + "_d")) {
			// With the detail entity already gone, the stored entry status decides the outcome:
			// only CANCEL_UPGRADE counts as a cancel, and a missing record gives false.
			QFilter systemFilter = new QFilter("anasystem", "=", modelUpgradeSystemDTO.getSystemId());
			QFilter modelFilter = new QFilter("entryentity.anamodel", "=", modelDTO.getModelId());
			DynamicObject cancelUpgradeRecord = QueryServiceHelper.queryOne("faf_modelupgraderecord",
					"id,entryentity.upgradestatus", new QFilter[]{systemFilter, modelFilter});
			return cancelUpgradeRecord != null && ModelUpgradeStatusEnum.CANCEL_UPGRADE ==
					ModelUpgradeStatusEnum.getEnumByCode(cancelUpgradeRecord.getString("entryentity.upgradestatus"));
		} else {
			return false;
		}
	}

	/**
	 * 单个模型单次批量写入固定数量的动态明细表数据
	 *
	 * @param detailIds 模型动态明细表数据ID
	 * @param modelDTO  单个模型升级传输数据类
	 */
	private void batchExecuteModelUpgrade(Long[] detailIds, ModelUpgradeModelDTO modelDTO) {
		// Builds the detail rows for one batch of ids. It left-joins the summary rows with the
		// source-side mapping and execution-log tables, all filtered by the same ids, and then
		// writes the result to the detail entity in chunks of 5000.
		String tableEntityNumber = modelDTO.getTableEntityNumber();
		MainEntityType summaryEntityType = EntityMetadataCache.getDataEntityType(tableEntityNumber);
		MainEntityType detailEntityType = EntityMetadataCache.getDataEntityType(tableEntityNumber + "_d");
		// 目标端
		try (DataSet detailDataSet = QueryServiceHelper.queryDataSet(
				ModelUpgradeProcessTask.class.getName(), tableEntityNumber,
				getFieldsByEntityType(summaryEntityType), new QFilter[]{new QFilter("id", "in", detailIds)}, null);
			 //源端-汇总明细映射表
			 DataSet detailSummaryMapping = QueryServiceHelper.queryDataSet(
					 ModelUpgradeProcessTask.class.getName(), "pa_detailsummarymapping",
					 "summaryid,detailid,createtimestamp",
					 new QFilter[]{new QFilter("detailid", "in", detailIds)}, null).distinct();
			 // 源端-源单模型映射表
			 DataSet sourceModelMapping = QueryServiceHelper.queryDataSet(ModelUpgradeProcessTask.class.getName(),
					 "pa_sourcemodelmapping", "modeltableid,sourcenumber,sourceentityid",
					 new QFilter[]{new QFilter("modeltableid", "in", detailIds)}, null);
			 // 源端-日志,明细执行日志关系表
			 DataSet adjExeDetail = QueryServiceHelper.queryDataSet(ModelUpgradeProcessTask.class.getName(),
					 "pa_adexecdetail", "execution_logpk,ad_execution_logpk sec_execution_logpk,source_pk,target_pk",
					 new QFilter[]{new QFilter("target_pk", "in", detailIds)}, null);
			 // 源端-日志,明细执行日志关系表
			 DataSet offExeDetail = QueryServiceHelper.queryDataSet(ModelUpgradeProcessTask.class.getName(),
					 "pa_offexecdetail", "execution_logpk,0 sec_execution_logpk,source_pk,target_pk",
					 new QFilter[]{new QFilter("target_pk", "in", detailIds)}, null);
			 // 源端-日志,明细执行日志关系表
			 DataSet ruleExeDetail = QueryServiceHelper.queryDataSet(ModelUpgradeProcessTask.class.getName(),
					 "pa_ruleexecdetail", "execution_logpk,rule_execution_logpk sec_execution_logpk,source_pk,target_pk",
					 new QFilter[]{new QFilter("target_pk", "in", detailIds)}, null)) {


			// Adds the summary id and the creation timestamp, renamed createstamp, to each summary
			// row. The mapping set was made distinct, so duplicate mapping rows do not duplicate
			// detail rows.
			DataSet dsJoinWithSummary = detailDataSet.leftJoin(detailSummaryMapping).on("id", "detailid")
					.select(detailDataSet.getRowMeta().getFieldNames(),
							new String[]{"summaryid", "createtimestamp createstamp"}).finish();
			// 根据源端汇总表查询结果进行一次过滤, 防止关系表数据与汇总表不一致
			dsJoinWithSummary = distinctDataSetByUnDeleteDetailSummaryMapping(dsJoinWithSummary,
					detailSummaryMapping.copy(), tableEntityNumber);

			// Adds the source form and source bill ids, renamed sourceformid and sourcebillid, by
			// joining on the model table id.
			DataSet dsJoinWithSource = dsJoinWithSummary.leftJoin(sourceModelMapping).on("id", "modeltableid")
					.select(dsJoinWithSummary.getRowMeta().getFieldNames(),
							new String[]{"sourcenumber sourceformid", "sourceentityid sourcebillid"}).finish();

			// The three execution-detail sets share one column layout, with the offset set filling
			// sec_execution_logpk with 0, so they can be unioned and joined once on target_pk. The
			// join yields execlogid, subexeclogid and execparentbillid.
			DataSet dsJoinWithLogDetail = dsJoinWithSource.leftJoin(adjExeDetail.union(offExeDetail, ruleExeDetail)).on("id", "target_pk")
					.select(dsJoinWithSource.getRowMeta().getFieldNames(),
							new String[]{"execution_logpk execlogid", "sec_execution_logpk subexeclogid", "source_pk execparentbillid"}).finish();

			// 采用分批批量入库
			int dyIndex = 0;
			int batchSaveCount = 5000;
			DynamicObject[] dynamicObjects = new DynamicObject[batchSaveCount];
			for (Row row : dsJoinWithLogDetail) {
				// Each joined row is copied into a detail object by matching property names to
				// column names, including the aliases set in the selects above.
				dynamicObjects[dyIndex++] = transRowToDynamicObject(row, detailEntityType);
				if (dyIndex == batchSaveCount) {
					// Each full chunk is written as soon as it fills, and a new array is started
					// afterwards.
					BusinessDataWriter.save(detailEntityType, dynamicObjects);
					dyIndex = 0;
					dynamicObjects = new DynamicObject[batchSaveCount];
				}
			}
			// 不足整批前提下, 需要重设单据体数组大小.
			if (dyIndex > 0) {
				// For example, 12000 rows give two saves of 5000 and a last save of 2000; copyOf
				// trims the array so that only filled slots are written.
				BusinessDataWriter.save(detailEntityType, Arrays.copyOf(dynamicObjects, dyIndex));
			}
		}
	}

	/**
	 * 目标端数据集中有涉及删除源端数据, 但据体未感知到该变化.
	 * 只保留汇总表中仍存在的汇总数据对应的行.
	 */
	private DataSet distinctDataSetByUnDeleteDetailSummaryMapping(DataSet dsJoinWithSummary,
																  DataSet detailSummaryMapping, String tableEntityNumber) {
		// Collects the summary ids from the mapping copy and keeps only those that still exist in
		// the summary table. The inner join then drops rows whose summary row is gone, as well as
		// rows with no mapping at all (null summaryid).
		Set<Long> summaryIds = new HashSet<>();
		for (Row row : detailSummaryMapping) {
			summaryIds.add(row.getLong("summaryid"));
		}
		try (DataSet summaryDataSet = QueryServiceHelper.queryDataSet(ModelUpgradeProcessTask.class.getName(),
				tableEntityNumber, "id", new QFilter[]{new QFilter("id", "in", summaryIds)}, null)) {
			return dsJoinWithSummary.join(summaryDataSet).on("summaryid", "id").
					select(dsJoinWithSummary.getRowMeta().getFieldNames()).finish();
		}
	}

	/**
	 * 模型升级完成后, 记录升级操作升级日志, 更新升级日志
	 *
	 * @param modelUpgradeSystemDTO 体系升级操作
	 */
	private void afterExecuteUpgrade(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		List<ModelUpgradeModelDTO> upgradeModelDTOList = modelUpgradeSystemDTO.getUpgradeModelDTOList();
		// Saving the records, updating the version and deleting the migrated summary rows all
		// share one required transaction. Any exception marks a rollback and is rethrown; the
		// outer catch logs it and rethrows it to execute, which then marks every model FAIL.
		try (TXHandle h = TX.required()) {
			try {
				saveRecordsAfterUpgrading(modelUpgradeSystemDTO);
				// 尽量确保模型提交与日志记录在同一个事务中, 最差也不需要更新Version数据.
				updateSuccessfulModelVersion(upgradeModelDTOList);
				// Only models that succeeded and still have a detail entity lose their summary
				// rows with fcollectstatus 0. The delete runs directly against the physical table
				// on the fias route.
				upgradeModelDTOList.stream().
						filter(upgradeModel -> ModelUpgradeStatusEnum.SUCCESS == upgradeModel.getUpgradeStatus()).
						filter(upgradeModel -> MetadataDao.checkNumber(upgradeModel.getTableEntityNumber() + "_d")).
						forEach(upgradeModel -> DB.execute(DBRoute.of("fias"),
								String.format("delete from %s where fcollectstatus = 0", upgradeModel.getTableNumber()), new Object[0]));
			} catch (Exception e) {
				h.markRollback();
				throw e;
			}
		} catch (Exception e) {
			logger.error(String.format("[模型数据升级后,模型升级记录保存失败] taskId：%1$s，体系编码：%2$s，失败原因：%3$s。",
					modelUpgradeSystemDTO.getTaskId(), modelUpgradeSystemDTO.getSystemNumber(), e.getCause() != null
							? e.getCause().getMessage() : e.getMessage()));
			throw e;
		}
		// Completion is reported only after the transaction has finished without error.
		feedbackProgress(100, ResManager.loadKDString("任务完成",
				"ModelUpgradeProcessTask_12", "macc-faf-formplugin", new Object[0]), null);
	}

	/**
	 * 模型升级完成后设定升级日志
	 *
	 * @param modelUpgradeSystemDTO 系统模型传输升级类
	 */
	private void saveRecordsAfterUpgrading(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		// Reloads the record instead of reusing the one saved before the run, so a cancel status
		// stored meanwhile is seen and kept. Entries missing for a DTO are logged and skipped.
		DynamicObject upgradeRecordsOfCurrentSystem = ModelUpgradeHelper.loadModelUpgradeRecordsByAnaSystemId(modelUpgradeSystemDTO.getSystemId());
		DynamicObjectCollection upgradeRecordsOfModel = upgradeRecordsOfCurrentSystem.getDynamicObjectCollection("entryentity");
		for (ModelUpgradeModelDTO upgradeModelDTO : modelUpgradeSystemDTO.getUpgradeModelDTOList()) {
			Optional<DynamicObject> any = upgradeRecordsOfModel.stream().
					filter(model -> upgradeModelDTO.getModelId() == model.getLong("anamodel_id")).findAny();
			if (!any.isPresent()) {
				logger.error(String.format("更新升级日志为结束状态(Success or Fail)时,未找到对应的TO UPGRADE模型升级日志 : " +
								"taskId：%1$s，体系编码:%2$s ，编码编码：%3$s", modelUpgradeSystemDTO.getTaskId(),
						modelUpgradeSystemDTO.getSystemNumber(), upgradeModelDTO.getModelName()));
				continue;
			}
			DynamicObject modelRecord = any.get();
			if (ModelUpgradeStatusEnum.CANCEL_UPGRADE != ModelUpgradeStatusEnum.
					getEnumByCode(modelRecord.getString("upgradestatus"))) {
				// 非取消状态, 直接更新.
				// 刷新实际升级数据条数
				modelRecord.set("upgradecountinfact", upgradeModelDTO.getUpgradeCountInFact());
				// The actual count comes from isTotallyModelUpgrade and is therefore only set for
				// models that reached SUCCESS there; the end time comes from the callable.
				modelRecord.set("endtime", upgradeModelDTO.getEndTime());
				// 根据设定的状态赋值
				ModelUpgradeStatusEnum upgradeStatus = upgradeModelDTO.getUpgradeStatus();
				// SUCCESS clears the message and FAIL stores it cut to 255 characters. Any other
				// status is stored as FAIL with a message naming it, for example a DTO marked
				// CANCEL_UPGRADE during the run whose entry is not stored as cancelled. The DTO
				// itself keeps its status in that branch.
				switch (upgradeStatus) {
					case SUCCESS: {
						modelRecord.set("upgradestatus", upgradeStatus.getCode());
						modelRecord.set("errormessage", "");
						break;
					}
					case FAIL: {
						String upgradeErrorMessage = upgradeModelDTO.getUpgradeErrorMessage();
						modelRecord.set("upgradestatus", upgradeStatus.getCode());
						modelRecord.set("errormessage", StringUtils.isBlank(upgradeErrorMessage) ? ""
								: upgradeErrorMessage.substring(0, Math.min(upgradeErrorMessage.length(), 255)));
						break;
					}
					default: {
						String errorMessage = String.format(ResManager.loadKDString("模型升级前 - 非法状态：%s", "ModelUpgradeProcessTask_4", "macc-faf-formplugin"),
								upgradeStatus.getCode());
						modelRecord.set("upgradestatus", ModelUpgradeStatusEnum.FAIL.getCode());
						modelRecord.set("errormessage", errorMessage.substring(0, Math.min(errorMessage.length(), 255)));
						break;
					}
				}
			} else {
				// A stored cancel overrides the run's result. The DTO is switched to
				// CANCEL_UPGRADE, so the later version update and row deletion, which filter on
				// SUCCESS, skip this model.
				upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.CANCEL_UPGRADE);
			}
		}
		SaveServiceHelper.save(new DynamicObject[]{upgradeRecordsOfCurrentSystem});
	}

	/**
	 * 将升级成功的模型版本更新为1. 与升级日志保持在同一个事务里面.
	 *
	 * @param upgradeModelDTOList 模型升级数据传输类集合
	 */
	private void updateSuccessfulModelVersion(List<ModelUpgradeModelDTO> upgradeModelDTOList) {
		// Uses the same filter as the deletion step, SUCCESS with a detail entity present. For
		// example, model ids 11 and 12 give "UPDATE t_pa_analysismodel SET FVERSION = 1 WHERE FID
		// IN (11,12)".
		List<String> upgradeSuccessModelIds = upgradeModelDTOList.stream().
				filter(modelDTO -> ModelUpgradeStatusEnum.SUCCESS == modelDTO.getUpgradeStatus()).
				filter(modelDTO -> MetadataDao.checkNumber(modelDTO.getTableEntityNumber() + "_d")).
				map(modelDTO -> String.valueOf(modelDTO.getModelId())).collect(Collectors.toList());

		// An empty list skips the statement entirely, so no "IN ()" clause is ever built.
		if (!CollectionUtils.isEmpty(upgradeSuccessModelIds)) {
			DB.execute(DBRoute.of("fias"),
					String.format("UPDATE t_%1$s SET FVERSION = 1 WHERE FID IN (%2$s)",
							"pa_analysismodel", String.join(",", upgradeSuccessModelIds)), new Object[0]);
		}
	}

	/**
	 * 创建系统模型对象
	 *
	 * @param anaSystemId 体系ID
	 * @param anaModelIds 升级模型Id
	 * @param taskId      当前任务ID
	 * @return 初始化系统模型对象, 若模型为集合中不存在则跳过
	 */
	private ModelUpgradeSystemDTO buildModelUpgradeSystemDTO(Long anaSystemId, List<Long> anaModelIds, String taskId) {
		// Only requested ids that have an entry in the system's upgrade record get a DTO; the
		// other ids are skipped without any log. The system DTO is created on the first match, so
		// it stays null when no id matches.
		DynamicObject systemModelUpgradeRecord = ModelUpgradeHelper.loadModelUpgradeRecordsByAnaSystemId(anaSystemId);
		DynamicObjectCollection modelUpgradeRecordOfSystem = systemModelUpgradeRecord.getDynamicObjectCollection("entryentity");
		ModelUpgradeSystemDTO modelUpgradeSystemDTO = null;
		for (Long anaModelId : anaModelIds) {
			Optional<DynamicObject> any = modelUpgradeRecordOfSystem.stream().
					filter(modelEntry -> modelEntry.getLong("anamodel_id") == anaModelId).findAny();
			if (any.isPresent()) {
				DynamicObject modelRecordEntry = any.get();
				if (modelUpgradeSystemDTO == null) {
					modelUpgradeSystemDTO = new ModelUpgradeSystemDTO();
					modelUpgradeSystemDTO.setSystemId(systemModelUpgradeRecord.getLong("anasystem.id"));
					modelUpgradeSystemDTO.setSystemNumber(systemModelUpgradeRecord.getString("anasystem.number"));
					modelUpgradeSystemDTO.setSystemName(systemModelUpgradeRecord.getString("anasystem.name"));
					modelUpgradeSystemDTO.setUpgradeModelDTOList(new ArrayList<>(modelUpgradeRecordOfSystem.size()));
					// taskId must be numeric, because Long.valueOf throws on any other text.
					modelUpgradeSystemDTO.setTaskId((Long.valueOf(taskId)));
				}
				DynamicObject model = modelRecordEntry.getDynamicObject("anamodel");
				String tableNumber = modelRecordEntry.getString("summarytablenumber");
				String tableEntityNumber = AnalysisModelUtil.getEntityNumberByTableNumber(tableNumber);
				// 计算汇总表数据中明细状态的条数
				int detailDataSetCountInSummaryTable;
				// The expected total is the number of rows with DETAIL collect status counted now,
				// before any migration; isTotallyModelUpgrade compares the detail entity against
				// this number later.
				try (DataSet countDataSet = QueryServiceHelper.queryDataSet(ModelUpgradeProcessTask.class.getName(),
						tableEntityNumber, "id",
						new QFilter[]{new QFilter("collectstatus", "=", FAFCollectStatusEnum.DETAIL.getCode())}, null)) {
					detailDataSetCountInSummaryTable = countDataSet.count("id", true);
				}
				ModelUpgradeModelDTO upgradeModelDTO = new ModelUpgradeModelDTO();
				upgradeModelDTO.setModelId(model.getLong("id"));
				upgradeModelDTO.setModelNumber(model.getString("number"));
				upgradeModelDTO.setModelName(model.getString("name"));
				upgradeModelDTO.setTableEntityNumber(tableEntityNumber);
				upgradeModelDTO.setTableNumber(tableNumber);
				// Every DTO starts as UPGRADING. createDetailTable and saveRecordsBeforeUpgrading
				// may later lower this to FAIL or CANCEL_UPGRADE.
				upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.UPGRADING);
				upgradeModelDTO.setUpgradeTotalCount(detailDataSetCountInSummaryTable);
				upgradeModelDTO.setTaskId((Long.valueOf(taskId)));
				upgradeModelDTO.setStartTime(new Date());

				List<ModelUpgradeModelDTO> upgradeModelDTOList = modelUpgradeSystemDTO.getUpgradeModelDTOList();
				upgradeModelDTOList.add(upgradeModelDTO);
			}
		}
		return modelUpgradeSystemDTO;
	}

	/**
	 * 便捷判断模型数据需要完整进行升级. 方便排查与后续重试.
	 *
	 * @param upgradeModelDTO 单个模型升级任务
	 * @return 目的端模型明细表数据总数是否得与源端明细模型汇总数量一致
	 */
	private boolean isTotallyModelUpgrade(ModelUpgradeModelDTO upgradeModelDTO) {
		// 对比源端汇总数据明细数据条数和当前明细表数量
		int detailUpgradeCountInFact;
		// Counts every row of the detail entity without a filter and stores the count as the
		// actual number that saveRecordsAfterUpgrading writes. It returns true only when the count
		// exactly equals the expected total.
		try (DataSet countDataSet = QueryServiceHelper.queryDataSet(ModelUpgradeProcessTask.class.getName(),
				upgradeModelDTO.getTableEntityNumber() + "_d", "id", null, null)) {
			detailUpgradeCountInFact = countDataSet.count("id", true);
		}
		upgradeModelDTO.setUpgradeCountInFact(detailUpgradeCountInFact);
		logger.info(String.format("[模型数据升级数据迁移] taskId：%1$s，模型id：%2$s，预期迁移数据总量为:%3$s，实际迁移数据总量为：%4$s。",
				upgradeModelDTO.getTaskId(), upgradeModelDTO.getModelNumber(), upgradeModelDTO.getUpgradeTotalCount(), detailUpgradeCountInFact));
		return upgradeModelDTO.getUpgradeTotalCount() == detailUpgradeCountInFact;
	}

	/**
	 * 根据单据体获取数据集列名, 方便查询数据集后的结构数据.
	 *
	 * @param dataEntityType 实体元数据
	 * @return Rowmeta规则的列名字符串（以逗号分割）
	 */
	private String getFieldsByEntityType(MainEntityType dataEntityType) {
		// Joins all property names with commas; for example, properties id, number and
		// collectstatus give "id,number,collectstatus". The result is used as the select list, so
		// every property of the entity is queried.
		return dataEntityType.getProperties().stream().
				map(IMetadata::getName).collect(Collectors.joining(","));
	}

	/**
	 * 根据动态对象将行数据转为动态数据实体
	 *
	 * @param row                     数据行
	 * @param detailDataEntityType    实体元数据
	 * @return 动态对象
	 */
	private DynamicObject transRowToDynamicObject(Row row, MainEntityType detailDataEntityType) {
		// Fills each detail property from the row column of the same name, so this relies on every
		// detail property having a same-named column in the joined data set.
		DynamicObject dynObj = new DynamicObject(detailDataEntityType);
		for (IDataEntityProperty property : detailDataEntityType.getProperties()) {
			property.setValueFast(dynObj, row.get(property.getName()));
		}
		return dynObj;
	}


}
