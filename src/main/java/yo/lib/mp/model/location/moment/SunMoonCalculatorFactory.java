/*
 * Returns a new SunMoonCalculator on each invoke; SunMoonModel hands its shared instance to a
 * lazy, so the calculator is built on first use.
 */
package yo.lib.mp.model.location.moment;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.solar.SunMoonCalculator;

final class SunMoonCalculatorFactory implements Function0<SunMoonCalculator> {
	public static final SunMoonCalculatorFactory instance = new SunMoonCalculatorFactory();

	SunMoonCalculatorFactory() {
	}

	@Override
	public final SunMoonCalculator invoke() {
		return new SunMoonCalculator();
	}
}
