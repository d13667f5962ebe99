package mobius.dyclouds.gui;

import java.util.Locale;

import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.realweather.SatelliteClouds;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Picks the place whose real sky Real Life weather shows. A plain longitude/latitude map
 * (equirectangular, with grid lines) centred on the saved map centre at the saved zoom: dragging
 * pans, scrolling zooms, and a click inside the map picks the place, shown with the square of its
 * weather region. Done saves the config and goes back to the parent screen.
 */
public final class WeatherMapScreen extends Screen {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 256f;
    /** Mouse travel in pixels below which a press and release still counts as a click. */
    private static final double CLICK_SLOP = 3.0;
    /** Grid spacings in degrees, widest first. */
    private static final double[] GRID_STEPS = {30, 15, 10, 5, 2, 1, 0.5, 0.25, 0.1};

    private final Screen parent;
    private final DynamicCloudsConfig c = DynamicCloudsConfig.get();
    private int mapX;
    private int mapY;
    private int mapW;
    private int mapH;
    private boolean pressedInMap;
    private double dragged;

    public WeatherMapScreen(Screen parent) {
        super(Component.literal("Real Life weather - pick a region"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        mapX = 20;
        mapY = 28;
        // The margins are 20 px at the sides. The 92 px below the map hold the pick line, the help
        // line and the Done button.
        mapW = width - 40;
        mapH = height - 92;
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 75, height - 27, 150, 20).build());
    }

    /** Pixels per degree; at zoom 1 the map's width spans all 360 degrees of longitude. */
    private double scale() {
        // At a width of 360 px and zoom 1, a degree is 1 px. At zoom 256, a degree is 256 px.
        return mapW * c.realLifeMapZoom / 360.0;
    }

    private boolean inMap(double x, double y) {
        return x >= mapX && y >= mapY && x < mapX + mapW && y < mapY + mapH;
    }

    private double lonAt(double x) {
        return c.realLifeMapCenterLon + (x - (mapX + mapW / 2.0)) / scale();
    }

    private double latAt(double y) {
        // Screen y grows downward, so latitude is subtracted.
        return c.realLifeMapCenterLat - (y - (mapY + mapH / 2.0)) / scale();
    }

    private int xOf(double lon) {
        return (int) Math.round(mapX + mapW / 2.0 + (lon - c.realLifeMapCenterLon) * scale());
    }

