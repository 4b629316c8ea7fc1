/*
 * Identifies a task instance by template id and data date, both fixed by the constructor since
 * there are no setters.
 */
package jes.vine.entity;

/**
 * 任务实例（vine_task_instance）：某任务模板某数据日期的一次任务。
 */
public class TaskInstance {

	private String taskTemplateId;
	private String dataDate;

	public TaskInstance(String taskTemplateId, String dataDate) {
		this.taskTemplateId = taskTemplateId;
		this.dataDate = dataDate;
	}

	public String getTaskTemplateId() {
		return taskTemplateId;
	}

	public String getDataDate() {
		return dataDate;
	}
}
