/*
 * Builds and runs a gravity parkour trial with six routes, each with its own gravity axis, a start
 * platform, three jump pads and a pylon node just past the last landing. build emits the arena
 * blocks through a callback, and repair and upgradePylons bring sites with an older layoutVersion
 * up to VERSION. During a run, begin imposes downward gravity and tick tracks jump progress in the
 * site's lamps and wave fields. interact at the lit pylon advances puzzle and switches gravity to
 * the next axis. Once puzzle reaches STEPS, the run tries to evolve the evolver's Usurper into
 * Gravity and teleports them to a free spot beside the altar.
 */
package com.symetec.crystalbound.challenge;

import com.symetec.crystalbound.network.PowerNetwork;
import com.symetec.crystalbound.power.GravityInfluence;
import com.symetec.crystalbound.power.GravityPhysics;
import com.symetec.crystalbound.power.Power;
import com.symetec.crystalbound.power.PowerService;
import com.symetec.crystalbound.power.PowerState;
import com.symetec.crystalbound.power.UsurperPower;
import com.bridaza.gravitychanger.util.RotationUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Has only static members; all run state lives in the ChallengeData.Site passed to each method.
 */
public final class GravityTrial {
    /**
     * VERSION is the layout version stored on sites, and STEPS pylon activations end the run.
     * LIMIT is the run length in ticks, compared with s.ticks and shown by objective as 180 s.
     * JUMPS is the number of pads after each start platform.
     */
    public static final int VERSION = 3, STEPS = 18, LIMIT = 3600, JUMPS = 3;
    /**
     * Gravity axis per route index; a route's pylon faces the opposite way, and puzzle cycles
     * through this table modulo 6, so pylons 1, 7 and 13 all use DOWN.
     */
    private static final Direction[] AXES = {Direction.DOWN, Direction.EAST, Direction.UP, Direction.WEST, Direction.NORTH, Direction.SOUTH};
    /**
     * Offsets (x, y, z) from the site origin to the centre of each route's start platform, indexed
     * like AXES.
     */
    private static final int[][] STARTS = {{8,5,2}, {11,5,-7}, {11,17,-7}, {-1,16,-7}, {-1,17,-1}, {8,17,3}};
    /**
     * Direction each route's pads advance in, three blocks per jump.
     */
    private static final Direction[] ROUTES = {Direction.NORTH,Direction.UP,Direction.WEST,Direction.SOUTH,Direction.EAST,Direction.DOWN};
    /**
     * Sideways direction per route: it widens the start platform and holds the lantern beside each
     * pad, and its opposite is the default approach side towards the pylon.
     */
    private static final Direction[] WIDTHS = {Direction.EAST,Direction.SOUTH,Direction.NORTH,Direction.UP,Direction.UP,Direction.EAST};

