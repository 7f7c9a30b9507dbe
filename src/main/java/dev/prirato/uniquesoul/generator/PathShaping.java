/*
 * Reshapes a profile for an awakening path: shape sends CONDITION to condition when a recent
 * snapshot exists, sends SMALL_SANCTUARY to blur, and returns the profile unchanged for any other
 * path. Both helpers clone the arrays they change and build a new Profile, copying every other
 * component from now. condition strengthens traces that grew since the snapshot and pulls axis
 * shares toward where the axes grew. blur pulls the shares toward an even split.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.profile.Profile;

/**
 * Пересчёт профиля по пути пробуждения: для CONDITION — с упором на недавний прирост следов
 * и осей, для малого убежища — размытие долей осей.
 */
public final class PathShaping {
    public static final double RECENT_TRACE_WEIGHT = 2.0;
    public static final double RECENT_AXIS_MIX = 0.5;
    public static final double SMALL_SANCTUARY_BLUR = 0.25;

    private PathShaping() {
    }

    public static Profile shape(AwakeningPath path, Profile now, Profile recent) {
        return switch (path) {
            // Without a recent snapshot there is nothing to compare against, so CONDITION returns
            // the current profile as is.
            case CONDITION -> recent == null ? now : condition(now, recent);
            case SMALL_SANCTUARY -> blur(now, SMALL_SANCTUARY_BLUR);
            default -> now;
        };
    }

    static Profile condition(Profile now, Profile recent) {
        double[] traces = now.traces().clone();
        double totalTrace = 0;
        for (int i = 0; i < traces.length; i++) {
            // Only growth counts, so a trace that fell gets delta 0. Example: now 3 and recent 1
            // give delta 2 and a new trace of 3 + 2*2 = 7.
            double delta = Math.max(0, now.traces()[i] - recent.traces()[i]);
            traces[i] = now.traces()[i] + RECENT_TRACE_WEIGHT * delta;
            totalTrace += traces[i];
        }
        // Sized by Element.COUNT but filled up to traces.length, so the trace array must not be
        // longer than Element.COUNT.
        double[] elementShares = new double[Element.COUNT];
        // If every boosted trace is 0, totalTrace stays 0 and the loop never runs, so all element
        // shares stay 0 and nothing is divided by zero.
        for (int i = 0; i < traces.length && totalTrace > 0; i++) {
            elementShares[i] = traces[i] / totalTrace;
        }

        double[] delta = new double[Axis.COUNT];
        double deltaTotal = 0;
        for (int i = 0; i < delta.length; i++) {
            delta[i] = Math.max(0, now.rawAxes()[i] - recent.rawAxes()[i]);
            deltaTotal += delta[i];
        }
        // When no axis grew, deltaTotal is 0 and the current shares are kept.
        double[] shares = now.shares().clone();
        if (deltaTotal > 0) {
            for (int i = 0; i < shares.length; i++) {
                // Half the old share plus half this axis's part of the total growth. Example:
                // share 0.2 and growth 3 out of 6 give 0.5*0.2 + 0.5*0.5 = 0.35. If the old shares
                // sum to 1, the new ones do too.
                shares[i] = (1 - RECENT_AXIS_MIX) * shares[i] + RECENT_AXIS_MIX * (delta[i] / deltaTotal);
            }
        }
        return new Profile(shares, now.experience(), now.rawAxes(), now.polarities(), now.breadth(),
                traces, elementShares, now.alpha(), now.playHours(), now.topSources());
    }

    static Profile blur(Profile now, double amount) {
        double[] shares = now.shares().clone();
        for (int i = 0; i < shares.length; i++) {
            // Moves each share toward 1/n, and the sum is kept. Example: n = 4, amount 0.25 and
            // share 0.6 give 0.75*0.6 + 0.0625 = 0.5125.
            shares[i] = (1 - amount) * shares[i] + amount / shares.length;
        }
        return new Profile(shares, now.experience(), now.rawAxes(), now.polarities(), now.breadth(),
                now.traces(), now.elementShares(), now.alpha(), now.playHours(), now.topSources());
    }
}
