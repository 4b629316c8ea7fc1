/*
 * Checks, for each frequency type, the first day of the period that holds a date and of the period
 * before it. The cases include a leap day and a Sunday.
 */
package jes.tools.frequence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FrequenceTest {

	/**
	 * prev() steps one period back and is asked for its first day with the same date. For example,
	 * MONTH with 2024-03-31 gives 2024-03-01 and 2024-02-01.
	 */
	private static void period(String type, String date, String first, String prevFirst) {
		Frequence f = Frequence.getInstance(date, FrequenceType.getTypeByString(type));
		assertEquals(first, f.getFirstDate(date), type + " " + date);
		assertEquals(prevFirst, f.prev().getFirstDate(date), type + " " + date + " prev");
	}

	@Test
	void eachFrequencyStartsItsPeriodAndStepsBackOnePeriod() {
		period("DAY", "2024-03-01", "2024-03-01", "2024-02-29");
		period("WEEK", "2024-05-19", "2024-05-13", "2024-05-06");
		period("MONTH", "2024-03-31", "2024-03-01", "2024-02-01");
		period("QUARTER", "2024-06-30", "2024-04-01", "2024-01-01");
		period("HALFYEAR", "2024-07-01", "2024-07-01", "2024-01-01");
		period("YEAR", "2024-12-31", "2024-01-01", "2023-01-01");
	}
}
