// Stand-in for Level (Minecraft): blocks by position, entities, sounds and time of one dimension.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockAndTintGetter, CollisionGetter, EntityGetter {
    private static final Identifier DIMENSION_REGISTRY = Identifier.fromNamespaceAndPath("minecraft", "dimension");
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, Identifier.fromNamespaceAndPath("minecraft", "the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_REGISTRY, Identifier.fromNamespaceAndPath("minecraft", "the_end"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks;
    private final List<Entity> entities = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    /** Every sound played in this level, in order. */
    public final List<SoundEvent> playedSounds = new ArrayList<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, Map<BlockPos, BlockState> blocks) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.blocks = blocks;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    // ---- blocks

    /** The block map of this dimension (a client level shares its server level's map). */
    public Map<BlockPos, BlockState> blockStorage() {
        return blocks;
    }

    /**
     * Only the height range -64..319 is checked; unlike Minecraft, which also needs the chunk to
     * be loaded, every column counts as loaded.
     */
    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /**
     * flags is ignored, so no neighbour updates, block updates or client sync follow, unlike
     * Minecraft.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos.immutable(), state);
        }
        return true;
    }

    /** Replaces the block with air, dropping its items when drop is true; false when it was air. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (drop && !clientSide) {
            for (ItemStack stack : drops(state)) {
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
            }
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Drops are fixed here instead of rolled from loot tables as in Minecraft: only crops and
     * stone drop anything, and the breaker's tool plays no part.
     */
    private static List<ItemStack> drops(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof CropBlock crop) {
            return crop.isMaxAge(state)
                    ? List.of(new ItemStack(Items.WHEAT), new ItemStack(Items.WHEAT_SEEDS))
                    : List.of(new ItemStack(Items.WHEAT_SEEDS));
        }
        if (block == Blocks.STONE) {
            return List.of(new ItemStack(Items.STONE));
        }
        return List.of();
    }

    /** Sky light 15 with nothing but air above the position, else 0; block light is always 0. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) {
            return 0;
        }
        for (int y = pos.getY() + 1; y <= MAX_Y; y++) {
            if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) {
                return 0;
            }
        }
        return 15;
    }

    // ---- entities

    public List<Entity> getAllEntities() {
        return entities;
    }

    public void addFreshEntity(Entity entity) {
        if (entity.level() != this) {
            entity.setLevel(this);
        }
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            T cast = test.tryCast(entity);
            if (cast != null && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    @Override
    public abstract List<? extends Player> players();

    // ---- sounds

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only the event is recorded; position, volume, pitch, source and the excepted player are
        // ignored, and no player is sent the sound, unlike Minecraft.
        playedSounds.add(sound);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
