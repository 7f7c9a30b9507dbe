// Stand-in for the NeoForge hook in Minecraft's Projectile (not the real game): posts the projectile impact event.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

final class ProjectileHooks {
    private ProjectileHooks() {
    }

    /** ProjectileImpactEvent: true when the impact is cancelled. */
    static boolean impact(Projectile projectile, HitResult hit) {
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, hit)).isCanceled();
    }
}
