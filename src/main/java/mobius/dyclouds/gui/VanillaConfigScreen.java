/*
 * Builds a paged settings screen where each page is a two-column grid of vanilla widgets whose
 * callbacks write into the config object fetched once at construction. init() resets the grid
 * cursor, draws one tab per page, runs the builder for the current page and adds a centred Done
 * button. Page builders add widgets in reading order through add(), which assigns the next grid
 * cell. Callbacks that change what other widgets should show call rebuildWidgets(), which runs
 * init() again while the page and shape-editing fields keep their values. Sliders map the widget's
 * 0..1 position onto a min..max range snapped to a step, and closing the screen saves the config
 * before returning to the parent.
 */
package mobius.dyclouds.gui;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import mobius.dyclouds.config.CloudQuality;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.ShapeType;
import mobius.dyclouds.config.WeatherMode;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The mod's settings, built entirely from vanilla widgets (buttons, sliders,
 * cycle buttons) so it behaves and looks like a normal Minecraft screen.
 * Every widget writes straight into the live {@link DynamicCloudsConfig}
 * and persists on close.
 */
public final class VanillaConfigScreen extends Screen {
    /**
     * Ordinals index the tab label array in init(), so constant order must match the label order
     * there.
     */
    private enum Page { GENERAL, SKY, EFFECTS, TERRAIN, TINTS, SHAPES }

    /**
     * Rows are spaced two pixels taller than a widget, leaving a 2-pixel gap between rows.
     */
    private static final int ROW_H = 22;
    private static final int WIDGET_H = 20;
    /**
     * Two columns plus the gap make the content 2*150+8 = 308 pixels wide.
     */
    private static final int COL_W = 150;
    private static final int COL_GAP = 8;

    private final Screen parent;
    private final DynamicCloudsConfig c = DynamicCloudsConfig.get();

    /**
     * page, editType and shapePage are not reset by init(), so they survive rebuildWidgets(); that
     * is how a chosen tab or sub-page stays selected after a rebuild.
     */
    private Page page = Page.GENERAL;
    private ShapeType editType = ShapeType.CUMULUS;
    private int shapePage = 0; // 0 shape, 1 colour & voxels, 2 edges

    // Two-column layout state, reset per page build.
    private int slot;
    private int contentX;
    private int rowY0;

    public VanillaConfigScreen(Screen parent) {
        super(Component.literal("Dynamic Clouds"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init() runs again on every rebuild; without this reset the grid cursor would carry over
        // and new widgets would start below where the previous build ended.
        slot = 0;
        int contentW = 2 * COL_W + COL_GAP;
        // Centres the 308-pixel content: a 400-pixel-wide screen gives contentX = (400-308)/2 =
        // 46.
        contentX = (width - contentW) / 2;
        // The first grid row starts below the title at y 12 and the tab row, which spans y 28 to
        // 48.
        rowY0 = 52;

        // Page tabs along the top.
        String[] tabs = {"General", "Sky", "Effects", "Terrain", "Tints", "Shapes"};
        // Tabs are at most 70 wide and shrink on narrow screens: width 300 gives (300-16)/6 = 47.
        int tabW = Math.min(70, (width - 16) / tabs.length);
        // Centres the tab row: width 854 gives tabW 70 and tabX = (854-420)/2 = 217.
        int tabX = (width - tabs.length * tabW) / 2;
        for (Page p : Page.values()) {
            Button b = Button.builder(Component.literal(tabs[p.ordinal()]), btn -> {
                page = p;
                rebuildWidgets();
            }).bounds(tabX + p.ordinal() * tabW, 28, tabW - 2, WIDGET_H).build();
            // The current page's tab is disabled, which marks it as selected and makes clicking it
            // a no-op.
            b.active = p != page;
            addRenderableWidget(b);
        }

        // Each builder fills grid cells in call order, so the order of calls in a builder is the
        // on-screen order: left, right, then the next row.
        switch (page) {
            case GENERAL -> buildGeneral();
            case SKY -> buildSky();
            case EFFECTS -> buildEffects();
            case TERRAIN -> buildTerrain();
            case TINTS -> buildTints();
            case SHAPES -> buildShapes();
        }

        // Done is added directly rather than through add(), so it sits outside the grid at the
        // bottom centre and takes no slot.
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 75, height - 27, 150, WIDGET_H).build());
    }