    /**
     * axis and route wrap any index into 0..5 with floorMod, negatives included: axis(-1) returns
     * SOUTH.
     */
    public static Direction axis(int i) { return AXES[Math.floorMod(i,6)]; }
    public static Direction route(int i) { return ROUTES[Math.floorMod(i,6)]; }
    /**
     * jump is clamped to 0..JUMPS, so 0 is the start platform centre and JUMPS the last landing.
     * Example: route 0, jump 2 is origin+(8,5,2) moved 6 north, origin+(8,5,-4).
     */
    public static BlockPos pad(BlockPos origin, int index, int jump) {
        int i=Math.floorMod(index,6); int[] p=STARTS[i]; int landing=Math.clamp(jump,0,JUMPS);
        BlockPos at=origin.offset(p[0],p[1],p[2]).relative(ROUTES[i], landing*3);
        // The last landing of route 3 sits one block higher.
        return i==3&&landing==JUMPS?at.above():at;
    }
    /**
     * Side from the last pad towards the pylon; routes 2 and 4 use fixed sides, and the others
     * step away from the lantern on the WIDTHS side.
     */
    private static Direction approachSide(int i) { return i==2?Direction.NORTH:(i==4?Direction.EAST:WIDTHS[i].getOpposite()); }
    /**
     * Routes 0, 2 and 3 put the pylon two blocks from the last pad, the rest one.
     */
    private static int approachDistance(int i) { return i==0||i==2||i==3?2:1; }
    /**
     * The pylon sits one block against gravity from the last pad, then approachDistance along
     * approachSide. Example route 0: last pad origin+(8,5,-7), up to (8,6,-7), two west to
     * (6,6,-7).
     */
    public static BlockPos node(BlockPos origin, int index) { int i=Math.floorMod(index,6); return pad(origin,i,JUMPS).relative(AXES[i].getOpposite()).relative(approachSide(i),approachDistance(i)); }
    /**
     * Lists the last pad, its lantern neighbour, then each block along approachSide up to
     * approachDistance; the LinkedHashSet drops duplicates but keeps this order.
     */
    public static List<BlockPos> landingSupports(BlockPos origin, int index) { int i=Math.floorMod(index,6); BlockPos last=pad(origin,i,JUMPS); LinkedHashSet<BlockPos> result=new LinkedHashSet<>(); result.add(last); result.add(last.relative(WIDTHS[i])); for(int step=1;step<=approachDistance(i);step++) result.add(last.relative(approachSide(i),step)); return List.copyOf(result); }
    /**
     * build puts walls at ±19, so this box spans interior blocks -18..18 horizontally and 28
     * blocks up from p.
     */
    public static AABB bounds(BlockPos p) { return new AABB(p.getX()-18,p.getY(),p.getZ()-18,p.getX()+19,p.getY()+28,p.getZ()+19); }
    /**
     * Returns the first of slots 0..2 holding a usable, unbound Usurper. It returns -1 for a
     * player already in a trial, with a borrowed slot or borrowed Usurper, frozen, suppressed or
     * without such a slot; tick and interact treat -1 as a lost source.
     */
    public static int sourceSlot(ServerPlayer p) { PowerState s=PowerService.state(p); if (s.inTrial()||s.borrowedSlot()>=0||UsurperPower.borrowed(p)!=null||UsurperPower.frozen(p)||s.suppressed()) return -1; for(int i=0;i<3;i++) if(s.owned(i)==Power.USURPER&&s.slotUsable(i)&&!s.slotBound(i)) return i; return -1; }
    /**
     * Blocks are emitted in order, and later writes to a position replace earlier ones when the
     * consumer applies them in sequence, so features overwrite the shell's air interior.
     */
    public static void build(BlockPos o, BiConsumer<BlockPos,BlockState> out) {
        // The shell spans x and z -19..19 and y -2..29, with walls at x or z ±19, floor y -2..-1,
        // ceiling y 28..29 and air inside. Face blocks where x+y+z is a multiple of 7 are
        // blackstone bricks. The four vertical edges and floor blocks whose |x| and |z| are
        // multiples of 8 are sea lanterns.
        for(int x=-19;x<=19;x++)for(int y=-2;y<=29;y++)for(int z=-19;z<=19;z++){boolean face=x==-19||x==19||z==-19||z==19||y<0||y>=28;BlockState s=face?((x+z+y)%7==0?Blocks.POLISHED_BLACKSTONE_BRICKS:Blocks.DEEPSLATE_TILES).defaultBlockState():Blocks.AIR.defaultBlockState();if(face&&(Math.abs(x)==19&&Math.abs(z)==19||y<0&&Math.abs(x)%8==0&&Math.abs(z)%8==0))s=Blocks.SEA_LANTERN.defaultBlockState();out.accept(o.offset(x,y,z),s);}
        // Cuts a doorway five wide and four tall through the north wall.
        for(int x=-2;x<=2;x++)for(int y=0;y<=3;y++) out.accept(o.offset(x,y,-19), Blocks.AIR.defaultBlockState());
        out.accept(o, ChallengeBlocks.ANCHORS.get(ChallengeKind.GRAVITY).defaultBlockState());
        // Staircase rising from the altar.
        for(int i=0;i<5;i++){
            // Each step is two blocks along x and one up: purpur, then a lantern beside it.
            out.accept(o.offset(i*2,i,4),Blocks.PURPUR_BLOCK.defaultBlockState());
            out.accept(o.offset(i*2+1,i,4),Blocks.SEA_LANTERN.defaultBlockState());
        }
        for(int i=0;i<6;i++){
            BlockPos start=pad(o,i,0);
            // The 3x3 start platform is centred on pad 0 along ROUTES and WIDTHS; route 4 leaves
            // out the corner one step along and one step against WIDTHS.
            for(int along=-1;along<=1;along++)for(int wide=-1;wide<=1;wide++)if(i!=4||along!=1||wide!=-1)out.accept(start.relative(ROUTES[i],along).relative(WIDTHS[i],wide),Blocks.PURPUR_BLOCK.defaultBlockState());
            // Each jump pad is purpur with a lantern on its WIDTHS side, and onPad accepts either
            // block.
            for(int jump=1;jump<=JUMPS;jump++){BlockPos p=pad(o,i,jump);out.accept(p,Blocks.PURPUR_BLOCK.defaultBlockState());out.accept(p.relative(WIDTHS[i]),Blocks.SEA_LANTERN.defaultBlockState());}
            // Extra supports leading from the last landing towards the pylon.
            for(BlockPos support:landingSupports(o,i)) if(!support.equals(pad(o,i,JUMPS))&&!support.equals(pad(o,i,JUMPS).relative(WIDTHS[i]))) out.accept(support,Blocks.PURPUR_BLOCK.defaultBlockState());
            // The node stores its route index and faces against that route's gravity, which
            // onLanding and upgradePylons both check.
            BlockPos p=node(o,i);out.accept(p,ChallengeBlocks.NODES.get(ChallengeKind.GRAVITY).defaultBlockState().setValue(ChallengeBlocks.INDEX,i).setValue(ChallengeBlocks.FACING,AXES[i].getOpposite()));if(i==2)out.accept(p.relative(Direction.UP),Blocks.SEA_LANTERN.defaultBlockState());}
        TrialOfferings.build(ChallengeKind.GRAVITY,o,out);
    }
    /**
     * Returns true only once the layout has reached VERSION.
     */
    public static boolean repair(net.minecraft.server.level.ServerLevel level, ChallengeData.Site s) {if(s.kind!=ChallengeKind.GRAVITY||s.layoutVersion>=VERSION)return false;
        // A version 2 site only needs pylon facing and supports, and not while a run is active.
        if(s.layoutVersion==2)return !s.active&&upgradePylons(level,s);
        // On an overlapping site an idle run is left alone, while an active run is still ended
        // below before returning false.
        boolean collision=ExistingTrialCollisionRecovery.needsRecovery(level,s);if(collision&&!s.active)return false;
        // radius is 22, and every chunk covering origin±22 on x and z must be loaded. Example:
        // origin x 100 needs chunk x 78>>4 = 4 through 122>>4 = 7.
        int radius=Math.max(19,22);for(int x=s.origin.getX()-radius>>4;x<=s.origin.getX()+radius>>4;x++)for(int z=s.origin.getZ()-radius>>4;z<=s.origin.getZ()+radius>>4;z++)if(!level.hasChunk(x,z))return false;
        if(s.active){// Find a free altar landing for every participant before ending the run.
            // Each chosen box joins reserved so later participants land elsewhere. If any
            // participant has no free spot, the repair returns before changing any state.
            var arrivals=new LinkedHashMap<ServerPlayer,Vec3>();var reserved=new ArrayList<AABB>();for(UUID id:s.participants){var p=level.getServer().getPlayerList().getPlayer(id);if(p==null||!p.isAlive()||p.isSpectator())continue;var target=safeLanding(p,s,level,reserved);if(target==null)return false;arrivals.put(p,target);reserved.add(RotationUtil.makeBoxFromDimensions(p.getDimensions(p.getPose()),Direction.DOWN,target));}
            // readyAt is saved before fail and restored after it, so whatever fail does to it is
            // undone; progress counters are then cleared.
            long recovery=s.readyAt;ChallengeService.fail(level,s,collision?"The older overlapping Spire needs administrator repair. Its location and your Usurper were preserved.":"The Inversion Spire now has a parkour route. Your Usurper was preserved; start again at the altar.");s.readyAt=recovery;s.idleTicks=0;s.lamps=s.wave=s.puzzle=s.ticks=0;
            // Gravity is reset to DOWN before the teleport, matching the DOWN box used in the
            // landing search; motion and fall distance are cleared and state is resynced.
            for(Map.Entry<ServerPlayer,Vec3> entry:arrivals.entrySet()){var p=entry.getKey();var target=entry.getValue();GravityPhysics.change(p,Direction.DOWN);ChallengeLocks.authoritativePosition(()->p.teleport(new TeleportTransition(level,target,Vec3.ZERO,p.getYRot(),p.getXRot(),TeleportTransition.DO_NOTHING)));p.setDeltaMovement(Vec3.ZERO);p.resetFallDistance();p.setNoGravity(false);p.syncVelocity=true;PowerNetwork.sync(p);PowerNetwork.syncGravity(p);ChallengeNetwork.sync(p);}}
        // An overlapping site is never rebuilt here. Otherwise GravityTerrain.repair must succeed
        // first, and build then writes only blocks whose state differs.
        if(collision)return false;if(GravityTerrain.repair(level,s)){build(s.origin,(p,state)->{if(!level.getBlockState(p).equals(state))level.setBlock(p,state,Block.UPDATE_CLIENTS);});s.layoutVersion=VERSION;s.lamps=s.wave=0;ChallengeData.get(level.getServer()).setDirty();return true;}return false;}
    /**
     * Runs every check in a first pass and every write in a second, so a failed check leaves the
     * site unchanged.
     */
    private static boolean upgradePylons(net.minecraft.server.level.ServerLevel level,ChallengeData.Site s){
        if(ExistingTrialCollisionRecovery.needsRecovery(level,s))return false;
        // Validate every pylon and support before changing any block.
        for(int i=0;i<6;i++){BlockPos p=node(s.origin,i);if(!level.hasChunkAt(p))return false;var s0=level.getBlockState(p);if(!s0.is(ChallengeBlocks.NODES.get(s.kind))||s0.getValue(ChallengeBlocks.INDEX)!=i)return false;var ns=s0.setValue(ChallengeBlocks.FACING,AXES[i].getOpposite());if(level.getPlayers(pl->ns.getCollisionShape(level,p).toAabbs().stream().anyMatch(b->b.move(p).intersects(pl.getBoundingBox()))).size()>0)return false;
            // Supports may only be air, purpur or sea lantern, and an air support overlapping a
            // player blocks the upgrade, since filling it would enclose them.
            for(BlockPos support:landingSupports(s.origin,i)){if(!level.hasChunkAt(support))return false;var hs=level.getBlockState(support);if(!(hs.isAir()||hs.is(Blocks.PURPUR_BLOCK)||hs.is(Blocks.SEA_LANTERN)))return false;if(hs.isAir()&&level.getPlayers(pl->pl.getBoundingBox().intersects(new AABB(support))).size()>0)return false;}}
        for(int i=0;i<6;i++){BlockPos p=node(s.origin,i);var old=level.getBlockState(p);var ns=old.setValue(ChallengeBlocks.FACING,AXES[i].getOpposite());if(!old.equals(ns))level.setBlock(p,ns,Block.UPDATE_CLIENTS);
            // Only air supports are filled; existing purpur and lanterns stay.
            for(BlockPos support:landingSupports(s.origin,i))if(level.getBlockState(support).isAir())level.setBlock(support,Blocks.PURPUR_BLOCK.defaultBlockState(),Block.UPDATE_CLIENTS);}
        s.layoutVersion=VERSION;ChallengeData.get(level.getServer()).setDirty();return true;}
    /**
     * Gravity is imposed for LIMIT+200 ticks, 200 past the run limit.
     */
    public static void begin(ServerPlayer p, ChallengeData.Site s) {s.evolver=p.getUUID();s.lamps=s.wave=s.ticks=s.puzzle=0;UsurperPower.disarm(p);GravityInfluence.impose(p,p.getUUID(),Direction.DOWN,LIMIT+200,true);mark(p.level(),s);ChallengeService.message(p,objective(s));}
    /**
     * Lights only the node for puzzle%6 and unlights the other five; positions that no longer hold
     * a node are skipped.
     */
    private static void mark(ServerLevel l,ChallengeData.Site s){for(int i=0;i<6;i++){BlockPos p=node(s.origin,i);BlockState st=l.getBlockState(p);if(st.is(ChallengeBlocks.NODES.get(s.kind)))l.setBlock(p,st.setValue(ChallengeBlocks.LIT,i==s.puzzle%6),2);}}
    public static void interact(ServerPlayer p,ChallengeData.Site s,int i){
        // Silently ignored unless the run is active, the caller is the evolver and their Usurper
        // slot is still usable.
        if(!s.active||!p.getUUID().equals(s.evolver)||sourceSlot(p)<0)return;
        // The checks run in order: right pylon, all JUMPS landings done, standing on its landing,
        // within 6 blocks of the node centre, then alignLanding. alignLanding moves the player, so
        // it only runs once the rest pass, and any failure just repeats the objective.
        if(i!=s.puzzle%6||s.wave!=JUMPS||!onLanding(p,s,i)||p.getBoundingBox().getCenter().distanceToSqr(Vec3.atCenterOf(node(s.origin,i)))>36||!alignLanding(p,s,i)){ChallengeService.message(p,objective(s));return;}
        // Pitch rises 0.025 per pylon, from 1.025 after the first to 1.45 after the eighteenth.
        s.puzzle++;s.lamps=s.wave=0;ChallengeData.get(p.level().getServer()).setDirty();p.level().playSound(null,p.blockPosition(),SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.BLOCKS,0.7f,1.0f+s.puzzle*0.025f);
        // Below STEPS, the next axis is imposed for max(1, LIMIT-ticks)+200 ticks: 2800 at tick
        // 1000. At STEPS, gravity influences expire before the altar search, and a blocked altar
        // fails the run.
        if(s.puzzle>=STEPS){cleanup(p.level(),s);var safe=safeLanding(p,s);if(safe==null){ChallengeService.fail(p.level(),s,"The altar landing is obstructed; your Usurper was preserved.");return;}
            // On a successful evolve, bonus items that do not fit in the inventory are dropped at
            // the player.
            if(ChallengeRelics.evolve(p,s,Power.USURPER,Power.GRAVITY)){s.finish(p.level().getServer().overworld().getGameTime());s.pending=0;ChallengeData.get(p.level().getServer()).setDirty();PowerService.applyAttributes(p);p.refreshDimensions();ChallengeLocks.authoritativePosition(()->p.teleportTo(safe.x,safe.y,safe.z));p.setDeltaMovement(Vec3.ZERO);p.resetFallDistance();p.setNoGravity(false);p.syncVelocity=true;PowerNetwork.sync(p);PowerNetwork.syncGravity(p);ChallengeNetwork.sync(p);for(ItemStack stack:ChallengeRelics.bonus(p.getRandom()))if(!p.getInventory().add(stack))p.drop(stack,false,Prediction.SERVER_ONLY);ChallengeService.message(p,"Usurper evolved into Extreme Gravity. The Vault can now award another Usurper.");}else ChallengeService.fail(p.level(),s,"Evolution could not claim unique ownership; your Usurper was preserved.");
        }else{GravityInfluence.impose(p,p.getUUID(),AXES[s.puzzle%6],Math.max(1,LIMIT-s.ticks)+200,true);mark(p.level(),s);ChallengeService.message(p,objective(s));}
    }
    /**
     * Landing search in the player's own level with nothing reserved.
     */
    private static Vec3 safeLanding(ServerPlayer p,ChallengeData.Site s){return safeLanding(p,s,p.level(),List.of());}
    /**
     * Tries eight spots three blocks from the altar, cardinals before diagonals, each centred in
     * its block at the origin's height, and returns the first that passes, or null.
     */
    private static Vec3 safeLanding(ServerPlayer p,ChallengeData.Site s,net.minecraft.server.level.ServerLevel level,List<AABB> reserved){
        // The player's box, inflated by one block, must lie in loaded chunks before any block is
        // read.
        for(var d:new int[][]{{3,0},{-3,0},{0,3},{0,-3},{3,3},{-3,3},{3,-3},{-3,-3}}){var pos=new Vec3(s.origin.getX()+d[0]+.5,s.origin.getY(),s.origin.getZ()+d[1]+.5);var box=RotationUtil.makeBoxFromDimensions(p.getDimensions(p.getPose()),Direction.DOWN,pos);var area=box.inflate(1);boolean loaded=true;for(var c:BlockPos.betweenClosed(BlockPos.containing(area.minX,area.minY,area.minZ),BlockPos.containing(area.maxX,area.maxY,area.maxZ)))if(!level.hasChunk(c.getX()>>4,c.getZ()>>4))loaded=false;
            // The box must fit the trial geometry, hit no blocks and miss every reserved box, and
            // the block below needs a sturdy top face.
            if(loaded&&TrialChains.geometry(s).contains(box)&&level.noCollision(p,box)&&!reserved.stream().anyMatch(box::intersects)){var below=BlockPos.containing(pos).below();if(level.getBlockState(below).isFaceSturdy(level,below,Direction.UP))return pos;}}
        return null;}
    /**
     * A missing evolver, a lost source slot or ticks reaching LIMIT ends the run.
     */
    public static void tick(ServerLevel level,ChallengeData.Site s,List<ServerPlayer> players){var p=players.stream().filter(v->v.getUUID().equals(s.evolver)).findFirst().orElse(null);if(p==null||sourceSlot(p)<0||s.ticks>=LIMIT){ChallengeService.fail(level,s,"The Inversion Spire reset. Usurper remains yours.");return;}
        // lamps is a jump phase: 0 means no current pad touched yet, 1 means grounded on it, and 2
        // means airborne after leaving it. Leaving the ground in phase 1 arms the next jump.
        int face=s.puzzle%6;if(!p.onGround()&&s.lamps==1){s.lamps=2;ChallengeData.get(level.getServer()).setDirty();}
        // An armed jump landing on pad wave+1 counts one landing. Landing on the current pad, or
        // on the landing once wave is JUMPS, only returns to phase 1. Standing on any other sturdy
        // surface after progress resets wave and lamps to 0, restarting the route; non-sturdy
        // ground changes nothing. Nodes are relit every 20 ticks.
        if(s.wave<JUMPS&&s.lamps==2&&onPad(p,s,face,s.wave+1)){s.wave++;s.lamps=1;ChallengeData.get(level.getServer()).setDirty();ChallengeService.message(p,objective(s));level.playSound(null,p.blockPosition(),SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.BLOCKS,.35f,1.2f+s.wave*.1f);}else if(p.onGround()&&(s.wave==JUMPS?onLanding(p,s,face):onPad(p,s,face,s.wave))){if(s.lamps!=1){s.lamps=1;ChallengeData.get(level.getServer()).setDirty();}}else if(p.onGround()&&hasSupport(p)&&(s.wave>0||s.lamps!=0)){s.lamps=s.wave=0;ChallengeData.get(level.getServer()).setDirty();ChallengeService.message(p,objective(s));}if(s.ticks%20==0)mark(level,s);}
    public static boolean onPad(ServerPlayer p,ChallengeData.Site s,int i,int jump){
        i=Math.floorMod(i,6);// Only standing on this route's pad under its gravity axis counts.
        // Jump 0 checks the whole 3x3 start platform; later jumps check only the pad and its
        // WIDTHS neighbour.
        if(!p.onGround()||GravityPhysics.direction(p)!=AXES[i])return false;AABB box=footProbe(p,AXES[i]);BlockPos p0=pad(s.origin,i,jump);int lx=jump==0?-1:0,hx=1;
        // A block counts when loaded, sturdy on the face pointing against gravity and overlapping
        // the thin probe past the player's feet.
        for(int along=jump==0?-1:0;along<=(jump==0?1:0);along++)for(int wide=lx;wide<=hx;wide++){BlockPos q=p0.relative(ROUTES[i],along).relative(WIDTHS[i],wide);if(p.level().hasChunkAt(q)&&p.level().getBlockState(q).isFaceSturdy(p.level(),q,AXES[i].getOpposite())&&box.intersects(new AABB(q)))return true;}
        return false;}
    public static boolean onLanding(ServerPlayer p,ChallengeData.Site s,int i){
        i=Math.floorMod(i,6);if(!p.onGround()||GravityPhysics.direction(p)!=AXES[i])return false;AABB probe=footProbe(p,AXES[i]);
        // Standing on any landing support or on the pylon itself counts.
        for(BlockPos p1:landingSupports(s.origin,i)){if(p.level().hasChunkAt(p1)&&p.level().getBlockState(p1).isFaceSturdy(p.level(),p1,AXES[i].getOpposite())&&probe.intersects(new AABB(p1)))return true;}
        // The node must carry this route's index and the facing build gives it, and its real
        // collision shape, not a full cube, is tested against the probe.
        BlockPos p0=node(s.origin,i);if(!p.level().hasChunkAt(p0))return false;var st=p.level().getBlockState(p0);return st.is(ChallengeBlocks.NODES.get(s.kind))&&st.getValue(ChallengeBlocks.INDEX)==i&&st.getValue(ChallengeBlocks.FACING)==AXES[i].getOpposite()&&Shapes.joinIsNotEmpty(st.getCollisionShape(p.level(),p0).move(p0.getX(),p0.getY(),p0.getZ()),Shapes.create(probe),BooleanOp.AND);}
    private static boolean alignLanding(ServerPlayer p,ChallengeData.Site s,int i){
        // The target is the last pad's centre pushed 0.5 plus half the player's height against
        // gravity, so the box rests on the pad: DOWN, height 1.8, pad y 5 gives centre y 6.9. The
        // player must be within 3 blocks of it already, and is moved only if the rotated box fits
        // the geometry without collision.
        Direction a=AXES[Math.floorMod(i,6)];Vec3 target=Vec3.atCenterOf(pad(s.origin,i,JUMPS)).subtract(Vec3.atLowerCornerOf(a.getUnitVec3i()).scale(.5+p.getDimensions(p.getPose()).height()/2));if(target.distanceToSqr(p.getBoundingBox().getCenter())>9)return false;var moved=target.subtract(p.getBoundingBox().getCenter().subtract(p.position()));var box=RotationUtil.makeBoxFromDimensions(p.getDimensions(p.getPose()),a,moved);if(!TrialChains.geometry(s).contains(box)||!p.level().noCollision(p,box))return false;ChallengeLocks.authoritativePosition(()->p.setPos(moved));return true;}
    /**
     * tick uses this to tell a wrong landing on something sturdy from standing on nothing sturdy.
     */
    public static boolean hasSupport(ServerPlayer p){Direction a=GravityPhysics.direction(p);AABB b=footProbe(p,a);for(BlockPos q:BlockPos.betweenClosed(BlockPos.containing(b.minX,b.minY,b.minZ),BlockPos.containing(b.maxX,b.maxY,b.maxZ))){if(p.level().hasChunkAt(q)&&p.level().getBlockState(q).isFaceSturdy(p.level(),q,a.getOpposite())&&b.intersects(new AABB(q)))return true;}return false;}
    /**
     * The 0.001 shrink keeps the slab's sides inside the player's outline; the slab extends 0.065
     * past the face in the gravity direction, with SOUTH as the default case.
     */
    private static AABB footProbe(ServerPlayer p,Direction a){AABB b=p.getBoundingBox().deflate(.001);return switch(a){case DOWN->new AABB(b.minX,b.minY-.065,b.minZ,b.maxX,b.minY,b.maxZ);case UP->new AABB(b.minX,b.maxY,b.minZ,b.maxX,b.maxY+.065,b.maxZ);case WEST->new AABB(b.minX-.065,b.minY,b.minZ,b.minX,b.maxY,b.maxZ);case EAST->new AABB(b.maxX,b.minY,b.minZ,b.maxX+.065,b.maxY,b.maxZ);case NORTH->new AABB(b.minX,b.minY,b.minZ-.065,b.maxX,b.maxY,b.minZ);default->new AABB(b.minX,b.minY,b.maxZ,b.maxX,b.maxY,b.maxZ+.065);};}
    /**
     * Expires the influence of every participant, not only the evolver.
     */
    public static void cleanup(ServerLevel l,ChallengeData.Site s){for(UUID id:s.participants)GravityInfluence.expire(l.getServer(),id);}
    public static boolean protectedLanding(ServerPlayer p){return false;}
    /**
     * The pylon number caps at STEPS and landings clamp to 0..JUMPS. Seconds round up and stop at
     * 0: ticks 3590 gives (10+19)/20 = 1 s, and ticks 0 gives 180 s.
     */
    public static String objective(ChallengeData.Site s){return "Inversion Spire — pylon "+Math.min(STEPS,s.puzzle+1)+"/"+STEPS+" • "+AXES[s.puzzle%6].getName().toUpperCase(Locale.ROOT)+" • landings "+Math.clamp(s.wave,0,JUMPS)+"/"+JUMPS+" • "+Math.max(0,(LIMIT-s.ticks+19)/20)+"s";}
    private GravityTrial(){}}
