package jes.pub.model;

import java.util.List;
import java.util.Map;

/**
 * “我的任务”门户的内容提供者。config 的键：ssId、instId、userId、pageSize、type。
 */
public interface MyTasksServiceModel {

	/** 各待办表格的脚本，每项含 "gridMap" */
	List<Map<String, Object>> getMyTasksContent(Map<String, String> config);

	/** 各子系统的待办数，每项含 SS_ID、CT */
	List<Map<String, Object>> getMyTaskTotalInfo(Map<String, String> config);
}