    // ---------------------------------------------------------------- pages

    private void buildGeneral() {
        toggle("Enabled", c.enabled, v -> c.enabled = v);
        // Turning Realistic mode off also clears Real Life weather, and the rebuild re-reads both
        // so the Real Life toggle below shows off and greyed out.
        toggle("Realistic mode", c.realisticMode, v -> {
            c.realisticMode = v;
            if (!v) c.realLifeWeather = false;
            rebuildWidgets();
        });
        // Placeholder that always starts off and ignores changes; it still uses a grid cell, so it
        // shifts every later widget.
        AbstractWidget scenic = toggle("Scenic mode [BETA]", false, v -> {});
        scenic.active = false; // informational only
        enumCycle("Cloud quality", CloudQuality.class, c.quality, v -> c.quality = v);
        // The value is kept in multiples of 16 between 16 and 4096 and rounded to a whole chunk
        // count before storing.
        slider("Cloud distance", 16f, 4096f, 16f, c.cloudDistanceChunks,
                v -> c.cloudDistanceChunks = Math.round(v), v -> Math.round(v) + " chunks");
        toggle("Dynamic cloud distance", c.dynamicCloudDistance, v -> c.dynamicCloudDistance = v);
        slider("Altitude offset", -128f, 640f, 8f, c.cloudAltitudeOffset,
                v -> c.cloudAltitudeOffset = v, VanillaConfigScreen::intFmt);
        toggle("Shader pack support", c.shaderSupport, v -> c.shaderSupport = v);
        toggle("Vulkan compat draw", c.vulkanCompatDraw, v -> c.vulkanCompatDraw = v);
        // add() overrides the builder's default width, so this button matches the grid columns;
        // passing this as parent makes the map screen return here.
        add(Button.builder(Component.literal("Open weather map..."),
                b -> minecraft.setScreenAndShow(new WeatherMapScreen(this))).build());

        // Real Life weather [BETA] — needs Realistic mode. Greyed out otherwise.
        AbstractWidget realLife = toggle("Real Life weather [BETA]", c.realLifeWeather,
                v -> c.realLifeWeather = v && c.realisticMode);
        realLife.active = c.realisticMode;
    }

    private void buildSky() {
        toggle("Weather-driven sky", c.weatherEnabled, v -> c.weatherEnabled = v);
        // Choosing a mode forces the weather-driven sky on, and the rebuild makes the toggle above
        // show the new state.
        enumCycle("Weather mode", WeatherMode.class, c.weatherMode, v -> {
            c.weatherMode = v;
            // Picking a specific weather forces it on, so the sky actually shows it.
            c.weatherEnabled = true;
            rebuildWidgets();
        });
        toggle("Dynamic weather", c.dynamicWeather, v -> c.dynamicWeather = v);
        toggle("Smooth transitions", c.smoothTransitions, v -> c.smoothTransitions = v);
        slider("Transition length", 1f, 20f, 0.5f, c.transitionSeconds,
                v -> c.transitionSeconds = v, v -> trim(v) + " s");
        // With a 0.025 step, only the zero position falls below 0.01, so "off" appears only at the
        // far left.
        slider("Cloud evolution", 0f, 0.3f, 0.025f, c.cloudEvolutionSpeed,
                v -> c.cloudEvolutionSpeed = v, v -> v < 0.01f ? "off" : mult(v));
        toggle("Clear above the clouds", c.aboveCloudsClear, v -> c.aboveCloudsClear = v);
        // Any snapped value below 1, which means only 0 with this step, is labelled "auto".
        slider("Cloud ceiling Y", 0f, 1088f, 4f, c.cloudCeilingY,
                v -> c.cloudCeilingY = v, v -> v < 1f ? "auto" : intFmt(v));

        toggle("Lightning & thunder", c.lightning, v -> c.lightning = v);
        slider("Lightning frequency", 0f, 3f, 0.1f, c.lightningRate, v -> c.lightningRate = v, VanillaConfigScreen::mult);
        slider("Rain brightness", 0f, 1f, 0.05f, c.rainBrightness, v -> c.rainBrightness = v, VanillaConfigScreen::trim);
        slider("Rain opacity", 0f, 2f, 0.05f, c.rainOpacity, v -> c.rainOpacity = v, VanillaConfigScreen::mult);
        slider("Thunder brightness", 0f, 1f, 0.05f, c.thunderBrightness, v -> c.thunderBrightness = v, VanillaConfigScreen::trim);
        slider("Thunder opacity", 0f, 2f, 0.05f, c.thunderOpacity, v -> c.thunderOpacity = v, VanillaConfigScreen::mult);
    }

