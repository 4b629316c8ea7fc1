/*
 * Compares old and new field maps, batch-inserts one history row for each field that passes the
 * filters, and returns the number of rows written.
 */
package jes.subsystem.s;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jes.pub.entity.DataHistory;

import org.springframework.stereotype.Service;

/**
 * 数据修改历史（jes_data_history）：一次修改中每个字段一行，记下修改前和修改后的值。
 * saveOri=false 时值未变的字段不记；filterNull=true 时修改后为空的字段不记。
 */
@Service
public class JesDataHistoryService {

	public int saveDataHistoryForMap(DataHistory meta, Map<String, Object> oldData, Map<String, Object> newData) {
		// Fields from newData come first in its key order, followed by keys found only in oldData.
		// A field missing on one side is compared against null.
		Set<String> fields = new LinkedHashSet<String>(newData.keySet());
		fields.addAll(oldData.keySet());
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String field : fields) {
			Object oldValue = oldData.get(field);
			Object newValue = newData.get(field);
			// Old 5 and new 5 is skipped unless saveOri is set. Old 5 and new "" is skipped when
			// filterNull is set.
			if ((!meta.isSaveOri() && Objects.equals(oldValue, newValue))
					|| (meta.isFilterNull() && (newValue == null || "".equals(newValue)))) {
				continue;
			}
			rows.add(new Object[] { meta.getSsId(), meta.getTemplateId(), meta.getBankId(), meta.getDataDate(),
					meta.getObjectKey(), meta.getUserId(), meta.getModifyTime(), field,
					oldValue == null ? null : oldValue.toString(), newValue == null ? null : newValue.toString() });
		}
		if (rows.isEmpty()) {
			// When no field qualifies, 0 is returned without touching the database.
			return 0;
		}
		JdbcSupportDAO.getJdbcTemplate().batchUpdate(
				"insert into jes_data_history (SS_ID,TEMPLATE_ID,BANK_ID,DATA_DATE,OBJECT_KEY,USER_ID,MODIFY_TIME,FIELD_NAME,OLD_VALUE,NEW_VALUE) values (?,?,?,?,?,?,?,?,?,?)",
				rows);
		return rows.size();
	}
}
