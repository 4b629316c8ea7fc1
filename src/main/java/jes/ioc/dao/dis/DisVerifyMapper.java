/*
 * Pages, counts and deletes verification info, each by one parameter map; with no annotations, all
 * three statements come from mapper XML.
 */
package jes.ioc.dao.dis;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;

public interface DisVerifyMapper {

	List<Map<String, String>> findVerifyInfo(RowBounds rowBounds, Map<String, Object> params);

	int countVerifyInfo(Map<String, Object> params);

	void deleteVerifyInfo(Map<String, Object> params);
}
