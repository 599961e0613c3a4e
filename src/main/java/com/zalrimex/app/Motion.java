/*
 * Builds transition frames as pure functions of a normalized progress t. Each scene method clamps
 * t into its own sub-windows and shapes them with easing curves. It then writes alpha, scale and
 * vertical offset into Layers and interpolated rectangles and radii into Flyers. The returned
 * Scene is built fresh on every call. splashToHome and filmToPlayer also write straight into the
 * Node objects of the pages they receive, so those nodes keep the values of the last frame
 * computed. The duration constants are only numbers here; apart from stagger's use of
 * STAGGER_STEP, no method in this class reads them.
 */
package com.zalrimex.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Motion —— 纯时间函数的动效引擎。
 *
 * 惯例：ease(t) 的 t ∈ [0,1] 为归一化进度；产物为逻辑像素（Ui 逻辑坐标系）。
 * 只生产"场景"（过渡的关键帧）：各层的 alpha/缩放/位移与飞行元素的矩形。
 */
public final class Motion {

    private Motion() {}

    // ---------- 时间 ----------
    // 各动效时长（毫秒）。

    public static final int SPLASH_IN = 620, SPLASH_HOLD = 260, SPLASH_OUT = 280;
    public static final int HERO = 280, STAGGER_STEP = 35, STAGGER = 40;
    public static final int BAR = 180, SCREEN_IN = 220, SCREEN_OUT = 160;
    public static final int PRESS_DOWN = 90, PRESS_UP = 150, ARC = 240, SHIMMER = 900;

    // ---------- 曲线 ----------

    public static float clamp(float t) { return t < 0 ? 0 : (t > 1 ? 1 : t); }

    /** easeOutCubic：入场缓动。 */
    public static float easeOutCubic(float t) { t = clamp(t); return 1 - (1 - t) * (1 - t) * (1 - t); }
    /** easeInCubic：退场。 */
    public static float easeInCubic(float t) { t = clamp(t); return t * t * t; }
    /** easeInOutCubic：两端缓的过渡。 */
    public static float easeInOutCubic(float t) {
        t = clamp(t);
        // Piecewise cubic: below 0.5 it is 4t³ (t=0.25 gives 0.0625), above it mirrors (t=0.75
        // gives 1 − 0.5³/2 = 0.9375), and both halves meet at 0.5.
        return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
    }
    /** easeOutQuint：飞行元素的补间。 */
    public static float easeOutQuint(float t) { return 1 - (float) Math.pow(1 - clamp(t), 5); }
    /** overshoot：先越过终点再回稳。 */
    public static float overshoot(float t) {
        // With u = t − 1 the curve gives 0 at t=0 (1 − 2.24 + 1.24) and 1 at t=1, and it passes
        // above 1 in between: t=0.8 gives 1 − 0.01792 + 0.0496 ≈ 1.032.
        t = clamp(t); float u = t - 1; return 1 + 2.24f * u * u * u + 1.24f * u * u;
    }

    /**
     * t is not clamped here, so values outside [0,1] extrapolate past a or b.
     */
    public static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    // ---------- 场景产物 ----------

    /** 一组命名层与飞行元素在某时刻的铺设。 */
    public static final class Scene {
        public int bg = Ui.BG;
        public final List<Layer> layers = new ArrayList<>();
        public final List<Flyer> flyers = new ArrayList<>();

        public Layer layer(Ui.Page p) {
            Layer l = new Layer(p); layers.add(l); return l;
        }
        public Flyer fly(String key, Rect from, Rect to) {
            Flyer f = new Flyer(); f.asset = key; f.from = from; f.to = to;
            // The flyer starts at its from rect with radius equal to the radiusFrom default of 10;
            // scene methods then overwrite rect and radius for the actual frame.
            f.rect = from; f.radius = f.radiusFrom; flyers.add(f); return f;
        }
    }

    /** 参与场景的一页：整体缩放以 pivotY 为原点。 */
    public static final class Layer {
        public final Ui.Page page;
        public float ty, alpha = 1, scale = 1, pivotY = 422f;
        public Layer(Ui.Page p) { page = p; }
    }

