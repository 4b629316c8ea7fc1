/*
 * Runs the query with the given arguments, builds an HSSF workbook in memory from the rows, then
 * streams it to the response as an attachment named fileName.xls.
 */
package jes.subsystem.s;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;

/**
 * 把一条查询的结果导出为 Excel（.xls）下载：首行为列标签（别名），其后每行一条记录。
 */
@Service
public class ExcelExportService {

	public void export(String sql, HttpServletResponse response, String fileName, Object... args) {
		HSSFWorkbook wb = JdbcSupportDAO.getJdbcTemplate().query(sql, new ResultSetExtractor<HSSFWorkbook>() {
			@Override
			public HSSFWorkbook extractData(ResultSet rs) throws SQLException {
				HSSFWorkbook book = new HSSFWorkbook();
				HSSFSheet sheet = book.createSheet();
				ResultSetMetaData md = rs.getMetaData();
				HSSFRow head = sheet.createRow(0);
				// JDBC columns are 1-based and sheet cells 0-based, hence i - 1.
				for (int i = 1; i <= md.getColumnCount(); i++) {
					head.createCell(i - 1).setCellValue(md.getColumnLabel(i));
				}
				int r = 1;
				while (rs.next()) {
					HSSFRow row = sheet.createRow(r++);
					for (int i = 1; i <= md.getColumnCount(); i++) {
						Object v = rs.getObject(i);
						// Numbers become numeric cells through doubleValue, and a null value
						// leaves the cell absent. Every other value, dates included, is written as
						// its toString text.
						if (v instanceof Number) {
							row.createCell(i - 1).setCellValue(((Number) v).doubleValue());
						} else if (v != null) {
							row.createCell(i - 1).setCellValue(v.toString());
						}
					}
				}
				return book;
			}
		}, args);
		try {
			// URLEncoder encodes a space as '+', which would appear literally in the downloaded
			// name, so it is replaced with %20. For example, "a b" becomes a%20b.xls.
			String name = URLEncoder.encode(fileName + ".xls", "UTF-8").replace("+", "%20");
			response.setContentType("application/vnd.ms-excel");
			// The encoded name goes into both the plain filename parameter and the filename*
			// parameter with a UTF-8 charset.
			response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"; filename*=UTF-8''" + name);
			OutputStream out = response.getOutputStream();
			wb.write(out);
			out.flush();
			// The workbook is closed only after a successful write; an IOException is rethrown
			// unchecked with the file name in the message.
			wb.close();
		} catch (IOException e) {
			throw new RuntimeException("导出Excel失败：" + fileName, e);
		}
	}
}
