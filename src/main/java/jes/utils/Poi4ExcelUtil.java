/*
 * Reads Excel cells as text and copies whole workbooks into an HSSF (.xls) workbook. copySheet
 * walks every sheet, row and cell of the source and recreates merged regions, default sizes, row
 * heights and column widths and hiding. It hands each cell to copyCell, and one style map spans
 * all sheets, so each source style index is cloned into dest once. getCellValue also supplies the
 * fallback text when a formula cannot be set.
 */
package jes.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel 工具（POI 3.x）
 */
public class Poi4ExcelUtil {

	/**
	 * 单元格文本：null 单元格为 null，空白为 ""，数字不带多余的 .0 与科学计数法，公式取缓存结果
	 */
	public static String getCellValue(Cell cell) {
		if (cell == null) {
			return null;
		}
		// Formula cells are read by the type of their last computed result, so the formula text
		// itself is never returned.
		int type = cell.getCellType();
		if (type == Cell.CELL_TYPE_FORMULA) {
			type = cell.getCachedFormulaResultType();
		}
		switch (type) {
		case Cell.CELL_TYPE_STRING:
			return cell.getStringCellValue();
		case Cell.CELL_TYPE_NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				Date d = cell.getDateCellValue();
				// In an Excel date serial the fraction is the time of day. E.g. 45000.5 has 0.5
				// (noon) and prints with HH:mm:ss, while 45000.0 prints the date only.
				double time = cell.getNumericCellValue() % 1;
				return new SimpleDateFormat(time == 0 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(d);
			}
			// Going through Double.toString and stripTrailingZeros turns 3.0 into "3" and 1.0E7
			// into "10000000".
			return new BigDecimal(Double.toString(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
		case Cell.CELL_TYPE_BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		default:
			// Blank, error and any other cell types give "".
			return "";
		}
	}

	/**
	 * 将 src 的全部工作表按顺序复制到 dest：单元格值、样式、合并区域、列宽、行高
	 */
	public static void copySheet(HSSFWorkbook dest, Workbook src) {
		// Keyed by source style index, so cells sharing a style share one clone. Keeping the map
		// across sheets avoids duplicate styles, whose number the .xls format limits.
		Map<Short, CellStyle> styles = new HashMap<Short, CellStyle>();
		for (int s = 0; s < src.getNumberOfSheets(); s++) {
			Sheet from = src.getSheetAt(s);
			Sheet to = dest.createSheet(from.getSheetName());
			to.setDefaultColumnWidth(from.getDefaultColumnWidth());
			to.setDefaultRowHeight(from.getDefaultRowHeight());
			for (int i = 0; i < from.getNumMergedRegions(); i++) {
				to.addMergedRegion(from.getMergedRegion(i));
			}
			int maxCol = 0;
			// Iteration visits only existing rows and cells, so gaps stay empty and every index is
			// kept.
			for (Row row : from) {
				Row newRow = to.createRow(row.getRowNum());
				newRow.setHeight(row.getHeight());
				for (Cell cell : row) {
					Cell newCell = newRow.createCell(cell.getColumnIndex());
					copyCell(cell, newCell, dest, styles);
					maxCol = Math.max(maxCol, cell.getColumnIndex());
				}
			}
			// Widths and hidden flags are copied up to the rightmost column that held a cell;
			// columns beyond that keep the default width.
			for (int c = 0; c <= maxCol; c++) {
				to.setColumnWidth(c, from.getColumnWidth(c));
				to.setColumnHidden(c, from.isColumnHidden(c));
			}
		}
	}

	private static void copyCell(Cell cell, Cell newCell, HSSFWorkbook dest, Map<Short, CellStyle> styles) {
		CellStyle style = cell.getCellStyle();
		if (style != null) {
			CellStyle newStyle = styles.get(style.getIndex());
			if (newStyle == null) {
				newStyle = dest.createCellStyle();
				((HSSFCellStyle) newStyle).cloneStyleFrom(style);
				styles.put(style.getIndex(), newStyle);
			}
			newCell.setCellStyle(newStyle);
		}
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_STRING:
			// Only the plain string is copied, so rich-text formatting within a cell is lost.
			newCell.setCellValue(cell.getRichStringCellValue().getString());
			break;
		case Cell.CELL_TYPE_NUMERIC:
			newCell.setCellValue(cell.getNumericCellValue());
			break;
		case Cell.CELL_TYPE_BOOLEAN:
			newCell.setCellValue(cell.getBooleanCellValue());
			break;
		case Cell.CELL_TYPE_FORMULA:
			try {
				newCell.setCellFormula(cell.getCellFormula());
			} catch (RuntimeException e) {
				// If dest rejects the formula, the cached result is written as text instead, so a
				// numeric result becomes a string cell.
				newCell.setCellValue(getCellValue(cell));
			}
			break;
		default:
			// Blank cells keep only their style.
			break;
		}
	}
}