    private void buildEffects() {
        toggle("Dynamic wind", c.dynamicWind, v -> c.dynamicWind = v);
        toggle("Wind sound", c.windSound, v -> c.windSound = v);
        slider("Wind speed", 0f, 12f, 0.1f, c.windSpeed, v -> c.windSpeed = v, v -> trim(v) + " b/s");
        slider("Wind direction", 0f, 360f, 5f, c.windAngle, v -> c.windAngle = v, v -> intFmt(v) + "°");
        toggle("Elytra turbulence", c.elytraWind, v -> c.elytraWind = v);
        slider("Turbulence strength", 0f, 3f, 0.1f, c.elytraWindStrength, v -> c.elytraWindStrength = v, VanillaConfigScreen::mult);
        toggle("Fog inside clouds", c.fogInClouds, v -> c.fogInClouds = v);
        slider("In-cloud fog density", 0f, 1f, 0.05f, c.fogDensity, v -> c.fogDensity = v, VanillaConfigScreen::trim);
        toggle("Weather haze fog", c.weatherFog, v -> c.weatherFog = v);
        slider("Haze density", 0f, 3f, 0.1f, c.weatherFogDensity, v -> c.weatherFogDensity = v, VanillaConfigScreen::mult);
        toggle("Lightning flashes", c.lightningFlashes, v -> c.lightningFlashes = v);
        toggle("Cloud shadows", c.cloudShadows, v -> c.cloudShadows = v);
        slider("Shadow strength", 0f, 1f, 0.05f, c.cloudShadowStrength, v -> c.cloudShadowStrength = v, VanillaConfigScreen::trim);
    }

    private void buildTints() {
        slider("Night brightness", 0f, 1f, 0.05f, c.nightBrightness, v -> c.nightBrightness = v, VanillaConfigScreen::trim);
        slider("Dusk tint red", 0f, 255f, 1f, c.duskRed, v -> c.duskRed = Math.round(v), VanillaConfigScreen::intFmt);
        slider("Dusk tint green", 0f, 255f, 1f, c.duskGreen, v -> c.duskGreen = Math.round(v), VanillaConfigScreen::intFmt);
        slider("Dusk tint blue", 0f, 255f, 1f, c.duskBlue, v -> c.duskBlue = Math.round(v), VanillaConfigScreen::intFmt);
        slider("Dusk tint strength", 0f, 1f, 0.05f, c.duskTintStrength, v -> c.duskTintStrength = v, VanillaConfigScreen::trim);
    }

    private void buildTerrain() {
        toggle("Flow over/around terrain", c.terrainInteraction, v -> c.terrainInteraction = v);
        slider("Push strength", 0f, 2f, 0.05f, c.terrainStrength, v -> c.terrainStrength = v, VanillaConfigScreen::mult);
        slider("Surface clearance", 0f, 16f, 1f, c.terrainMargin, v -> c.terrainMargin = v, v -> intFmt(v) + " blocks");
        slider("Max push", 4f, 48f, 2f, c.terrainMaxPush, v -> c.terrainMaxPush = v, v -> intFmt(v) + " blocks");
        toggle("Clouds can get stuck", c.stuckClouds, v -> c.stuckClouds = v);
        slider("Max climb angle", 10f, 85f, 5f, c.terrainMaxLiftAngle, v -> c.terrainMaxLiftAngle = v, v -> intFmt(v) + "°");
        toggle("Release stuck clouds", c.releaseStuckClouds, v -> c.releaseStuckClouds = v);
    }

