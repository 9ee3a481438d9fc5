package nl.dorranor.toji.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.core.utils.UnmodifiableConfigWrapper;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.IConfigSpec;

import nl.dorranor.toji.TojiConfig;

/**
 * Wraps a Forge spec so every {@code acceptConfig} and {@code correct} call first runs
 * {@link TojiConfig#migrate} on the {@link CommentedConfig} before the delegate sees it. A migrated
 * file config is saved once after the delegate has accepted it.
 */
public final class MigratingConfigSpec extends UnmodifiableConfigWrapper<ForgeConfigSpec>
        implements IConfigSpec<MigratingConfigSpec> {
    private final ForgeConfigSpec delegate;
    /**
     * Volatile so that a read of isCorrecting on another thread sees the flag while a call is in
     * progress.
     */
    private volatile boolean editing;

    public MigratingConfigSpec(ForgeConfigSpec delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    @Override
    public void acceptConfig(CommentedConfig config) {
        editing = true;
        try {
            // A null config skips migration but is still passed to the delegate.
            boolean migrated = config != null && TojiConfig.migrate(config);
            delegate.acceptConfig(config);
            // Saves only after the delegate has accepted the config, and only when migrate
            // reported a change.
            if (migrated && config instanceof FileConfig file) file.save();
        } finally {
            // Cleared in finally so the flag drops even when migration or the delegate throws.
            editing = false;
        }
    }

    // Reports correcting while a migration or correction through this spec is in progress.
    @Override
    public boolean isCorrecting() {
        return editing || delegate.isCorrecting();
    }

    /** A config is correct only once it is at version 3 or later and the delegate accepts it. */
    @Override
    public boolean isCorrect(CommentedConfig config) {
        Number version = config.get("configVersion");
        // A missing or older version fails here, so the config goes through correct, which runs
        // the migration.
        return version != null && version.intValue() >= 3 && delegate.isCorrect(config);
    }

    @Override
    public int correct(CommentedConfig config) {
        editing = true;
        try {
            boolean migrated = TojiConfig.migrate(config);
            // A migration counts as one extra correction, so the result is non-zero even when the
            // delegate changed nothing.
            return delegate.correct(config) + (migrated ? 1 : 0);
        } finally {
            editing = false;
        }
    }

    @Override
    public void afterReload() {
        delegate.afterReload();
    }
}
