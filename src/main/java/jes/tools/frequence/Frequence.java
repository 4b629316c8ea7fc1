/*
 * Maps a data date to the first day of its reporting period for a frequency, and can step back one
 * period at a time. getInstance parses the text, firstDayOf snaps the day to the start of its
 * period, and prev re-snaps the day before that start. The stored firstDay is therefore always a
 * period start.
 */
package jes.tools.frequence;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

/**
 * 某一频率下的一个报送期间，以期间第一天表示
 */
public class Frequence {
	private static final DateTimeFormatter DAY8 = DateTimeFormatter.ofPattern("yyyyMMdd");

	private final FrequenceType type;
	private final LocalDate firstDay;

	private Frequence(FrequenceType type, LocalDate day) {
		this.type = type;
		this.firstDay = firstDayOf(type, day);
	}

	/**
	 * dataDate（yyyy-MM-dd 或 yyyyMMdd）所在的期间
	 */
	public static Frequence getInstance(String dataDate, FrequenceType type) {
		return new Frequence(type == null ? FrequenceType.DAY : type, parse(dataDate));
	}

	/**
	 * 上一期间
	 */
	public Frequence prev() {
		// The day before a period's first day lies in the previous period; e.g. a quarter starting
		// 2024-04-01 gives 2024-03-31, which snaps to 2024-01-01.
		return new Frequence(type, firstDay.minusDays(1));
	}

	/**
	 * 期间第一天，格式与 dataDate 相同（yyyyMMdd 或 yyyy-MM-dd）
	 */
	public String getFirstDate(String dataDate) {
		if (dataDate != null && dataDate.trim().matches("\\d{8}")) {
			return firstDay.format(DAY8);
		}
		return firstDay.toString();
	}

	private static LocalDate firstDayOf(FrequenceType type, LocalDate d) {
		switch (type) {
		case WEEK:
			return d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		case MONTH:
			return d.withDayOfMonth(1);
		case QUARTER:
			// Integer division picks the quarter's first month: for August (8), (8-1)/3*3+1 = 7,
			// so July 1.
			return LocalDate.of(d.getYear(), (d.getMonthValue() - 1) / 3 * 3 + 1, 1);
		case HALFYEAR:
			return LocalDate.of(d.getYear(), d.getMonthValue() <= 6 ? 1 : 7, 1);
		case YEAR:
			return d.withDayOfYear(1);
		default:
			return d;
		}
	}

	private static LocalDate parse(String dataDate) {
		// Non-digits are stripped, so "2024-05-17" and "20240517" both become 20240517. Six digits
		// such as "202405" are padded to the first of the month, and extra digits past eight are
		// ignored. Null or shorter input falls back to today.
		String digits = dataDate == null ? "" : dataDate.replaceAll("\\D", "");
		if (digits.length() == 6) {
			digits = digits + "01";
		}
		if (digits.length() >= 8) {
			return LocalDate.parse(digits.substring(0, 8), DAY8);
		}
		return LocalDate.now();
	}
}