    private void buildShapes() {
        // No rebuild is needed here because the weather toggle lives on the Sky page, which is
        // built fresh when its tab is clicked.
        enumCycle("Preview type", ShapeType.class, c.previewType, v -> {
            c.previewType = v;
            c.weatherEnabled = false; // make sure the chosen preview actually shows
        });

        // Rebuilding re-binds every slider below to the newly chosen type's parameters.
        enumCycle("Edit type", ShapeType.class, editType, v -> { editType = v; rebuildWidgets(); });
        // Cycles sub-pages 0 to 2 and rebuilds so only that sub-page's sliders are laid out.
        add(CycleButton.builder((Integer v) ->
                        Component.literal(v == 0 ? "Shape" : v == 1 ? "Colour & voxels" : "Edges"), shapePage)
                .withValues(0, 1, 2)
                .create(0, 0, COL_W, WIDGET_H, Component.literal("Edit"),
                        (btn, v) -> { shapePage = v; rebuildWidgets(); }));
        // If the per-type array is missing or shorter than 7 entries, it is replaced with seven
        // true values before writing, so the ordinal index lands in an allocated slot.
        toggle("Enabled", c.typeOn(editType), v -> {
            if (c.typeEnabled == null || c.typeEnabled.length < 7) {
                c.typeEnabled = new boolean[] {true, true, true, true, true, true, true};
            }
            c.typeEnabled[editType.ordinal()] = v;
        });

        // The slider setters below capture p and write into the object normalShape returns.
        DynamicCloudsConfig.ShapeParams p = c.normalShape(editType);
        if (shapePage == 0) {
            slider("Base altitude", 96f, 1024f, 1f, p.base, v -> p.base = v, VanillaConfigScreen::intFmt);
            slider("Footprint / width", 16f, 320f, 1f, p.footprint, v -> p.footprint = v, VanillaConfigScreen::intFmt);
            // The range dips below zero to -0.6, so the trim formatter can display negative
            // values.
            slider("Coverage", -0.6f, 1f, 0.01f, p.coverage, v -> p.coverage = v, VanillaConfigScreen::trim);
            slider("Thickness", 1f, 200f, 1f, p.thickness, v -> p.thickness = v, VanillaConfigScreen::intFmt);
            slider("Plumpness", 0.3f, 40f, 0.1f, p.plumpness, v -> p.plumpness = v, VanillaConfigScreen::trim);
            slider("Top bumpiness", 0f, 16f, 0.5f, p.detail, v -> p.detail = v, VanillaConfigScreen::trim);
            slider("Bottom raggedness", 0f, 10f, 0.5f, p.baseRagged, v -> p.baseRagged = v, VanillaConfigScreen::trim);
            slider("Stretch (wisps)", 1f, 10f, 0.1f, p.stretch, v -> p.stretch = v, VanillaConfigScreen::trim);
            slider("Brightness", 0.1f, 1.2f, 0.05f, p.brightness, v -> p.brightness = v, VanillaConfigScreen::trim);
            slider("Vertical gradient", 0f, 1f, 0.05f, p.gradient, v -> p.gradient = v, VanillaConfigScreen::trim);
        } else if (shapePage == 1) {
            // The realistic-look parameters are fetched only on the sub-pages that edit them.
            DynamicCloudsConfig.ShapeParams r = c.realisticShape(editType);
            // Single base colour per look.
            slider("Red - normal", 0f, 255f, 1f, p.red, v -> p.red = Math.round(v), VanillaConfigScreen::intFmt);
            slider("Green - normal", 0f, 255f, 1f, p.green, v -> p.green = Math.round(v), VanillaConfigScreen::intFmt);
            slider("Blue - normal", 0f, 255f, 1f, p.blue, v -> p.blue = Math.round(v), VanillaConfigScreen::intFmt);
            slider("Opacity - normal", 0f, 255f, 1f, p.opacity, v -> p.opacity = Math.round(v), VanillaConfigScreen::intFmt);
            slider("Red - realistic", 0f, 255f, 1f, r.red, v -> r.red = Math.round(v), VanillaConfigScreen::intFmt);
            slider("Green - realistic", 0f, 255f, 1f, r.green, v -> r.green = Math.round(v), VanillaConfigScreen::intFmt);
            slider("Blue - realistic", 0f, 255f, 1f, r.blue, v -> r.blue = Math.round(v), VanillaConfigScreen::intFmt);
            slider("Opacity - realistic", 0f, 255f, 1f, r.opacity, v -> r.opacity = Math.round(v), VanillaConfigScreen::intFmt);
            // Cirrus gets no voxel sliders, so its colour sub-page holds only the eight colour
            // sliders.
            if (editType != ShapeType.CIRRUS) {
                voxelSlider("Voxel size - normal", false);
                voxelSlider("Voxel size - realistic", true);
            }
        } else {
            // Edges page — each look has its own settings; not offered for cirrus.
            if (editType != ShapeType.CIRRUS) {
                DynamicCloudsConfig.ShapeParams r = c.realisticShape(editType);
                slider("Edge opacity - normal", 0f, 1f, 0.05f, p.edgeOpacity, v -> p.edgeOpacity = v, VanillaConfigScreen::trim);
                slider("Edge opacity - realistic", 0f, 1f, 0.05f, r.edgeOpacity, v -> r.edgeOpacity = v, VanillaConfigScreen::trim);
                slider("Edge depth - normal", 0.05f, 1f, 0.05f, p.edgeFadeDepth, v -> p.edgeFadeDepth = v, VanillaConfigScreen::pct);
                slider("Edge depth - realistic", 0.05f, 1f, 0.05f, r.edgeFadeDepth, v -> r.edgeFadeDepth = v, VanillaConfigScreen::pct);
                slider("Jaggedness - normal", 0f, 0.5f, 0.05f, p.jagged, v -> p.jagged = v, VanillaConfigScreen::trim);
                slider("Jaggedness - realistic", 0f, 0.5f, 0.05f, r.jagged, v -> r.jagged = v, VanillaConfigScreen::trim);
            }
        }
    }