    /** 飞行图片元素：矩形与圆角在 from/to 之间补间。 */
    public static final class Flyer {
        public String asset;
        public Rect from, to;
        public float radiusFrom = 10f, radiusTo = 0;
        // 当前帧（scene 写入）：
        public Rect rect;
        public float radius, alpha = 1;
    }

    public static final class Rect {
        public final float x, y, w, h;
        public Rect(float x, float y, float w, float h) { this.x = x; this.y = y; this.w = w; this.h = h; }

        /**
         * Each of x, y, w and h is interpolated independently and t is not clamped; t=0.5 between
         * (0,0,100,100) and (100,200,300,400) gives (50,100,200,250).
         */
        public static Rect lerp(Rect a, Rect b, float t) {
            return new Rect(Motion.lerp(a.x, b.x, t), Motion.lerp(a.y, b.y, t),
                    Motion.lerp(a.w, b.w, t), Motion.lerp(a.h, b.h, t));
        }
    }

    // ---------- splashToHome ----------
    // 三段分时钟：显现(alpha+膨胀+间距) → 尺规绘制 → 整体退场叠入 home。

    public static Scene splashToHome(Ui.Page splash, Ui.Page home, float t) {
        Scene s = new Scene();
        s.bg = Ui.BG;
        float grow = clamp(t / 0.45f);                  // 显现 0~0.45
        float rule = clamp((t - 0.18f) / 0.30f);        // 尺规 0.18~0.48
        float out = clamp((t - 0.62f) / 0.38f);         // 退场 0.62~1.0

        Layer sl = s.layer(splash);
        sl.alpha = 1 - easeInCubic(out);
        sl.scale = 1 + 0.06f * easeInCubic(out);
        // Splash nodes are chosen by their action string and animated in place; other nodes keep
        // whatever values they already had.
        for (Ui.Node n : splash.nodes) {
            if ("splash:mark".equals(n.action)) {
                n.alpha = easeOutCubic(grow);
                n.h = 40 + 20 * easeOutCubic(grow);      // 标记膨胀（仅改 h）
            } else if ("splash:lat".equals(n.action)) {
                // The label fades in over 0.12–0.52, while its spacing opens over the longer
                // window 0.12–0.62, so the spacing keeps widening after the label is fully opaque.
                n.alpha = easeOutCubic(clamp(((t - 0.12f) / 0.40f)));
                n.letterSpacing = 2f + 4f * easeOutCubic(clamp(((t - 0.12f) / 0.50f))); // 2→6 字距绽放
            } else if ("splash:line".equals(n.action)) {
                n.alpha = easeOutCubic(rule);
                n.w = 48 * easeOutCubic(rule);
                // Centring on x = 195, half the 390 logical width, keeps the growing line
                // symmetric; at its full width of 48 it spans 171 to 219.
                n.x = 195 - n.w / 2;                    // 几何：居于屏心
            }
        }
        Layer hl = s.layer(home);
        // Home fades in over the same window in which splash fades out, settling from scale 1.03
        // and 10 px low to scale 1 and no offset.
        hl.alpha = easeOutCubic(out);
        hl.scale = 1.03f - 0.03f * easeOutCubic(out);
        hl.ty = 10 * (1 - easeOutCubic(out));
        return s;
    }

    // ---------- pressToDetail（铺设 = f(progress)）----------

    public static Scene pressToDetail(Ui.Page home, Ui.Page detail, String posterKey,
                                      Rect from, Rect to, float t) {
        Scene s = new Scene();
        // The morph starts at t=0.10 and uses a quintic ease-out, so most of the motion happens
        // early; t=0.55 maps to 0.5 and gives 1 − 0.5⁵ ≈ 0.97.
        float morph = easeOutQuint(clamp((t - 0.10f) / 0.90f));
        float crossOut = easeInOutCubic(clamp(t / 0.55f));
        Layer hl = s.layer(home);
        hl.alpha = 1 - crossOut;
        hl.scale = 1 - 0.02f * crossOut;
        Layer dl = s.layer(detail);
        // Detail fades in over 0.35–1.0 while rising from 26 px below, overlapping home's fade-out
        // over 0–0.55.
        dl.alpha = easeOutCubic(clamp((t - 0.35f) / 0.65f));
        dl.ty = 26 * (1 - easeOutCubic(clamp((t - 0.35f) / 0.65f)));
        Flyer p = s.fly(posterKey, from, to);
        p.radiusFrom = 10f; p.radiusTo = 0;
        // The rect and radius written here replace the starting values that fly assigned.
        p.rect = Rect.lerp(from, to, morph);
        p.radius = lerp(p.radiusFrom, p.radiusTo, morph);
        p.alpha = 1;
        return s;
    }

