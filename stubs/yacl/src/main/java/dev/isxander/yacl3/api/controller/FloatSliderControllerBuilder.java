// Stand-in for YACL's FloatSliderControllerBuilder: a float slider with range and step.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

public final class FloatSliderControllerBuilder extends NumberSliderControllerBuilder<Float> {
    public static FloatSliderControllerBuilder create(Option<Float> option) {
        return new FloatSliderControllerBuilder();
    }

    public FloatSliderControllerBuilder range(float min, float max) {
        this.min = exact(min);
        this.max = exact(max);
        return this;
    }

    public FloatSliderControllerBuilder step(float step) {
        this.step = exact(step);
        return this;
    }

    /** The decimal the float was written as (0.1f as 0.1, not 0.10000000149). */
    private static double exact(float v) {
        return Double.parseDouble(Float.toString(v));
    }

    @Override
    protected Float of(double v) {
        return (float) v;
    }
}