    // ----------------------------------------------------------- layout + add

    /** Place a widget in the next grid slot (two columns, filling downward). */
    private <T extends AbstractWidget> T add(T w) {
        // Even slots go to the left column and odd slots to the right: slot 5 is column 1, row 2,
        // so x = contentX+158 and y = 52+44 = 96.
        w.setX(contentX + (slot % 2) * (COL_W + COL_GAP));
        w.setY(rowY0 + (slot / 2) * ROW_H);
        // Forces every grid widget to column width, whatever width it was built with.
        w.setWidth(COL_W);
        slot++;
        // The widget is returned so callers such as buildGeneral can change its active flag
        // afterwards.
        return addRenderableWidget(w);
    }

    private AbstractWidget toggle(String label, boolean initial, Consumer<Boolean> set) {
        // Built at 0,0 because add() sets the real position immediately afterwards.
        return add(CycleButton.onOffBuilder(initial)
                .create(0, 0, COL_W, WIDGET_H, Component.literal(label),
                        (btn, v) -> set.accept(v)));
    }

    private <E extends Enum<E>> void enumCycle(String label, Class<E> cls, E initial, Consumer<E> set) {
        // Values cycle in enum declaration order, and each label is the constant name passed
        // through pretty().
        add(CycleButton.builder((E v) -> Component.literal(pretty(v.name())), initial)
                .withValues(cls.getEnumConstants())
                .create(0, 0, COL_W, WIDGET_H, Component.literal(label),
                        (btn, v) -> set.accept(v)));
    }

    private void slider(String label, float min, float max, float step, float initial,
                        Consumer<Float> set, Function<Float, String> fmt) {
        add(new Slider(label, min, max, step, initial, set, fmt));
    }

