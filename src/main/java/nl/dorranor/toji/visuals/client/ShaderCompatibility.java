package nl.dorranor.toji.visuals.client;

import java.lang.reflect.Method;

/**
 * Soft, optional contact with the Iris shader API (under either of its package names).
 *
 * <p>Resolution is reflective and one-time, so this class links cleanly whether or not Iris is
 * installed. Any failure while resolving or querying is treated as "no shaders".
 */
public final class ShaderCompatibility {

    private record Api(Object instance, Method enabled, Method shadow) {}

    /**
     * Resolved once during class initialization. Null means neither name could be loaded, and both
     * queries then report false.
     */
    private static final Api API = resolve();

    private static Api resolve() {
        for (var name : new String[]{"net.irisshaders.iris.api.v0.IrisApi",
                "net.coderbot.iris.api.v0.IrisApi"}) {
            try {
                // Passing false loads the class without initializing it. A missing class throws
                // here, and the loop moves on to the next name.
                var type = Class.forName(name, false, ShaderCompatibility.class.getClassLoader());
                return new Api(type.getMethod("getInstance").invoke(null),
                        type.getMethod("isShaderPackInUse"),
                        type.getMethod("isRenderingShadowPass"));
            } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
                // Try the other namespace, then leave the API absent.
            }
        }
        return null;
    }

    private static boolean query(Method method) {
        // A null or non-Boolean result counts as false, as does any exception thrown by the call.
        try { return Boolean.TRUE.equals(method.invoke(API.instance())); }
        catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /** Whether a shader pack is currently in use. */
    public static boolean shadersActive() { return API != null && query(API.enabled()); }

    /** Whether the shader pack is currently rendering its shadow pass. */
    public static boolean shadowPass()      { return API != null && query(API.shadow()); }

    private ShaderCompatibility() {}
}