    // ---------- filmToPlayer ----------
    // 黑底：影片页缩退淡出，封面飞至播放器位置，播放器控件在后半段显现。

    public static Scene filmToPlayer(Ui.Page film, Ui.Page player, String posterKey,
                                     Rect from, Rect to, float t) {
        Scene s = new Scene();
        s.bg = Ui.BLACK;
        // The film page is gone by t=0.5, the poster finishes moving at 0.7, and controls appear
        // only after 0.55.
        float zoom = easeInOutCubic(clamp(t / 0.7f));
        float fade = easeInCubic(clamp(t / 0.5f));
        float chrome = easeOutCubic(clamp((t - 0.55f) / 0.45f));   // 控件显现 0.55~1.0
        Layer fl = s.layer(film);
        fl.alpha = 1 - fade;
        fl.scale = 1 - 0.04f * fade;
        s.layer(player).alpha = 1;
        for (Ui.Node n : player.nodes) {
            // 控件类节点：ICON/TEXT_NODE/ARC，或 RECT 中的细条与播放切换
            boolean control = n.type == Ui.ICON || n.type == Ui.TEXT_NODE || n.type == Ui.ARC
                    || (n.type == Ui.RECT && (n.h <= 4 || "player:toggle".equals(n.action)));
            // Control nodes are invisible until t=0.55 and reach full alpha at t=1.
            if (control) {
                n.alpha = chrome;
            }
            if (n.type == Ui.IMAGE) {
                // Image nodes stay fully visible for the whole transition.
                n.alpha = 1;
            }
        }
        Flyer p = s.fly(posterKey, from, to);
        p.radiusFrom = 0; p.radiusTo = 0;
        p.rect = Rect.lerp(from, to, zoom);
        p.radius = 0;
        // The poster dims as the controls appear: at t=1, chrome is 1 and the poster's alpha
        // becomes 0.45.
        p.alpha = 1 - 0.55f * chrome;
        return s;
    }

    // ---------- barSwitch（底栏切页：旧页上移淡出，新页自下淡入）----------

    public static Scene barSwitch(Ui.Page from, Ui.Page to, int fromIdx, int toIdx, float t) {
        Scene s = new Scene();
        // The old page leaves over 0–0.6 while moving up 8 px, and the new page enters over
        // 0.15–1.0 while rising from 12 px below, so both are partly visible between 0.15 and 0.6.
        float out = easeInCubic(clamp(t / 0.60f));
        float in = easeOutCubic(clamp((t - 0.15f) / 0.85f));
        Layer fl = s.layer(from); fl.alpha = 1 - out; fl.ty = -8 * out;
        Layer tl = s.layer(to); tl.alpha = in; tl.ty = 12 * (1 - in);
        return s;
    }

    // ---------- 错峰入场 ----------
    /** 第 index 项按 STAGGER_STEP 毫秒错开；totalMs 为整段时长。 */
    public static float stagger(int index, int count, float t, int totalMs) {
        // With no items, the eased t is returned as is and index is not used.
        if (count <= 0) {
            return easeOutCubic(t);
        }
        // An item starts index × STAGGER_STEP ms into the run, as a fraction of totalMs, and lasts
        // for the remaining time, but never less than a quarter of the run. Example: index 2 and
        // totalMs 280 give a 70 ms delay, so the item starts at 0.25 and spans 0.75; t=0.625 then
        // maps to 0.5 and eases to 0.875.
        int delay = index * STAGGER_STEP;
        return easeOutCubic(clamp((t - (float) delay / Math.max(1, totalMs))
                / Math.max(0.25f, (float) (totalMs - delay) / totalMs)));
    }

    // ---------- 骨架 shimmer ----------
    public static float shimmer(float t) { return clamp(t) * 1.6f - 0.3f; } // 光痕由左缘外扫过右缘外

    /**
     * The same curve as easeOutCubic.
     */
    public static float arcEase(float t) { return easeOutCubic(t); }
}
