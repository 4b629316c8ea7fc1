/*
 * Describes one fill task as a mutable bean: its subsystem, business type, id, name, covered
 * institutions, frequency, flow, scheduler entry and write settings. Each getter returns exactly
 * what its setter stored, with no parsing, defaults or validation, so any rule on these values
 * lives in the calling code.
 */
package jes.ioc.entity.dis;

/**
* 补录系统填报任务表
*/
public class DisTemplateTask {
	/**
	 * 模板所属子系统 
	 */
	private String ssId;
	/**
	 * 任务业务类型，对应sys_code_page_table表中的catalog 
	 */
	private String busType;
	/**
	 * 任务ID (主键) 
	 */
	private String ttId;
	/**
	 * 任务名称 
	 */
	private String ttName;
	/**
	 * 任务覆盖机构 
	 */
	private String bankTree;
	/**
	 * 任务填报频率YEAR：年, QUARTER：季度, MONTH: 月, WEEK: 周, DAY: 日, YEAR_QUARTER:半年,YEAR_QUARTER_MONTH_WEEK_DAY:实时
	 */
	private String frequency;
	/**
	 * 流程模板ID 
	 */
	private String flowId;
	/**
	 * 调度项ID 
	 */
	private String schedulerId;
	/**
	 * 任务说明 
	 */
	private String ttDesc;
	/**
	 * 计算配置 步骤成功且非验证数据才能到缓冲区。未配置默认“允许验证步骤 5”
	 */
	private String delayBuffer;
	/*写权限控制配执行后是否自动加写入权限
	 *0=步骤执行前后都无写权限 
	 *1=步骤执行前无写权限，执行后有写权限 
	 *2=步骤执行前后都有写权限 
	 *默认为0（不能写）
	 * */
	private String writeScope;
    
	public String getSsId() {
		return ssId;
	}
	public void setSsId(String ssId) {
		this.ssId = ssId;
	}
	public String getBusType() {
		return busType;
	}
	public void setBusType(String busType) {
		this.busType = busType;
	}
	public String getTtId() {
		return ttId;
	}
	public void setTtId(String ttId) {
		this.ttId = ttId;
	}
	public String getTtName() {
		return ttName;
	}
	public void setTtName(String ttName) {
		this.ttName = ttName;
	}
	public String getBankTree() {
		return bankTree;
	}
	public void setBankTree(String bankTree) {
		this.bankTree = bankTree;
	}
	/**
	 * Frequency is one opaque string; a combined value such as YEAR_QUARTER is not split or parsed
	 * here.
	 */
	public String getFrequency() {
		return frequency;
	}
	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
	public String getFlowId() {
		return flowId;
	}
	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}
	public String getSchedulerId() {
		return schedulerId;
	}
	public void setSchedulerId(String schedulerId) {
		this.schedulerId = schedulerId;
	}
	public String getTtDesc() {
		return ttDesc;
	}
	public void setTtDesc(String ttDesc) {
		this.ttDesc = ttDesc;
	}
	/**
	 * Returns null when never set; the default step the field's description mentions is not
	 * applied in this class.
	 */
	public String getDelayBuffer() {
		return delayBuffer;
	}
	public void setDelayBuffer(String delayBuffer) {
		this.delayBuffer = delayBuffer;
	}
	/**
	 * Kept as a string rather than a number, so values such as "0", "1" and "2" are not range
	 * checked, and null comes back when unset.
	 */
	public String getWriteScope() {
		return writeScope;
	}
	public void setWriteScope(String writeScope) {
		this.writeScope = writeScope;
	}
	
	

	
}
