package com.obtenex.comjni;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * An OLE Automation date: days since 1899-12-30 00:00 local time, the fraction being the time of
 * day. Before that day the fraction still counts forward: -1.25 is 1899-12-29 06:00.
 */
public class VarDate {
	private static final LocalDateTime EPOCH = LocalDateTime.of(1899, 12, 30, 0, 0);
	private static final long DAY_MILLIS = 86400000L;

	private final double mValue;

	public VarDate(double value) {
		mValue = value;
	}

	public VarDate(Date date) {
		LocalDateTime t = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
		long days = ChronoUnit.DAYS.between(EPOCH.toLocalDate(), t.toLocalDate());
		double time = t.toLocalTime().toNanoOfDay() / 1e6 / DAY_MILLIS;
		mValue = days < 0 ? days - time : days + time;
	}

	public double getValue() {
		return mValue;
	}

	public Date getDate() {
		long days = (long) mValue;
		long millis = Math.round(Math.abs(mValue - days) * DAY_MILLIS);
		LocalDateTime t = EPOCH.plusDays(days).plusNanos(millis * 1000000L);
		return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
	}
}