    private int yOf(double lat) {
        return (int) Math.round(mapY + mapH / 2.0 - (lat - c.realLifeMapCenterLat) * scale());
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Widgets come first, so clicking Done never starts a pan.
        if (super.mouseClicked(x, y, button)) return true;
        // Only a left press inside the map starts a pan or a pick.
        if (button != 0 || !inMap(x, y)) return false;
        pressedInMap = true;
        dragged = 0;
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (!pressedInMap) return super.mouseDragged(x, y, button, dx, dy);
        // The map follows the mouse, so the centre moves against the drag.
        c.realLifeMapCenterLon = clamp(c.realLifeMapCenterLon - dx / scale(), -180, 180);
        c.realLifeMapCenterLat = clamp(c.realLifeMapCenterLat + dy / scale(), -90, 90);
        // Movement in x and y is summed. Three pixels or more in total turns the press into a pan
        // instead of a pick.
        dragged += Math.abs(dx) + Math.abs(dy);
        return true;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (!pressedInMap) return super.mouseReleased(x, y, button);
        pressedInMap = false;
        // A press and release without a drag picks the place under the mouse.
        if (dragged < CLICK_SLOP && inMap(x, y)) {
            c.realLifeLat = clamp(latAt(y), -90, 90);
            c.realLifeLon = clamp(lonAt(x), -180, 180);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (!inMap(x, y)) return false;
        // Each scroll notch multiplies or divides the zoom by 1.25, for example 1 → 1.25 → 1.5625,
        // within 1..256.
        c.realLifeMapZoom = (float) clamp(c.realLifeMapZoom * Math.pow(1.25, scrollY), MIN_ZOOM, MAX_ZOOM);
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        g.text(font, title, (width - font.width(title)) / 2, 10, 0xFFFFFFFF, true);
        g.fill(mapX, mapY, mapX + mapW, mapY + mapH, 0xFF101418);
        g.enableScissor(mapX, mapY, mapX + mapW, mapY + mapH);
        // The world itself, -180..180 by -90..90.
        g.fill(xOf(-180), yOf(90), xOf(180), yOf(-90), 0xFF1D3F63);

        // GRID_STEPS runs widest first, so the last step at least 48 px wide wins. If none reaches
        // 48 px, the spacing stays at 30°.
        double step = GRID_STEPS[0];
        for (double s : GRID_STEPS) {
            if (s * scale() >= 48) step = s;
        }
        int top = Math.max(mapY, yOf(90)), bottom = Math.min(mapY + mapH, yOf(-90));
        int left = Math.max(mapX, xOf(-180)), right = Math.min(mapX + mapW, xOf(180));
        // Lines start at the first multiple of step at or right of the left edge.
        for (double lon = Math.ceil(lonAt(mapX) / step) * step; lon <= lonAt(mapX + mapW); lon += step) {
            // Lines beyond the world's edges are skipped.
            if (Math.abs(lon) > 180) continue;
            int x = xOf(lon);
            // Repeatedly adding steps such as 0.1 rarely lands exactly on 0, hence the tolerance.
            // The zero line is drawn brighter.
            g.fill(x, top, x + 1, bottom, Math.abs(lon) < 1e-9 ? 0xFFB0C8E0 : 0xFF4A6A8A);
            g.text(font, fmt(lon), x + 2, bottom - font.lineHeight - 1, 0xFF8AA8C8, false);
        }
        // Latitude lines run from the bottom edge upward.
        for (double lat = Math.ceil(latAt(mapY + mapH) / step) * step; lat <= latAt(mapY); lat += step) {
            if (Math.abs(lat) > 90) continue;
            int y = yOf(lat);
            g.fill(left, y, right, y + 1, Math.abs(lat) < 1e-9 ? 0xFFB0C8E0 : 0xFF4A6A8A);
            g.text(font, fmt(lat), left + 2, y + 1, 0xFF8AA8C8, false);
        }

        // The pick, with the square of its weather region.
        double km = c.realLifeRegionKm();
        double[] box = SatelliteClouds.box(c.realLifeLat, c.realLifeLon, km); // south, west, north, east
        int px = xOf(c.realLifeLon), py = yOf(c.realLifeLat);
        int x0 = xOf(box[1]), x1 = xOf(box[3]);
        // North sits at the top, so y0 comes from box[2] and y1 from box[0].
        int y0 = yOf(box[2]), y1 = yOf(box[0]);
        // The +1 makes the far edges inclusive.
        g.fill(x0, y0, x1 + 1, y1 + 1, 0x40FFFF55);
        g.outline(x0, y0, x1 - x0 + 1, y1 - y0 + 1, 0xFFFFFF55);
        // A 9-pixel red cross marks the pick.
        g.fill(px - 4, py, px + 5, py + 1, 0xFFFF4040);
        g.fill(px, py - 4, px + 1, py + 5, 0xFFFF4040);
        g.disableScissor();
        g.outline(mapX - 1, mapY - 1, mapW + 2, mapH + 2, 0xFF808080);

        String pick = String.format(Locale.ROOT, "Lat %.4f, Lon %.4f - region %.0f km across", c.realLifeLat,
                c.realLifeLon, km);
        g.text(font, pick, (width - font.width(pick)) / 2, mapY + mapH + 8, 0xFFFFFF55, true);
        String help = String.format(Locale.ROOT, "Drag to pan, scroll to zoom (%.1fx), click to pick", c.realLifeMapZoom);
        g.text(font, help, (width - font.width(help)) / 2, mapY + mapH + 10 + font.lineHeight, 0xFFA0A0A0, false);
    }

    private static String fmt(double deg) {
        // Trailing zeros and then a bare dot are trimmed. For example, 30.00 gives "30°", 2.50
        // gives "2.5°" and 0.25 gives "0.25°".
        String s = String.format(Locale.ROOT, "%.2f", deg);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return (s.endsWith(".") ? s.substring(0, s.length() - 1) : s) + "\u00B0";
    }

    @Override
    public void onClose() {
        // The pick, the centre and the zoom went straight into the live config; keep them on disk.
        c.save();
        // Saving happens before leaving, so closing through Done and through Escape both keep the
        // pick.
        minecraft.setScreenAndShow(parent);
    }
}
