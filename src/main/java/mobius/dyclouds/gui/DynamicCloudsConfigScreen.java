/*
 * Builds the YACL settings screen for Dynamic Clouds. create reads the one shared config object
 * and wraps its fields in Option objects. Each option's getter and setter lambdas read and write
 * that object directly. The options are sorted into groups and two categories, then handed to YACL
 * with c::save as the save action. Helper builders at the bottom make the repeated sliders,
 * colour, opacity and voxel-size options, and one group per cloud type; they close over the same
 * config or its per-type shape parameter objects. A few setters and one listener tie options
 * together: choosing a weather mode or a preview type rewrites weatherEnabled, and Realistic mode
 * gates the Real Life weather toggle.
 */
package mobius.dyclouds.gui;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.Supplier;

import mobius.dyclouds.config.CloudQuality;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.ShapeType;
import mobius.dyclouds.config.WeatherMode;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Dynamic Clouds settings screen, built with YACL. Edits the config from {@link DynamicCloudsConfig#get()}
 * and saves it when the screen is saved.
 */
public final class DynamicCloudsConfigScreen {

    /**
     * Private constructor, so the class only offers static methods and is never instantiated.
     */
    private DynamicCloudsConfigScreen() {}

    /**
     * Builds a new screen on every call and passes parent to generateScreen, so leaving the
     * settings goes back to it. Options are built as local variables before the groups and
     * categories that hold them, because the Realistic listener and several groups refer to those
     * variables.
     */
    public static Screen create(Screen parent) {
        // Every binding below closes over this one instance. Getters read its live fields when the
        // screen shows them, and setters change that same object, which c::save persists. The
        // first argument of each binding is the default that YACL's reset restores.
        DynamicCloudsConfig c = DynamicCloudsConfig.get();

        // Master switch. The live value comes from c.enabled, and reset returns it to true.
        Option<Boolean> enabled = Option.<Boolean>createBuilder()
                .name(Component.literal("Enabled"))
                .description(OptionDescription.of(Component.literal(
                        "When on, Dynamic Clouds renders its own clouds and hides vanilla's. "
                        + "When off, vanilla clouds return with their normal settings.")))
                .binding(true, () -> c.enabled, v -> c.enabled = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // Integer slider from 16 to 4096 chunks in steps of 16, so values snap to multiples of 16
        // such as 512 or 2048. Reset goes to 1024.
        Option<Integer> distance = Option.<Integer>createBuilder()
                .name(Component.literal("Cloud distance (chunks)"))
                .description(OptionDescription.of(Component.literal(
                        "How far away clouds keep rendering, separate from the game's own cloud setting. "
                        + "Higher reaches further toward the horizon but draws much more sky; lower it if "
                        + "your frame rate drops.")))
                .binding(1024, () -> c.cloudDistanceChunks, v -> c.cloudDistanceChunks = v)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(16, 4096).step(16))
                .build();

        // Tick box for dynamicCloudDistance, on by default. It sits next to the distance slider in
        // the rendering group further down.
        Option<Boolean> dynamicDist = Option.<Boolean>createBuilder()
                .name(Component.literal("Dynamic cloud distance"))
                .description(OptionDescription.of(Component.literal(
                        "During rain and storms, where haze already hides the distance, clouds are quietly "
                        + "drawn less far to keep the frame rate up. The change is hidden by the weather, "
                        + "so the sky still looks full.")))
                .binding(true, () -> c.dynamicCloudDistance, v -> c.dynamicCloudDistance = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // The wind group is built inline. Speed runs 0 to 12 in 0.1 steps (121 positions) and
        // direction 0 to 360 in 5-degree steps (73 positions), both through floatStep. Unlike the
        // tick boxes here, their reset default is the value the field had when the screen opened,
        // not a fixed constant.
        OptionGroup wind = OptionGroup.createBuilder()
                .name(Component.literal("Wind"))
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Dynamic wind"))
                        .description(OptionDescription.of(Component.literal(
                                "Wind speed and direction evolve on their own - calm in good weather, strong "
                                + "and often-shifting in storms. Overrides the manual values below, and drives "
                                + "the wind sound and elytra turbulence.")))
                        .binding(true, () -> c.dynamicWind, v -> c.dynamicWind = v)
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Wind sound"))
                        .description(OptionDescription.of(Component.literal(
                                "A looping wind sound that swells with the wind - silent in a light breeze, "
                                + "loud in a storm or orcan. Turn off for silent wind.")))
                        .binding(true, () -> c.windSound, v -> c.windSound = v)
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .option(floatStep("Wind speed (blocks/s)", 0.0f, 12.0f, 0.1f,
                        () -> c.windSpeed, v -> c.windSpeed = v))
                .option(floatStep("Wind direction (deg)", 0.0f, 360.0f, 5.0f,
                        () -> c.windAngle, v -> c.windAngle = v))
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Elytra turbulence"))
                        .description(OptionDescription.of(Component.literal(
                                "Singleplayer only: the wind pushes and buffets you while gliding, along the "
                                + "current wind direction. Automatically disabled on servers.")))
                        .binding(true, () -> c.elytraWind, v -> c.elytraWind = v)
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .option(floatStep("Elytra turbulence strength", 0.0f, 3.0f, 0.1f,
                        () -> c.elytraWindStrength, v -> c.elytraWindStrength = v))
                .build();

        // Collapsed by default. Dusk tint is set as three separate 0 to 255 integer sliders
        // instead of a colour picker. Night brightness and tint strength use floatOpt's fixed 0.05
        // step, so 0 to 1 gives 21 positions.
        OptionGroup dayNight = OptionGroup.createBuilder()
                .name(Component.literal("Day / night & dusk"))
                .collapsed(true)
                .option(floatOpt("Night brightness", 0.0f, 1.0f, () -> c.nightBrightness, v -> c.nightBrightness = v))
                .option(intOpt("Dusk tint red", 0, 255, () -> c.duskRed, v -> c.duskRed = v))
                .option(intOpt("Dusk tint green", 0, 255, () -> c.duskGreen, v -> c.duskGreen = v))
                .option(intOpt("Dusk tint blue", 0, 255, () -> c.duskBlue, v -> c.duskBlue = v))
                .option(floatOpt("Dusk tint strength", 0.0f, 1.0f, () -> c.duskTintStrength, v -> c.duskTintStrength = v))
                .build();

        // Collapsed by default. Lightning frequency uses floatStep with 0.1 steps from 0 to 3. The
        // four brightness and opacity sliders use floatOpt's 0.05 step, and the two opacity
        // multipliers reach 2, so a storm layer can be drawn at twice its normal opacity.
        OptionGroup weather = OptionGroup.createBuilder()
                .name(Component.literal("Storms & lightning"))
                .collapsed(true)
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Lightning flashes & thunder"))
                        .description(OptionDescription.of(Component.literal(
                                "During storms the sky flashes with lightning and thunder rumbles. "
                                + "Turn off for a quiet storm.")))
                        .binding(true, () -> c.lightning, v -> c.lightning = v)
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .option(floatStep("Lightning frequency x", 0.0f, 3.0f, 0.1f,
                        () -> c.lightningRate, v -> c.lightningRate = v))
                .option(floatOpt("Rain brightness", 0.0f, 1.0f, () -> c.rainBrightness, v -> c.rainBrightness = v))
                .option(floatOpt("Rain opacity x", 0.0f, 2.0f, () -> c.rainOpacity, v -> c.rainOpacity = v))
                .option(floatOpt("Thunder brightness", 0.0f, 1.0f, () -> c.thunderBrightness, v -> c.thunderBrightness = v))
                .option(floatOpt("Thunder opacity x", 0.0f, 2.0f, () -> c.thunderOpacity, v -> c.thunderOpacity = v))
                .build();

        // Binds weatherEnabled, the same field that the weather-mode setter sets to true and the
        // preview-type setter sets to false. This tick box is the direct way to switch
        // weather-driven skies back on after a preview.
        Option<Boolean> weatherDriven = Option.<Boolean>createBuilder()
                .name(Component.literal("Weather-driven sky"))
                .description(OptionDescription.of(Component.literal(
                        "On: the clouds match the current weather. Off: the sky shows a single cloud type "
                        + "you choose, so you can look at one kind on its own.")))
                .binding(true, () -> c.weatherEnabled, v -> c.weatherEnabled = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // The setter stores the mode and also sets weatherEnabled to true. Choosing any mode, AUTO
        // included, therefore hands the sky back to weather control. The enum controller offers
        // the constants of WeatherMode.
        Option<WeatherMode> weatherMode = Option.<WeatherMode>createBuilder()
                .name(Component.literal("Weather mode"))
                .description(OptionDescription.of(Component.literal(
                        "Automatic follows the game's weather, drifting through sunny spells, rain and "
                        + "building storms on its own. Or choose one sky and it stays that way.")))
                .binding(WeatherMode.AUTO, () -> c.weatherMode, v -> { c.weatherMode = v; c.weatherEnabled = true; })
                .controller(opt -> EnumControllerBuilder.create(opt).enumClass(WeatherMode.class))
                .build();

        // Turning Realistic off also clears realLifeWeather, so Real Life weather is never left on
        // without Realistic mode. Turning it on leaves realLifeWeather as stored. Reset restores
        // false.
        Option<Boolean> realistic = Option.<Boolean>createBuilder()
                .name(Component.literal("Realistic mode"))
                .description(OptionDescription.of(Component.literal(
                        "Places every cloud type at its true real-world height and size, to scale (1 block = "
                        + "1 metre): low fluffy clouds, flat mid-level layers, high wispy cirrus and towering "
                        + "storm clouds. Takes over from the Cloud Shapes tab while it is on. Required for "
                        + "Real Life weather.")))
                .binding(false, () -> c.realisticMode, v -> { c.realisticMode = v; if (!v) c.realLifeWeather = false; })
                .controller(TickBoxControllerBuilder::create)
                .build();

        // available(false) makes the option appear but blocks any change, so scenicMode cannot be
        // edited from this screen. The binding still reads the field for display.
        Option<Boolean> scenicOpt = Option.<Boolean>createBuilder()
                .name(Component.literal("Scenic mode [BETA]"))
                .available(false)
                .description(OptionDescription.of(Component.literal(
                        "Composes the sky as a vista around you instead of a uniform fill: open sky overhead, "
                        + "scattered clouds in the middle distance, and on fair days massive white cloud "
                        + "stacks piled at the horizon. Rain and storms keep their cover overhead. The view "
                        + "quietly re-centres on you as you travel. Replaces dynamic weather's patchwork "
                        + "while it is on.")))
                .binding(false, () -> c.scenicMode, v -> c.scenicMode = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // Tick box for aboveCloudsClear, on by default. The ceiling slider right after it sets the
        // height where this clearing starts.
        Option<Boolean> aboveClear = Option.<Boolean>createBuilder()
                .name(Component.literal("Clear above the clouds"))
                .description(OptionDescription.of(Component.literal(
                        "Above the cloud deck you're above the weather: rain/snow stop and the sky and light "
                        + "go bright and sunny up there.")))
                .binding(true, () -> c.aboveCloudsClear, v -> c.aboveCloudsClear = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // 0 is the automatic setting. Fixed ceilings run up to 1088 in steps of 4, so values like
        // 320 or 324 are possible but 322 is not.
        Option<Float> ceiling = Option.<Float>createBuilder()
                .name(Component.literal("Cloud ceiling Y (0 = auto)"))
                .description(OptionDescription.of(Component.literal(
                        "The height above which it goes clear. 0 follows the tallest cloud of the current "
                        + "weather; set a fixed Y to pin the rain ceiling yourself.")))
                .binding(0f, () -> c.cloudCeilingY, v -> c.cloudCeilingY = v)
                .controller(opt -> FloatSliderControllerBuilder.create(opt).range(0f, 1088f).step(4f))
                .build();

        // The range goes below zero: -128 to 640 in 8-block steps. For example, -16 moves every
        // cloud type's base down by 16 blocks and 64 moves it up by 64.
        Option<Float> altitudeOffset = Option.<Float>createBuilder()
                .name(Component.literal("Cloud altitude offset"))
                .description(OptionDescription.of(Component.literal(
                        "Raises (or lowers) EVERY cloud type by this many blocks, keeping their distances "
                        + "from each other. Lift the whole sky above tall builds without re-tuning each "
                        + "type's base altitude.")))
                .binding(0f, () -> c.cloudAltitudeOffset, v -> c.cloudAltitudeOffset = v)
                .controller(opt -> FloatSliderControllerBuilder.create(opt).range(-128f, 640f).step(8f))
                .build();

        // Tick box for fogInClouds, on by default. fogDensity below sets how strong that fog is.
        Option<Boolean> fogInClouds = Option.<Boolean>createBuilder()
                .name(Component.literal("Fog inside clouds"))
                .description(OptionDescription.of(Component.literal(
                        "Thick fog closes in while you are inside a cloud - dark in a storm, bright and white "
                        + "in a fair-weather cloud.")))
                .binding(true, () -> c.fogInClouds, v -> c.fogInClouds = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // 0 to 1 in 0.05 steps, 21 positions. Reset restores 0.9.
        Option<Float> fogDensity = Option.<Float>createBuilder()
                .name(Component.literal("In-cloud fog density"))
                .description(OptionDescription.of(Component.literal(
                        "How thick the fog is when you are inside a cloud. Higher is closer to a complete "
                        + "whiteout.")))
                .binding(0.9f, () -> c.fogDensity, v -> c.fogDensity = v)
                .controller(opt -> FloatSliderControllerBuilder.create(opt).range(0f, 1f).step(0.05f))
                .build();

        // Tick box for weatherFog, on by default. weatherFogDensity below scales it.
        Option<Boolean> weatherFog = Option.<Boolean>createBuilder()
                .name(Component.literal("Weather haze fog"))
                .description(OptionDescription.of(Component.literal(
                        "Ambient haze below the deck in bad weather - light in rain, thick in a storm, "
                        + "near-whiteout in an orcan. Never shows underground.")))
                .binding(true, () -> c.weatherFog, v -> c.weatherFog = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // A multiplier from 0 to 3 in 0.1 steps. 1 is the reset value, 0 sits at the bottom of the
        // range, and 2 doubles the per-stage amount.
        Option<Float> weatherFogDensity = Option.<Float>createBuilder()
                .name(Component.literal("Haze density"))
                .description(OptionDescription.of(Component.literal(
                        "Multiplier on the per-stage weather haze (1 = default).")))
                .binding(1f, () -> c.weatherFogDensity, v -> c.weatherFogDensity = v)
                .controller(opt -> FloatSliderControllerBuilder.create(opt).range(0f, 3f).step(0.1f))
                .build();

        // Separate from the lightning tick box in the Storms group: that one binds c.lightning,
        // while this one binds c.lightningFlashes.
        Option<Boolean> lightningFlashes = Option.<Boolean>createBuilder()
                .name(Component.literal("Lightning flashes"))
                .description(OptionDescription.of(Component.literal(
                        "The brief screen-wide flash when lightning strikes in a storm. Never shows above "
                        + "the clouds or underground.")))
                .binding(true, () -> c.lightningFlashes, v -> c.lightningFlashes = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // Tick box for shaderSupport, on by default. It is placed in the rendering group.
        Option<Boolean> shaderSupport = Option.<Boolean>createBuilder()
                .name(Component.literal("Shader pack support"))
                .description(OptionDescription.of(Component.literal(
                        "With an Iris shader pack active, blends the clouds into the pack's lighting so its "
                        + "fog, glow and colour grading affect them too. When off, the clouds are hidden "
                        + "while a shader pack is running.")))
                .binding(true, () -> c.shaderSupport, v -> c.shaderSupport = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // Off by default, unlike most tick boxes in this screen.
        Option<Boolean> dynamicWeather = Option.<Boolean>createBuilder()
                .name(Component.literal("Dynamic weather"))
                .description(OptionDescription.of(Component.literal(
                        "Lets several kinds of weather share the sky at once - a rain mass in one direction, "
                        + "scattered clouds in another, high wisps above - drifting with the wind, instead "
                        + "of one uniform sky everywhere. Rain and storms still cover fully, so rain never "
                        + "falls from a clear patch.")))
                .binding(false, () -> c.dynamicWeather, v -> c.dynamicWeather = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // On by default. transitionSeconds below sets how long the fade lasts.
        Option<Boolean> smoothTransitions = Option.<Boolean>createBuilder()
                .name(Component.literal("Smooth weather transitions"))
                .description(OptionDescription.of(Component.literal(
                        "When the weather changes, the old clouds fade out while the new ones grow in, "
                        + "instead of switching over instantly.")))
                .binding(true, () -> c.smoothTransitions, v -> c.smoothTransitions = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // 1 to 20 seconds in half-second steps, so the slider cannot set a zero-length fade. For
        // example, 2.5 is possible but 2.25 is not. Reset restores 5.
        Option<Float> transitionSeconds = Option.<Float>createBuilder()
                .name(Component.literal("Transition length (s)"))
                .description(OptionDescription.of(Component.literal(
                        "How many seconds a weather change takes to fade from the old sky to the new one.")))
                .binding(5f, () -> c.transitionSeconds, v -> c.transitionSeconds = v)
                .controller(opt -> FloatSliderControllerBuilder.create(opt).range(1f, 20f).step(0.5f))
                .build();

        // Built as its own variable so it can be placed as the first entry of shadowGroup, ahead
        // of the strength slider.
        Option<Boolean> cloudShadows = Option.<Boolean>createBuilder()
                .name(Component.literal("Cloud shadows"))
                .description(OptionDescription.of(Component.literal(
                        "Clouds cast soft, moving shadows on the ground below them. Turned off "
                        + "automatically in Real Life weather.")))
                .binding(true, () -> c.cloudShadows, v -> c.cloudShadows = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // Pairs the shadow tick box with a 0 to 1 strength slider in 0.05 steps from floatOpt.
        // Nothing here greys the slider out when shadows are off.
        OptionGroup shadowGroup = OptionGroup.createBuilder()
                .name(Component.literal("Cloud shadows"))
                .option(cloudShadows)
                .option(floatOpt("Shadow strength", 0.0f, 1.0f,
                        () -> c.cloudShadowStrength, v -> c.cloudShadowStrength = v))
                .build();

        // Clearance runs 0 to 16 in whole blocks, and maximum push runs 4 to 48 in steps of 2. The
        // climb-angle slider runs 10 to 85 in 5-degree steps, reset 40. The climb-angle and
        // release options stay editable whether or not stuckClouds is on.
        OptionGroup terrainGroup = OptionGroup.createBuilder()
                .name(Component.literal("Terrain interaction"))
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Flow over/around terrain"))
                        .description(OptionDescription.of(Component.literal(
                                "Near, low clouds push out of hills and mountains along the shortest path "
                                + "- up over flat ground, sideways around steep slopes, moving as little "
                                + "as possible - instead of clipping through. Closest clouds only.")))
                        .binding(true, () -> c.terrainInteraction, v -> c.terrainInteraction = v)
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .option(floatOpt("Push strength", 0.0f, 2.0f,
                        () -> c.terrainStrength, v -> c.terrainStrength = v))
                .option(floatStep("Surface clearance (blocks)", 0.0f, 16.0f, 1f,
                        () -> c.terrainMargin, v -> c.terrainMargin = v))
                .option(floatStep("Max push (blocks)", 4.0f, 48.0f, 2f,
                        () -> c.terrainMaxPush, v -> c.terrainMaxPush = v))
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Clouds can get stuck"))
                        .description(OptionDescription.of(Component.literal(
                                "Off (default): clouds float over and around all terrain like before. "
                                + "On: a cloud that drifts into a mountain face too steep to cross STOPS "
                                + "and piles against it, until the wind turns and frees it - or the timed "
                                + "release below. Uses the two settings under it.")))
                        .binding(false, () -> c.stuckClouds, v -> c.stuckClouds = v)
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .option(Option.<Float>createBuilder()
                        .name(Component.literal("Max climb angle (deg)"))
                        .description(OptionDescription.of(Component.literal(
                                "Only used when 'Clouds can get stuck' is on. The steepest slope a cloud "
                                + "will climb to cross a mountain. If the way up ahead is steeper than "
                                + "this, the cloud stops and piles against the mountainside instead of "
                                + "going over.")))
                        .binding(40f, () -> c.terrainMaxLiftAngle, v -> c.terrainMaxLiftAngle = v)
                        .controller(opt -> FloatSliderControllerBuilder.create(opt).range(10f, 85f).step(5f))
                        .build())
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Release stuck clouds"))
                        .description(OptionDescription.of(Component.literal(
                                "After a random 2-10 minutes stuck at a mountain, a cloud gives up waiting: "
                                + "it floats over the top after all (if the way clears at up to 70 degrees) "
                                + "or slowly evaporates in place.")))
                        .binding(true, () -> c.releaseStuckClouds, v -> c.releaseStuckClouds = v)
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .build();

        // Availability is taken once from c.realisticMode at build time. With Realistic off in the
        // stored config, the toggle opens greyed out. The listener below keeps it in step after
        // that.
        Option<Boolean> realLifeToggle = Option.<Boolean>createBuilder()
                .name(Component.literal("Real Life weather ").append(
                        Component.literal("BETA").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)))
                .description(OptionDescription.of(Component.literal(
                        "Shows the real sky at the place you pick on the map - the actual cloud shapes "
                        + "from live satellite images, and the current real weather there. As you travel, "
                        + "the view keeps up with you and new real clouds come into range. Needs Realistic "
                        + "mode and an internet connection.")))
                .binding(false, () -> c.realLifeWeather, v -> c.realLifeWeather = v)
                .controller(TickBoxControllerBuilder::create)
                .available(c.realisticMode)
                .build();
        // Receives the Realistic option's new value as val. The toggle therefore follows the value
        // being edited on screen rather than only the stored c.realisticMode.
        realistic.addListener((opt, val) -> {
            // Greys the Real Life toggle out whenever Realistic is unticked, and enables it again
            // when ticked.
            realLifeToggle.setAvailable(val);
            // When Realistic goes off, the toggle's pending value becomes false. When it comes
            // back on, the pending value is taken from the stored c.realLifeWeather instead of
            // staying false. For example, with realLifeWeather stored as true: untick Realistic
            // and the toggle shows false; tick it again and the toggle shows true.
            realLifeToggle.requestSet(val && c.realLifeWeather);
        });
        // Puts the map button before the toggle so a region can be picked before the feature is
        // turned on. The button opens WeatherMapScreen with the current YACL screen as its parent,
        // so closing the map returns to these settings.
        OptionGroup realLifeGroup = OptionGroup.createBuilder()
                .name(Component.literal("Real Life weather  ").append(
                        Component.literal("[ BETA ]").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)))
                .description(OptionDescription.of(Component.literal(
                        "Mirror the real sky at any place on Earth: the exact cloud shapes from live "
                        + "satellite imagery, plus the current real weather there. Pick a region on the "
                        + "map, then turn it on. Needs Realistic mode and an internet connection, and "
                        + "falls back to the normal weather when offline.\n\nThis feature is still in "
                        + "beta - expect rough edges.")))
                .option(ButtonOption.createBuilder()
                        .name(Component.literal("Open weather map..."))
                        .text(Component.literal("Pick region"))
                        .action((screen, opt) -> Minecraft.getInstance()
                                .setScreenAndShow(new WeatherMapScreen(screen)))
                        .build())
                .option(realLifeToggle)
                .build();

        // 0 to 0.3 in 0.025 steps gives 13 positions, 0, 0.025, and so on up to 0.3. Reset
        // restores 0.10.
        Option<Float> evolution = Option.<Float>createBuilder()
                .name(Component.literal("Cloud evolution speed"))
                .description(OptionDescription.of(Component.literal(
                        "Clouds slowly change shape while they drift: voxels dissolve on one flank and "
                        + "appear on the other, the cirrus sheet expands and contracts. 0 = frozen shapes "
                        + "(the classic look); 0.30 is the maximum - above that it reads as replacement, "
                        + "not morphing. Chunks refresh a few per frame on a rolling budget - no lag.")))
                .binding(0.10f, () -> c.cloudEvolutionSpeed, v -> c.cloudEvolutionSpeed = v)
                .controller(opt -> FloatSliderControllerBuilder.create(opt).range(0f, 0.3f).step(0.025f))
                .build();

        // Collects options built above. The order of the option calls is the order they appear in
        // on screen.
        OptionGroup skyGroup = OptionGroup.createBuilder()
                .name(Component.literal("Weather & sky"))
                .option(weatherDriven)
                .option(weatherMode)
                .option(dynamicWeather)
                .option(smoothTransitions)
                .option(transitionSeconds)
                .option(evolution)
                .option(aboveClear)
                .option(ceiling)
                .build();

        // Off by default. It is placed last in the rendering group.
        Option<Boolean> vulkanCompat = Option.<Boolean>createBuilder()
                .name(Component.literal("Vulkan compatibility draw"))
                .description(OptionDescription.of(Component.literal(
                        "For older Intel Macs. Only turn this on if the only clouds you can see are the "
                        + "flat ones high up, with none of the solid ones showing at all - those "
                        + "graphics drivers can't handle the fast cloud draw and quietly skip it. This "
                        + "draws the clouds a slower but universally supported way.\n\nLeave it off "
                        + "otherwise: it costs frames, and if your clouds already look right you don't "
                        + "need it.")))
                .binding(false, () -> c.vulkanCompatDraw, v -> c.vulkanCompatDraw = v)
                .controller(TickBoxControllerBuilder::create)
                .build();

        // Enum picker over CloudQuality, reset to MAXIMUM. It sits first in the rendering group,
        // above the distance slider.
        Option<CloudQuality> quality = Option.<CloudQuality>createBuilder()
                .name(Component.literal("Cloud quality"))
                .description(OptionDescription.of(Component.literal(
                        "One dial for performance. Lower settings draw the clouds less far and build "
                        + "them out of bigger blocks, which is what actually costs frames - LOW can be "
                        + "many times cheaper than MAXIMUM.\n\nIt doesn't overwrite your settings: your "
                        + "cloud distance and voxel sizes below stay as you set them and act as the "
                        + "ceiling, so turning the quality back up gives your own values straight back. "
                        + "Drop this first if the clouds cost you frames.")))
                .binding(CloudQuality.MAXIMUM, () -> c.quality, v -> c.quality = v)
                .controller(opt -> EnumControllerBuilder.create(opt).enumClass(CloudQuality.class))
                .build();

        // Gathers the performance-related options built earlier. Distance and dynamic distance
        // come right after quality.
        OptionGroup renderGroup = OptionGroup.createBuilder()
                .name(Component.literal("Rendering & distance"))
                .option(quality)
                .option(distance)
                .option(dynamicDist)
                .option(altitudeOffset)
                .option(shaderSupport)
                .option(vulkanCompat)
                .build();

        // Groups the two fog toggles, each followed by its own density slider, then the
        // screen-flash toggle.
        OptionGroup fogGroup = OptionGroup.createBuilder()
                .name(Component.literal("Fog & storm effects"))
                .option(fogInClouds)
                .option(fogDensity)
                .option(weatherFog)
                .option(weatherFogDensity)
                .option(lightningFlashes)
                .build();

        // The General tab lists its three loose options first, then the groups in this order.
        // realistic comes before realLifeGroup, so the option that gates the Real Life toggle
        // appears above it. dayNight and weather are collapsed by default.
        ConfigCategory general = ConfigCategory.createBuilder()
                .name(Component.literal("General"))
                .option(enabled)
                .option(realistic)
                .option(scenicOpt)
                .group(realLifeGroup)
                .group(skyGroup)
                .group(renderGroup)
                .group(fogGroup)
                .group(shadowGroup)
                .group(terrainGroup)
                .group(wind)
                .group(weather)
                .group(dayNight)
                .build();

        // The setter stores the chosen type and also sets weatherEnabled to false. Choosing any
        // preview type therefore switches the sky out of weather-driven mode. Reset restores
        // CUMULUS.
        Option<ShapeType> preview = Option.<ShapeType>createBuilder()
                .name(Component.literal("Preview type"))
                .description(OptionDescription.of(Component.literal(
                        "Fills the whole sky with a single cloud type so you can see it on its own. "
                        + "Choosing one turns off the weather-driven sky; turn that back on in the "
                        + "General tab to return to normal weather.")))
                .binding(ShapeType.CUMULUS, () -> c.previewType, v -> { c.previewType = v; c.weatherEnabled = false; })
                .controller(opt -> EnumControllerBuilder.create(opt).enumClass(ShapeType.class))
                .build();

        // Seven groups, one per ShapeType passed in. Cumulus passes collapsed as false so it opens
        // expanded, and the other six open collapsed. Each call passes that type's normal-mode
        // params object as p; the realistic params are fetched inside shapeGroup through
        // c.realisticShape(t).
        ConfigCategory shapes = ConfigCategory.createBuilder()
                .name(Component.literal("Cloud Shapes"))
                .option(preview)
                .group(shapeGroup("Cumulus", c.cumulus, false, c, ShapeType.CUMULUS))
                .group(shapeGroup("Stratocumulus", c.stratocumulus, true, c, ShapeType.STRATOCUMULUS))
                .group(shapeGroup("Stratus", c.stratus, true, c, ShapeType.STRATUS))
                .group(shapeGroup("Altocumulus", c.altocumulus, true, c, ShapeType.ALTOCUMULUS))
                .group(shapeGroup("Nimbostratus", c.nimbostratus, true, c, ShapeType.NIMBOSTRATUS))
                .group(shapeGroup("Cirrus", c.cirrus, true, c, ShapeType.CIRRUS))
                .group(shapeGroup("Cumulonimbus", c.cumulonimbus, true, c, ShapeType.CUMULONIMBUS))
                .build();

        // Two categories, General then Cloud Shapes, become the tabs. The save action is c::save,
        // which persists the config object that all the setters above write into.
        return YetAnotherConfigLib.createBuilder()
                .title(Component.literal("Dynamic Clouds"))
                .category(general)
                .category(shapes)
                .save(c::save)
                .build()
                .generateScreen(parent);
    }

    /**
     * Shape group for one cloud type: the on/off toggle, the shape sliders, colour and opacity for both
     * modes, and (except for cirrus) voxel size and edge settings.
     */
    private static OptionGroup shapeGroup(String name, DynamicCloudsConfig.ShapeParams p, boolean collapsed,
                                          DynamicCloudsConfig c,
                                          ShapeType t) {
        // p holds the normal-mode values, and c.realisticShape(t) supplies the realistic colour
        // and opacity. The shape sliders all use floatStep with their own steps. For example,
        // coverage runs from -0.6 to 1 in 0.01 steps (161 positions), and plumpness runs 0.3 to 40
        // in 0.1 steps. The Enabled getter goes through c.typeOn(t) rather than the array
        // directly.
        OptionGroup.Builder b = OptionGroup.createBuilder()
                .name(Component.literal(name))
                .collapsed(collapsed)
                .option(Option.<Boolean>createBuilder()
                        .name(Component.literal("Enabled"))
                        .description(OptionDescription.of(Component.literal(
                                "Turn this cloud type off to remove it from every weather sky - no clouds "
                                + "of this kind, no shadows from them. The preview still shows it, so you "
                                + "can keep tuning it while it's off.")))
                        .binding(true, () -> c.typeOn(t), v -> {
                            // If the flag array is missing or shorter than seven, it is replaced
                            // by seven true values before indexing. This stops a missing or short
                            // array from throwing on t.ordinal(). Seven matches the seven types
                            // that get groups in create. A replacement drops any flags the old
                            // array held.
                            if (c.typeEnabled == null || c.typeEnabled.length < 7)
                                c.typeEnabled = new boolean[]{true, true, true, true, true, true, true};
                            // Indexed by enum ordinal, so array positions follow the declaration
                            // order of ShapeType.
                            c.typeEnabled[t.ordinal()] = v;
                        })
                        .controller(TickBoxControllerBuilder::create)
                        .build())
                .option(floatStep("Base altitude (Y)", 96.0f, 1024.0f, 1.0f, () -> p.base, v -> p.base = v))
                .option(floatStep("Footprint / width", 16.0f, 320.0f, 1.0f, () -> p.footprint, v -> p.footprint = v))
                .option(floatStep("Coverage / separation", -0.6f, 1.0f, 0.01f, () -> p.coverage, v -> p.coverage = v))
                .option(floatStep("Thickness", 1.0f, 200.0f, 1.0f, () -> p.thickness, v -> p.thickness = v))
                .option(floatStep("Plumpness (flat<->domed)", 0.3f, 40.0f, 0.1f, () -> p.plumpness, v -> p.plumpness = v))
                .option(floatStep("Top bumpiness", 0.0f, 16.0f, 0.5f, () -> p.detail, v -> p.detail = v))
                .option(floatStep("Bottom raggedness", 0.0f, 10.0f, 0.5f, () -> p.baseRagged, v -> p.baseRagged = v))
                .option(floatStep("Stretch (wisps)", 1.0f, 10.0f, 0.1f, () -> p.stretch, v -> p.stretch = v))
                .option(floatStep("Brightness (storms dark)", 0.1f, 1.2f, 0.05f, () -> p.brightness, v -> p.brightness = v))
                .option(floatStep("Vertical gradient (0=flat)", 0.0f, 1.0f, 0.05f, () -> p.gradient, v -> p.gradient = v))
                .option(colorOpt("Colour - normal", p))
                .option(opacityOpt("Opacity - normal", p))
                .option(colorOpt("Colour - realistic", c.realisticShape(t)))
                .option(opacityOpt("Opacity - realistic", c.realisticShape(t)));
        // The builder is kept in b so these options can be added conditionally before build.
        if (t != ShapeType.CIRRUS) {
            // Voxel size has separate normal and realistic settings; cirrus gets no voxel or edge options.
            b.option(voxelOpt("Voxel size - normal", c, false, t));
            // The same helper is called with realistic true, so this slider reads and writes
            // realisticVoxelScale instead of normalVoxelScale.
            b.option(voxelOpt("Voxel size - realistic", c, true, t));
            // Edge opacity, how far in the edge fades, and jaggedness, each for both modes.
            b.option(floatStep("Edge opacity - normal", 0f, 1f, 0.05f,
                    () -> p.edgeOpacity, v -> p.edgeOpacity = v));
            // The realistic edge options call c.realisticShape(t) in both getter and setter on
            // every access rather than holding a reference.
            b.option(floatStep("Edge opacity - realistic", 0f, 1f, 0.05f,
                    () -> c.realisticShape(t).edgeOpacity, v -> c.realisticShape(t).edgeOpacity = v));
            // Edge depth starts at 0.05, not 0, so the slider cannot set a zero-depth fade. It
            // runs to 1 in 0.05 steps, 20 positions.
            b.option(floatStep("Edge depth % - normal", 0.05f, 1f, 0.05f,
                    () -> p.edgeFadeDepth, v -> p.edgeFadeDepth = v));
            b.option(floatStep("Edge depth % - realistic", 0.05f, 1f, 0.05f,
                    () -> c.realisticShape(t).edgeFadeDepth, v -> c.realisticShape(t).edgeFadeDepth = v));
            b.option(floatStep("Jaggedness - normal", 0f, 0.5f, 0.05f,
                    () -> p.jagged, v -> p.jagged = v));
            b.option(floatStep("Jaggedness - realistic", 0f, 0.5f, 0.05f,
                    () -> c.realisticShape(t).jagged, v -> c.realisticShape(t).jagged = v));
        }
        // Built only after the options for non-cirrus types may have been appended.
        return b.build();
    }

    /** Voxel-size slider: a power of 2, 1x1x1 (finest) .. 32x32x32 (chunkiest). */
    private static Option<Integer> voxelOpt(String name, DynamicCloudsConfig c,
                                            boolean realistic, ShapeType t) {
        // Ordinal of the type, captured once and used to index both voxel-scale arrays.
        int idx = t.ordinal();
        // The slider holds an exponent from 0 to 5, not the voxel size itself. The getter turns
        // the stored size into an exponent with log2, and the setter turns it back. Reset gives
        // exponent 1 (2×2×2) in realistic mode and 0 (1×1×1) in normal mode.
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(
                        "How finely this cloud type is built up close in " + (realistic ? "realistic" : "normal")
                        + " mode. Smaller looks smoother but costs more performance; larger is cheaper but blockier.")))
                .binding(realistic ? 1 : 0,
                        () -> log2(realistic ? c.realisticVoxelScale[idx] : c.normalVoxelScale[idx]),
                        v -> {
                            // Converts the exponent to a size, for example v = 3 gives 8 and the
                            // top value 5 gives 32. Stored sizes are therefore always powers of
                            // two from 1 to 32 once this setter runs.
                            int s = 1 << v;
                            // The realistic flag, fixed when the option is built, picks which
                            // array this writes into.
                            if (realistic) c.realisticVoxelScale[idx] = s;
                            else c.normalVoxelScale[idx] = s;
                        })
                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                        .range(0, 5).step(1)
                        .formatValue(value -> Component.literal((1 << value) + "\u00d7" + (1 << value) + "\u00d7" + (1 << value))))
                .build();
    }

    /**
     * Returns the floor of the base-2 logarithm, limited to 0 to 5 to fit the voxel slider. For
     * example, 8 gives 3, 12 gives 3 (12→6→3→1), and 64 gives 6, capped to 5.
     */
    private static int log2(int v) {
        int p = 0;
        // Treats zero or negative stored sizes as 1, so the loop ends at once and returns exponent
        // 0.
        v = Math.max(1, v);
        while (v > 1) { v >>= 1; p++; }
        // Keeps the result inside the slider range. A stored 64 displays as 32×32×32 rather than
        // going past the slider's end.
        return Math.min(5, p);
    }

    /**
     * Colour picker with alpha turned off. Opacity is handled by the separate opacityOpt, so
     * colour and opacity are stored in separate fields. Reset restores white.
     */
    private static Option<Color> colorOpt(String name, DynamicCloudsConfig.ShapeParams p) {
        return Option.<Color>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(
                        "This cloud type's colour. It's the daytime tint; the sky still shades it warm at "
                        + "dawn and dusk and cool at night on top of this.")))
                .binding(new Color(255, 255, 255),
                        () -> new Color(clamp8(p.red), clamp8(p.green), clamp8(p.blue)),
                        col -> { p.red = col.getRed(); p.green = col.getGreen(); p.blue = col.getBlue(); })
                .controller(opt -> ColorControllerBuilder.create(opt).allowAlpha(false))
                .build();
    }

    /**
     * Integer slider from 0 to 255 in steps of 1, bound straight to p.opacity. Reset restores 255,
     * fully opaque.
     */
    private static Option<Integer> opacityOpt(String name, DynamicCloudsConfig.ShapeParams p) {
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(
                        "How solid this cloud type is. 255 is fully opaque; lower lets the sky and the "
                        + "clouds behind show through.")))
                .binding(255, () -> p.opacity, v -> p.opacity = v)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(0, 255).step(1))
                .build();
    }

    /**
     * Limits a channel to 0 to 255 so java.awt.Color's integer constructor does not throw
     * IllegalArgumentException. For example, 300 gives 255 and -5 gives 0.
     */
    private static int clamp8(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /**
     * Slider without a description. The binding default is get.get(), evaluated once when the
     * option is built, so reset returns to the value the field had when the screen opened. For
     * example, with duskRed at 200 on opening, reset gives 200.
     */
    private static Option<Integer> intOpt(String name, int min, int max,
                                          Supplier<Integer> get, Consumer<Integer> set) {
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .binding(get.get(), get, set)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(min, max).step(1))
                .build();
    }

    /**
     * Same as intOpt but for floats with a fixed 0.05 step. For example, a 0 to 2 range gives 41
     * positions.
     */
    private static Option<Float> floatOpt(String name, float min, float max,
                                          Supplier<Float> get, Consumer<Float> set) {
        return Option.<Float>createBuilder()
                .name(Component.literal(name))
                .binding(get.get(), get, set)
                .controller(opt -> FloatSliderControllerBuilder.create(opt).range(min, max).step(0.05f))
                .build();
    }

    /**
     * Same as floatOpt but the caller supplies the step. This lets ranges use finer or coarser
     * steps, such as 0.01 for coverage or 5 degrees for wind direction.
     */
    private static Option<Float> floatStep(String name, float min, float max, float step,
                                           Supplier<Float> get, Consumer<Float> set) {
        return Option.<Float>createBuilder()
                .name(Component.literal(name))
                .binding(get.get(), get, set)
                .controller(opt -> FloatSliderControllerBuilder.create(opt).range(min, max).step(step))
                .build();
    }
}
