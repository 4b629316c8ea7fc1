/*
 * Deletes and counts rows of vine_tt_report, which links report template IDs to task template IDs,
 * by either side of the link.
 */
package jes.ioc.dao.dis;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Select;

public interface DisTemplateAndTaskRelationDao {
   
	/**
	 * 根据模板id删除模板与任务关系
	 * @param id
	 * @return
	 */
	@Delete({
        "DELETE FROM vine_tt_report ",
        "WHERE REPORT_ID = #{0}"
    })
    int deleteTemAndTaskRelationByTemplateId(String id);
	
	/**
	 * Counts the links for one template within one ss_id; count(1) always returns a row, so the
	 * result is 0 rather than null when no link exists.
	 */
	@Select({
		"SELECT count(1) FROM vine_tt_report ",
        "WHERE REPORT_ID = #{0} and SS_ID=#{1}"
		})
    int getReportCountByTemplateId(String id,String ssId);
	
	/**
	 * 根据任务模板id删除模板与任务关系
	 * @param id
	 * @return
	 */
	@Delete({
        "DELETE FROM vine_tt_report ",
        "WHERE TT_ID = #{0}"
    })
    int deleteTemAndTaskRealationByTtId(String id);
	
}
