/*
 * Records an old-versus-new history entry when a single record is updated with both its prior and
 * new values. Every other trigger of the update-data plugin contract is empty, so deletes, Excel
 * imports and key-only updates write no history. The template found by report id supplies the
 * subsystem id and the business key columns. A per-subsystem configuration switch decides whether
 * anything is saved.
 */
package jes.ioc.s.dis;

import java.util.List;
import java.util.Map;

import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dis.DisUpdateDataPlugin;
import jes.pub.entity.DataHistory;
import jes.pub.runtime.JesConfig;
import jes.subsystem.s.JesDataHistoryService;
import jes.utils.DateUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 更新数据history插件
 *
 */
@Service
public class DisDataHistoryService implements DisUpdateDataPlugin{
	@Autowired
	private DisCommonService commonService;
	@Autowired
	private JesDataHistoryService jesDataHistoryService;

	@Override
	public void updateDataTrigger(String reprortId, String bankId,String dataDate, String userId,Map<String, Object> keyMap) {
	}

	@Override
	public void deleteDataTrigger(String reprortId, String bankId,String dataDate, String userId,Map<String, String> data) {
	}

	@Override
	public void excelImportUpdateTrigger(String reprortId, String bankId,String dataDate, String userId,List<Map<String, Object>> data) {
	}

	@Override
	public void excelImportDeleteTrigger(String reprortId, String bankId,String dataDate, String userId,List<Map<String, Object>> data) {
	}

	@Override
	public void updateDataTriggerWithData(String reprortId, String bankId,String dataDate, String userId,Map<String, Object> keyMap, 
			Map<String, Object> oldData, Map<String, Object> newData) {
		DisTemplateInfo disTemplateInfo = commonService.getTemplate(reprortId);
		String ssId = disTemplateInfo.getSsId();
		List<String> businessKeys = disTemplateInfo.getBusinessKeys();
		// The switch key repeats the subsystem id: ssId DIS reads DIS.DIS_SAVE_DATA_HISTORY. Any
		// value other than exactly Y, including the default N, skips history, and an empty newData
		// map also saves nothing.
		if("Y".equals(JesConfig.getConfigValue(ssId+"."+ssId+"_SAVE_DATA_HISTORY", "N"))){
			if(!newData.isEmpty()){
				StringBuilder objectKey = new StringBuilder();
				// Builds the object key from the business key values in template order, joined
				// with #. Keys ORG and ACCT with values 001 and A9 give 001#A9; a key missing from
				// keyMap appends the text null.
				for (String businessKey : businessKeys) {
					objectKey.append(keyMap.get(businessKey)).append("#");
				}
				// Drops the trailing separator; the length check stops an empty key list from
				// failing here.
				if(0<objectKey.length()){
					objectKey.deleteCharAt(objectKey.length()-1);
				}
				String modifyTime = DateUtil.getNowTime();
				DataHistory dataHistory = new DataHistory();
				dataHistory.setSsId(ssId);
				dataHistory.setBankId(bankId);
				dataHistory.setDataDate(dataDate);
				dataHistory.setObjectKey(objectKey.toString());
				dataHistory.setTemplateId(reprortId);
				dataHistory.setUserId(userId);
				dataHistory.setModifyTime(modifyTime);
				dataHistory.setSaveOri(false);
				dataHistory.setFilterNull(false);
				jesDataHistoryService.saveDataHistoryForMap(dataHistory, oldData, newData);
			}
		}
	}

	@Override
	public void InsertExcel(MultipartFile file, Map<String, String> ssVars) {
	}
	
}