    /** Voxel-cube size as a power-of-two slider (1 to 32), stored as the cube edge in blocks. */
    private void voxelSlider(String label, boolean realistic) {
        // The two voxel arrays are indexed by the edit type's ordinal.
        int idx = editType.ordinal();
        int[] arr = realistic ? c.realisticVoxelScale : c.normalVoxelScale;
        // The slider moves over exponents 0 to 5 and stores 1 << exponent: position 3 stores 8 and
        // is labelled "8x8x8". The initial position is log2 of the stored size.
        slider(label, 0f, 5f, 1f, log2(arr[idx]), v -> arr[idx] = 1 << Math.round(v),
                v -> { int s = 1 << Math.round(v); return s + "x" + s + "x" + s; });
    }

    private static int log2(int v) {
        // Floor of log2, clamped to 0..5: values of 1 or less give 0, 12 halves to 6, 3 and 1 for
        // a result of 3, and 64 stops at 5.
        int p = 0;
        for (v = Math.max(1, v); v > 1 && p < 5; v >>= 1, p++) {
        }
        return p;
    }

    private static String pretty(String enumName) {
        // Lowercases the name and turns underscores into spaces, then capitalises the first
        // letter, so SOME_VALUE becomes "Some value".
        String s = enumName.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String intFmt(float v) {
        return String.valueOf(Math.round(v));
    }

    private static String mult(float v) {
        return trim(v) + "x";
    }

    private static String pct(float v) {
        // Shows a fraction as a whole percentage: 0.35 gives "35%".
        return (Math.round(v * 100f)) + "%";
    }

    private static String trim(float v) {
        // Formats with two decimals using Locale.ROOT so the separator is always a dot; trailing
        // zeros and then a dangling dot are stripped, giving "0.5" for 0.50, "2" for 2.00 and "10"
        // for 10.00.
        String s = String.format(Locale.ROOT, "%.2f", v);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    // ----------------------------------------------------------------- slider

    private final class Slider extends AbstractSliderButton {
        private final String label;
        private final float min;
        private final float max;
        private final float step;
        private final Consumer<Float> set;
        private final Function<Float, String> fmt;

        Slider(String label, float min, float max, float step, float initial,
               Consumer<Float> set, Function<Float, String> fmt) {
            // The starting position is the clamped initial value normalised to 0..1: an altitude
            // offset of 0 in -128..640 starts at 128/768 ≈ 0.167.
            super(0, 0, COL_W, WIDGET_H, Component.empty(),
                    (Math.max(min, Math.min(max, initial)) - min) / (max - min));
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.set = set;
            this.fmt = fmt;
            // The base class starts with an empty message, so the label is built here once the
            // fields are set.
            updateMessage();
        }

        private float snapped() {
            // Converts the 0..1 position back into the range, then rounds to the nearest whole
            // step counted from min: Transition length at position 0.52 gives raw 10.88,
            // (10.88-1)/0.5 ≈ 19.76 rounds to 20, so the value is 11.
            float raw = (float) (min + value * (max - min));
            float s = min + Math.round((raw - min) / step) * step;
            // Clamping keeps a rounded step from landing outside the range.
            return Math.max(min, Math.min(max, s));
        }

        @Override
        protected void updateMessage() {
            // The label shows the snapped value, so the text matches exactly what applyValue
            // stores.
            setMessage(Component.literal(label + ": " + fmt.apply(snapped())));
        }

        @Override
        protected void applyValue() {
            // Writes the snapped value through the setter rather than the raw position, so stored
            // values stay on the step grid.
            set.accept(snapped());
        }
    }

    // ------------------------------------------------------------- lifecycle

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        // The title is drawn after the widgets, centred at y 12 with a shadow.
        ctx.text(font, title, (width - font.width(title)) / 2, 12, 0xFFFFFFFF, true);
    }

    @Override
    public void onClose() {
        // Saves before switching screens, so every change made on any page is written out when the
        // screen closes.
        c.save();
        minecraft.setScreenAndShow(parent);
    }
}
