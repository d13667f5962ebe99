// Stand-in for YACL's IntegerSliderControllerBuilder: an integer slider with range, step and formatValue.
package dev.isxander.yacl3.api.controller;

import java.util.function.Function;

import dev.isxander.yacl3.api.Option;
import net.minecraft.network.chat.Component;

public final class IntegerSliderControllerBuilder extends NumberSliderControllerBuilder<Integer> {
    public static IntegerSliderControllerBuilder create(Option<Integer> option) {
        return new IntegerSliderControllerBuilder();
    }

    /**
     * Range and step are stored unchecked here; YACL's slider rejects min not below max and a step
     * below one.
     */
    public IntegerSliderControllerBuilder range(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public IntegerSliderControllerBuilder step(int step) {
        this.step = step;
        return this;
    }

    public IntegerSliderControllerBuilder formatValue(Function<Integer, Component> formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    protected Integer of(double v) {
        return (int) Math.round(v);
    }
}
